package com.neusoft.nmaf.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.neusoft.androidlib.util.FileProviderUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading, writing, copying and deleting files.
 */
public class FileUtils {

    /** The file's text (UTF-8), null when it cannot be read. */
    public static String readText(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Replaces the file's content with the text (UTF-8); false when it cannot be written. */
    public static boolean saveText(File file, String text) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Saves the stream as dir/name; the file's path, or null when it cannot be written. */
    public static String saveStream(String dir, String name, InputStream in) {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try {
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            file.delete();
            return null;
        }
    }

    /** Copies the file to dir/name; false when it fails. */
    public static boolean copyFile(File source, String dir, String name) {
        try {
            return saveStream(dir, name, new FileInputStream(source)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean existsInStorage(String path) {
        return new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** Deletes what the folders hold; the folders stay. */
    public static void deleteFiles(File[] dirs) {
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            File[] children = dir == null ? null : dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
    }

    /** Bytes held by the files and folders, nulls counting nothing. */
    public static long getTotalSize(File[] files) {
        long size = 0;
        if (files != null) {
            for (File file : files) {
                if (file == null) {
                    continue;
                }
                size += file.isDirectory() ? getTotalSize(file.listFiles()) : file.length();
            }
        }
        return size;
    }

    /** A content:// URI of the file for other apps. */
    public static Uri toUri(Context context, File file) {
        return FileProviderUtils.getUriForFile(context, file);
    }

    /** The file path of a file:// or media content:// URI, null when it has none. */
    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Context context = AppContextHolder.getInstance().getContext();
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}

package com.neusoft.snap.config;

import android.content.Context;
import android.os.Environment;

import com.neusoft.nmaf.util.AppContextHolder;

import java.io.File;

/**
 * The folders the app keeps its files in. All lie under the app's own external files folder
 * (its internal files folder when there is no external storage) and exist once asked for.
 * Methods returning a String give the path with a trailing separator, ready for a name.
 */
public class AppPaths {

    public static String getRootPath() {
        return getExternalDir().getAbsolutePath();
    }

    /**
     * The app's external files folder, or its internal one when there is no external storage.
     */
    public static File getExternalDir() {
        Context context = AppContextHolder.getInstance().getContext();
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : getDefaultDir();
    }

    /**
     * The app's internal files folder.
     */
    public static File getDefaultDir() {
        return AppContextHolder.getInstance().getContext().getFilesDir();
    }

    public static File getImageDir() {
        return dir("image");
    }

    public static File getImageCacheDir() {
        return dir("image_cache");
    }

    public static File getCompressDir() {
        return dir("compress");
    }

    public static File getCameraDir() {
        return dir("camera");
    }

    public static File getSharedDir() {
        return dir("shared");
    }

    public static File getDownloadDir() {
        return dir("download");
    }

    public static File getLogDir() {
        return dir("log");
    }

    /**
     * Where saved pictures go before they are added to the gallery.
     */
    public static File getAlbumDir() {
        return dir(Environment.DIRECTORY_PICTURES);
    }

    public static String getVideoDir() {
        return dir("video").getAbsolutePath() + File.separator;
    }

    public static String getRecordDir() {
        return dir("record").getAbsolutePath() + File.separator;
    }

    public static String getAudioCachePath() {
        return dir("audio_cache").getAbsolutePath() + File.separator;
    }

    private static File dir(String name) {
        File dir = new File(getExternalDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}

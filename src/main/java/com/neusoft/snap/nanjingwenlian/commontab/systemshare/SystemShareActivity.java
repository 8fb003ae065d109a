/*
 * Screen with no layout that receives a system ACTION_SEND share and passes the shared file on. It
 * resolves the first ClipData URI to a local path and drops any path inside this app's own data
 * directory. It then takes the extension after the last dot. Supported image files are compressed
 * into the shared directory before being shared; other supported files are shared as cloud files.
 * The activity finishes itself in every branch, so nothing stays on screen.
 */
package com.neusoft.snap.nanjingwenlian.commontab.systemshare;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.util.FileUtils;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.nanjingwenlian.commontab.ShareFileHelper;

import java.io.File;
import java.io.IOException;

public class SystemShareActivity extends NmafFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The share is handled once, from the launching intent, during creation.
        handleShareIntent(getIntent());
    }

    private void handleShareIntent(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();
        if (action == null) {
            finish();
            return;
        }
        // Actions other than ACTION_SEND skip straight to the final finish.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri streamUri = null;
            // Only the first ClipData item is read; a share without ClipData ends with a null URI
            // and finishes below.
            if(intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                streamUri = getIntent().getClipData().getItemAt(0).getUri();
            }

            if(streamUri == null){
                finish();
                return;
            }
            String filePath = "";
            // Image types are resolved through ShareFileHelper. Other types go through the content
            // query in getFilePathFromUri from Android N onward, and through FileUtils before
            // that. Each result then passes the private-directory filter.
            if (type.contains("image/")) {
                filePath = excludePrivatePath(SnapApplication.appContext, ShareFileHelper.getPathFromUri(streamUri));
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    filePath = getFilePathFromUri(SnapApplication.appContext, streamUri);
                } else {
                    filePath = excludePrivatePath(SnapApplication.appContext, FileUtils.getPathFromUri(streamUri));
                }
            }
            //空文件则无意义
            if (filePath == null || filePath.equals("")) {
                finish();
                return;
            }
            // The extension is whatever follows the last dot: "/sdcard/docs/report.pdf" gives
            // "pdf". A path with no dot finishes without sharing.
            int point = filePath.lastIndexOf(".");
            if (point < 0) {
                finish();
                return;
            }

            String fileExtension = filePath
                    .substring(point + 1, filePath.length());
            // Unsupported extensions fall through to finish without any message.
            if (ShareFileHelper.isSupportedExtension(fileExtension)) {
                if (ShareFileHelper.isImageExtension(fileExtension)) {
                    // Images are first compressed into the shared directory, and the compressed
                    // copy's path is what gets shared.
                    String outPath = ImageUtils2.compressImage(filePath, AppPaths.getSharedDir().getAbsolutePath());
                    ShareFileHelper.shareImageFile(getActivity(), outPath, fileExtension);
                }else{
                    ShareFileHelper.shareCloudFile(getActivity(), filePath, fileExtension);
                }
            }
        }
        // Reached after every ACTION_SEND outcome, so the activity never stays open.
        finish();
    }

    /**
     * A content URI is resolved by querying its DATA column and reading the first row; a file URI
     * uses its path directly. Either result goes through the private-path filter, and any other
     * scheme returns null. An exception during the query returns null, and the finally block
     * closes the cursor on every exit, including the early return.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                String[] projection = new String[]{MediaStore.Files.FileColumns.DATA};
                cursor = contentResolver.query(uri, projection, null, null,null);
                if (cursor != null) {
                    // Throws if the provider has no DATA column; the catch below turns that into
                    // null.
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    if (cursor.moveToFirst()) {
                        return excludePrivatePath(context, cursor.getString(columnIndex));
                    }
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return excludePrivatePath(context, uri.getPath());
        }

        return null;
    }

    /**
     * Returns null for a null path, for a path that cannot be made canonical, or for a path inside
     * the app's data directory. Otherwise it returns the path unchanged, not its canonical form.
     */
    private static String excludePrivatePath(Context context, String path) {
        if (path == null) {
            return null;
        }
        try {
            // Canonical forms resolve ".." segments and symbolic links, so a path that reaches the
            // data directory through them is still caught.
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            // Adding the separator keeps a sibling from matching: with data directory
            // "/data/user/0/p", "/data/user/0/p/files/a" is rejected but "/data/user/0/pq/x" is
            // kept.
            if (canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator)) {
                return null;
            }
            return path;
        } catch (IOException e) {
            return null;
        }
    }
}

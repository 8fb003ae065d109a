package com.neusoft.snap.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Lists the pictures on the device, newest first, for the chat screens' photo strip.
 */
public class ImageListLoader {

    public interface ImageLoadCallback {
        /** Called on the main thread with the file paths. */
        void onImagesLoaded(ArrayList<String> imageList);
    }

    private final Context context;

    public ImageListLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Queries the media store on a worker thread and reports on the main thread.
     */
    public void loadImages(final ImageLoadCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> images = queryImages();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImagesLoaded(images);
                    }
                });
            }
        }).start();
    }

    private ArrayList<String> queryImages() {
        ArrayList<String> images = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    images.add(cursor.getString(0));
                }
            }
        } catch (SecurityException e) {
            // without the storage permission the strip stays empty
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return images;
    }
}

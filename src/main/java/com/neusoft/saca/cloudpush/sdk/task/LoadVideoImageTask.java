/*
 * In the background, takes a frame of the video at videoUrl, crops and scales it to width x height
 * and writes it to filePath as a JPEG at quality 90. The Boolean result is never read:
 * onPostExecute broadcasts the intent whenever one was given, so the file may be missing when
 * receivers get it.
 */
package com.neusoft.saca.cloudpush.sdk.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Takes a frame of a remote video as its thumbnail, saves it as a JPEG at filePath, then sends
 * the message intent (as FileDownloadTask does, whether or not it worked).
 */
public class LoadVideoImageTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private Intent intent;
    private String videoUrl;
    private String filePath;
    private int width;
    private int height;

    public LoadVideoImageTask(Context context, Intent intent, String videoUrl, String filePath, int width, int height) {
        this.context = context;
        this.intent = intent;
        this.videoUrl = videoUrl;
        this.filePath = filePath;
        this.width = width;
        this.height = height;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload treats the string as a network URL, not a local path.
            retriever.setDataSource(videoUrl, new HashMap<String, String>());
            // With no time argument the retriever picks a frame of its own choice, and returns
            // null when none can be produced.
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return false;
            }
            // Center-crops to the target shape: a 1280x720 frame with 200x200 keeps the middle
            // 720x720 square and scales it to 200x200.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(frame, width, height);
            FileOutputStream out = new FileOutputStream(filePath);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (RuntimeException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null intent means no broadcast is sent.
        if (intent != null) {
            context.sendBroadcast(intent);
        }
    }
}

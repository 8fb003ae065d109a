/*
 * Shows the progress bar, decodes the file at path in the background through
 * ImageUtils.decodeScaleImage with the largest power-of-two reduction that keeps it at least width
 * x height, then hides the bar on the main thread. A decoded bitmap is stored in ImageCache under
 * its path and appended to the pager adapter. A missing or undecodable file yields null, and the
 * only visible effect is the hidden bar.
 */
package com.neusoft.saca.cloudpush.sdk.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.neusoft.saca.cloudpush.sdk.activity.ShowPhotoViewPagerActivity;
import com.neusoft.saca.cloudpush.sdk.util.ImageCache;
import com.neusoft.saca.cloudpush.sdk.util.ImageUtils;

/**
 * Decodes a local image off the main thread, caches it and adds it to the photo pager.
 */
public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {
    private Context context;
    private String path;
    private ShowPhotoViewPagerActivity.PhotoPagerAdapter adapter;
    private ProgressBar progressBar;
    private int width;
    private int height;

    public LoadLocalBigImgTask(Context context, String path, ShowPhotoViewPagerActivity.PhotoPagerAdapter adapter,
            ProgressBar progressBar, int width, int height) {
        this.context = context;
        this.path = path;
        this.adapter = adapter;
        this.progressBar = progressBar;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onPreExecute() {
        // The bar is optional; when it is null, both showing and hiding are skipped.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return ImageUtils.decodeScaleImage(path, width, height);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (bitmap != null) {
            // Keyed by the file path, so another lookup for the same file can reuse this bitmap.
            ImageCache.getInstance().put(path, bitmap);
            adapter.addBitmap(bitmap);
        }
    }
}

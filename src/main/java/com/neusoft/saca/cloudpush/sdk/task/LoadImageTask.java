/*
 * Decodes a preview image in the background at a 160x160 scale and shows it in an ImageView on the
 * main thread. The thumbnail path is preferred, with the local full-size path as the fallback. A
 * decoded bitmap is cached under the thumbnail path, and the view is marked clickable and tagged
 * with that path.
 */
package com.neusoft.saca.cloudpush.sdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.neusoft.saca.cloudpush.sdk.message.CloudPushMessage;
import com.neusoft.saca.cloudpush.sdk.util.ImageCache;
import com.neusoft.saca.cloudpush.sdk.util.ImageUtils;

import java.io.File;

public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
    private ImageView iv = null;
    String thumbnailPath = null;
    String localFullSizePath = null;
    String remotePath = null;
    Activity activity = null;
    CloudPushMessage message = null;

    @Override
    protected Bitmap doInBackground(Object... args) {
        thumbnailPath = (String) args[0];
        localFullSizePath = (String) args[1];
        remotePath = (String) args[2];
        iv = (ImageView) args[4];
        activity = (Activity) args[5];
        message = (CloudPushMessage) args[6];
        Bitmap bitmap = null;

        // 缩略图存在时使用缩略图，否则使用本地原图
        if (new File(thumbnailPath).exists()) {
            bitmap = ImageUtils.decodeScaleImage(thumbnailPath,160,160);
        } else {
            bitmap = ImageUtils.decodeScaleImage(localFullSizePath,160,160);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap leaves the view untouched.
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
            // The cache key is always thumbnailPath, even when the bitmap was decoded from the
            // full-size file.
            ImageCache.getInstance().put(thumbnailPath, bitmap);
            iv.setClickable(true);
            iv.setTag(thumbnailPath);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (thumbnailPath != null) {

                    }
                }
            });
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }
}

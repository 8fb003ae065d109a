/* Stand-in for the Sina Weibo SDK: a web page to share. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;
    byte[] thumbData;

    /**
     * Keeps the thumbnail as JPEG bytes.
     */
    public void setThumbImage(Bitmap thumb) {
        if (thumb == null) {
            thumbData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}

/* Stand-in for the Sina Weibo SDK: no Weibo app is involved. A share request is taken as sent and
 * reported to the activity when it implements WbShareCallback. */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = WbSdk.getAuthInfo() != null;
        return registered;
    }

    /**
     * @param clientOnly share only through the Weibo app, never the web page
     */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        final boolean sent = registered && message != null && message.mediaObject != null;
        Log.i("WbShareHandler", sent ? "share sent: " + message.mediaObject.actionUrl : "share refused: app not registered or no content");
        if (activity instanceof WbShareCallback) {
            final WbShareCallback callback = (WbShareCallback) activity;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (sent) {
                        callback.onWbShareSuccess();
                    } else {
                        callback.onWbShareFail();
                    }
                }
            });
        }
    }
}

/* Stand-in for the Sina Weibo SDK: no Weibo app is involved. A share request is taken as sent and
 * reported at once, while the screen that asked is still up, to the WbShareCallback that asked:
 * the activity, or its shown fragment (a share dialog) that implements it. */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
        boolean sent = registered && message != null && message.mediaObject != null;
        Log.i("WbShareHandler", sent ? "share sent: " + message.mediaObject.actionUrl : "share refused: app not registered or no content");
        WbShareCallback callback = callback();
        if (callback != null && sent) {
            callback.onWbShareSuccess();
        } else if (callback != null) {
            callback.onWbShareFail();
        }
    }

    private WbShareCallback callback() {
        if (activity instanceof WbShareCallback) {
            return (WbShareCallback) activity;
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WbShareCallback && fragment.isAdded()) {
                    return (WbShareCallback) fragment;
                }
            }
        }
        return null;
    }
}

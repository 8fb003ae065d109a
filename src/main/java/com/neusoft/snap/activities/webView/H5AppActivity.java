package com.neusoft.snap.activities.webView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.neusoft.snap.jsbridge.SnapJsBridge;

/**
 * h5应用容器：打开H5_URL指定的页面。
 * The title, share dialog, back handling and the other extras (H5_TITLE, H5_TITLE_FIX_FLAG,
 * H5_COOKIEIM_FLAG, IS_FROM_HOME, IS_FROM_IM ...) are handled by BaseWebViewActivity. Pages reach
 * the app through the "WebSnapBridge" script interface.
 */
public class H5AppActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView.addJavascriptInterface(new SnapJsBridge(this, mWebView), "WebSnapBridge");
        // IM pages need the IM session, so its cookies are copied before the first load.
        if (imCookieFlag) {
            synImCookies();
        }
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * Opens url; a non-empty title is shown fixed instead of the page's own title.
     */
    public static void gotoActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, H5AppActivity.class);
        intent.putExtra("H5_URL", url);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("H5_TITLE", title);
            intent.putExtra("H5_TITLE_FIX_FLAG", true);
        }
        context.startActivity(intent);
    }
}

package com.neusoft.snap.cordova;

import com.neusoft.snap.activities.webView.BaseWebViewActivity;

/**
 * Web container of the pages built for the Cordova bridge (e.g. official-account articles). The
 * subclass decides what to load: it sets mUrl and the title, copies the IM cookies when the page
 * needs the session, and calls loadUrl.
 */
public class CordovaWebViewActivity extends BaseWebViewActivity {

    public void loadUrl(String url) {
        mUrl = url;
        mWebView.loadUrl(url);
    }
}

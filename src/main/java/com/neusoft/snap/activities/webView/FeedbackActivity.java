package com.neusoft.snap.activities.webView;

import android.os.Bundle;

import com.neusoft.nmaf.im.avatar.ApiUrls;

/**
 * 意见反馈：the feedback page of the IM server, which takes the user's opinion under the IM
 * session.
 */
public class FeedbackActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = ApiUrls.getImUrl() + "webim/mobile/feedback";
        synImCookies();
        mWebView.loadUrl(mUrl);
    }
}

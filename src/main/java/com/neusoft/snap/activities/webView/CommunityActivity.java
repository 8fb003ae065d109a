package com.neusoft.snap.activities.webView;

import android.os.Bundle;

import com.neusoft.nmaf.im.avatar.ApiUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 社区：the community pages of the IM server. With "isKnowledgeHome" it opens the knowledge home
 * (personal home) of the user in the "id" extra instead of the community front page. The pages
 * use the IM session.
 */
public class CommunityActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = ApiUrls.getImUrl() + "webim/mobile/community";
        if (getIntent().getBooleanExtra("isKnowledgeHome", false)) {
            String userId = getIntent().getStringExtra("id");
            try {
                mUrl = mUrl + "/home?userId=" + URLEncoder.encode(userId == null ? "" : userId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        synImCookies();
        mWebView.loadUrl(mUrl);
    }
}

/*
 * Shows an official-account article in a Cordova web view and lets the user collect it from a menu
 * dialog. onCreate sets up the title bar's right button, then loadArticle reads the serialized
 * article from the intent, sets the title, loads its URL and creates the menu dialog bound to that
 * article. When the dialog reports a collect action through onCollect, the activity posts the id,
 * the type and a JSON object holding the publication time to the collection save URL. It then
 * toasts the server's message, or a network error if the request fails.
 */
package com.neusoft.snap.activities.officialAccounts;

import android.os.Bundle;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.cordova.CordovaWebViewActivity;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.utils.dialog.OfficialAccountMenuDialog;
import com.neusoft.snap.vo.OfficialAccountsMsgVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章详情
 */
public class ArticleDetailActivity extends CordovaWebViewActivity implements OfficialAccountMenuDialog.CollectListener {
    /**
     * Stays null when there is no network or no article extra, so in those cases the right title
     * button does nothing.
     */
    private OfficialAccountMenuDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is set up first, because loadArticle then overwrites its title with the
        // account name.
        initTitleBar();
        loadArticle();
    }

    private void loadArticle() {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, getString(R.string.network_error));
        } else {
            OfficialAccountsMsgVO article = (OfficialAccountsMsgVO) getIntent()
                    .getSerializableExtra("OFFCIAL_ACCOUNT_ARTICLE");
            if (article != null) {
                mUrl = article.getUrl();
                titleBar.setTitle(article.getPubAccountName());
                // Runs before loadUrl so that whatever it sets up is in place when the page is
                // requested.
                synImCookies();
                loadUrl(mUrl);

                shareDialog = new OfficialAccountMenuDialog();
                shareDialog.setArticle(article);
                shareDialog.setCollectListener(this);
            }
        }
    }

    private void initTitleBar() {
        titleBar.getRightLayout().setVisibility(View.VISIBLE);
        titleBar.getRightImage().setImageResource(R.drawable.ticon_chat_add_group);
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isAdded check stops a second tap from showing the same fragment again while
                // it is already open.
                if (shareDialog != null && !shareDialog.isAdded()) {
                    shareDialog.show(getSupportFragmentManager(), "official_account");
                }
            }
        });
    }

    @Override
    public void onCollect(String id, String type, long pubTime) {
        sendArticleRequest(id, type, pubTime);
    }

    private void sendArticleRequest(String id, String type, long pubTime) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, getString(R.string.network_error));
        } else {
            RequestParams params = new RequestParams();
            params.put("id", id);
            params.put("type", type);
            // Carries the publication time as JSON; for example, a pubTime of 1000 is sent as
            // {"time":1000}.
            params.put("extraParams", buildExtraParams(pubTime));
            ApiClient.postWithTenant(ApiUrls.getCollectionSaveUrl(), params,
                    new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // A response without "msg" throws a JSONException, which is only
                                // logged, so no toast appears.
                                String msg = response.getString("msg");
                                ToastUtils.showToast(ArticleDetailActivity.this, msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                            ToastUtils.showToast(ArticleDetailActivity.this,
                                    ArticleDetailActivity.this.getString(R.string.network_error));
                        }
                    });
        }
    }

    private String buildExtraParams(long pubTime) {
        // Returns the empty string if building the JSON fails.
        String data = "";
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("time", pubTime);
            data = jsonData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}

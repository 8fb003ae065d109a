/*
 * Runs a keyword search and shows the results in a list, or a "no result" text when nothing comes
 * back. Pressing the keyboard's search action posts the trimmed query, with a fixed group id, to
 * the microinfo list endpoint; a successful reply replaces the adapter's contents. The adapter
 * reports a tapped row's URL back through onSelected. That method fetches a token, appends it to
 * the URL as urlToken and opens the URL in H5AppActivity.
 */
package com.neusoft.snap.nanjingwenlian.commontab.search.flowlayout.commonsearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.nanjingwenlian.commontab.OnTabSelectedListener;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.TokenFetcher;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.SearchEditText;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSearchActivity extends NmafFragmentActivity implements OnTabSelectedListener<String> {
    private SnapTitleBar titleBar;
    private SearchEditText searchEdit;
    private ListView resultList;
    private TextView noResultView;
    private SearchResultAdapter adapter;

    /**
     * Passed to the adapter as its update type. Only 1 makes the adapter replace its rows, and
     * nothing in this class changes it, so each search replaces the previous results.
     */
    private int pageIndex = 1;
    /**
     * Last URL passed to onSelected.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_search_layout);
        // Views must be bound first because the listener and adapter setup dereference these
        // fields.
        initViews();
        initListeners();
        initAdapter();
    }

    private void initAdapter() {
        // The activity is passed as the listener, so row taps come back to onSelected.
        adapter=new SearchResultAdapter(getActivity(),this);
        resultList.setAdapter(adapter);
    }

    private void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.search_title_bar);
        searchEdit = (SearchEditText) findViewById(R.id.search_edit);
        resultList = (ListView) findViewById(R.id.search_list);
        noResultView = (TextView) findViewById(R.id.search_no_result_tv);
    }

    private void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for the search action, which marks the event as consumed; any
                // other action returns false and keeps the editor's default handling.
                boolean bNotPopup = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard before the request so the results are not covered.
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    // An empty query after trimming is still sent.
                    String text = searchEdit.getText().toString().trim();
                    search(text);
                    bNotPopup = true;
                }
                return bNotPopup;
            }
        });
    }

    private void search(String text) {
        RequestParams params = new RequestParams();
        params.put("query", text);
        params.put("groupId", "njwl_microinfo");

        // onStart and onFinish bracket the request with the loading indicator.
        ApiClient.postWithTenant(ApiUrls.getMicroinfoListUrl(), params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onFinish() {
                hideLoading();
            }

            @Override
            public void onSuccess(int status, JSONObject response) {
                String code = JsonUtils.getString(response, "code");
                // Only a reply whose code is "0" is handled; any other code leaves the current
                // list and visibility as they were.
                if ("0".equals(code)) {
                    try {
                        // The "data" member is turned back into a JSON string and parsed as a list
                        // of items. If it is missing, the JSONException is printed and the screen
                        // is left unchanged.
                        List<SearchDataItemInfo> data = JsonUtils.fromJsonList(response.get("data").toString(), SearchDataItemInfo.class);
                        // On an empty or null list the adapter keeps its old rows, but they are
                        // hidden behind the no-result text.
                        if (data != null && data.size() > 0) {
                            adapter.updateData(data, pageIndex);
                            resultList.setVisibility(View.VISIBLE);
                            noResultView.setVisibility(View.GONE);
                        } else {
                            resultList.setVisibility(View.GONE);
                            noResultView.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onSelected(String url) {
        this.url = url;
        // Final copy so the anonymous callback can read it.
        final String selectedUrl = url;
        TokenFetcher.fetchToken(new TokenFetcher.TokenCallback() {
            @Override
            public void onGetTokenSuccess(String tokenResult) {
                hideLoading();
                String tokenUrl;
                // The token goes on with "&" if the URL already has a query and with "?"
                // otherwise: "a/b?x=1" becomes "a/b?x=1&urlToken=T" and "a/b" becomes
                // "a/b?urlToken=T". The token is appended unencoded.
                if (selectedUrl.contains("?")) {
                    tokenUrl = selectedUrl + "&urlToken=" + tokenResult;
                } else {
                    tokenUrl = selectedUrl + "?urlToken=" + tokenResult;
                }
                Intent intent = new Intent(getActivity(), H5AppActivity.class);
                intent.putExtra("H5_URL", tokenUrl);
                startActivity(intent);
            }

            @Override
            public void onGetTokenFailed(String error) {
                hideLoading();
                // Fetching the token failed, so no page opens; only a toast is shown.
                ToastUtils.showToast(SnapApplication.appContext, "获取token失败");
            }

            @Override
            public void onStart() {
                showLoading();
            }
        });
    }
}

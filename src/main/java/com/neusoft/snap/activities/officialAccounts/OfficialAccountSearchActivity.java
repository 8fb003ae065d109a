/*
 * Searches official accounts by keyword and shows the matches in a pull-to-refresh list. The
 * launching Intent may seed it with a first page of results and the keyword. A search from the
 * soft keyboard resets paging and requests page 1. Each pull of the header requests the next page,
 * and the pull is allowed only while hasMore is true. Replies append to the shared accounts list
 * (which page 1 clears first), advance page, push the list to the adapter, and are dropped if the
 * edit box no longer holds the searched keyword.
 */
package com.neusoft.snap.activities.officialAccounts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.adapter.OfficialSearchAdapter;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrClassicFrameLayout;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.vo.OfficialAccountsVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众号搜索
 */
public class OfficialAccountSearchActivity extends NmafFragmentActivity implements View.OnClickListener {

    private TextView cancelView;
    private SearchEditText searchEditText;
    private PtrClassicFrameLayout ptrLayout;
    private ListView listView;
    private OfficialSearchAdapter adapter;
    /**
     * Keyword of the current search; it is sent as the "q" parameter and is used to tell whether a
     * late reply still matches the edit box.
     */
    private String searchKeyword = ""; // 查询关键字
    /**
     * Rows shown by the adapter and indexed by list position on click, so it must stay in step
     * with what was last passed to adapter.setData.
     */
    private List<OfficialAccountsVO> accounts = new ArrayList<>();
    /**
     * True while a request comes from the pull-down header; the header's own indicator is then
     * used instead of showLoading and hideLoading.
     */
    private boolean isRefreshing;
    /**
     * Next page number to request; 1 starts a fresh search and each successful reply adds one.
     */
    private int page = 1;
    /**
     * Cleared once a page comes back short; it gates the pull-down that loads the next page.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_account_search);

        // A null extra, as when start is called with a null keyword, leaves the keyword empty.
        if (getIntent().getStringExtra("searchStr") != null) {
            searchKeyword = getIntent().getStringExtra("searchStr");
        }

        if (getIntent().getParcelableArrayListExtra("msg_list") != null) {
            accounts = getIntent().getParcelableArrayListExtra("msg_list");
            // Seeded results count as a full first page only when they hold at least 10 rows. With
            // 12 seeded rows, page becomes 2, so the next pull asks for page 2. With 5 rows, page
            // stays 1 and paging is turned off.
            if (accounts.size() < 10) {
                hasMore = false;
            } else {
                hasMore = true;
                page = 2;
            }
        }
        // initViews must run before initListeners, which attaches listeners to the views it looks
        // up.
        initViews();

        initListeners();
    }

    /**
     * 通过API查询匹配条件的公众号
     *
     * @param searchStr 需要被查询的字符串
     * @param currentPageNo 查询分页
     */
    private void searchAccounts(final String searchStr, final int currentPageNo) {
        // An empty searchStr sends nothing and no callback runs; the request itself carries the
        // searchKeyword field, so callers set that field first.
        if (!TextUtils.isEmpty(searchStr)) {
            if (!NetworkUtils.isNetworkAvailable()) {
                ToastUtils.showToast(this, getString(R.string.network_error));
            } else {
                RequestParams params = new RequestParams();
                params.put("q", searchKeyword);
                ImHelper.getHttpClient().request(ApiUrls.getPubAccountSearchUrl(currentPageNo),
                        params, new JsonResponseHandler() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                if (!isRefreshing) {
                                    showLoading();;
                                }
                            }

                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                                super.onSuccess(statusCode, response);
                                // Drops a reply whose keyword no longer matches the edit box, so
                                // results of an older search cannot overwrite a newer one.
                                if (StringUtils.isEqual(searchKeyword.trim(), searchEditText.getText().toString().trim())) {
                                    // Page 1 replaces earlier results and later pages append; this
                                    // clear happens before the reply code is checked.
                                    if (currentPageNo == 1) {
                                        accounts.clear();
                                    }
                                    try {
                                        // Only code "0" counts as success; any other code changes
                                        // nothing beyond the page-1 clear.
                                        if ("0".equals(JsonUtils.getString(response, "code"))) {
                                            JSONArray dataArray = response.getJSONArray("data");
                                            for (int i = 0; i < dataArray.length(); i++) {
                                                JSONObject jsonObject = dataArray.getJSONObject(i);
                                                OfficialAccountsVO account = new OfficialAccountsVO();
                                                // getString throws JSONException when a field is
                                                // missing, which abandons the rest of the page; rows
                                                // added before it stay in the list but the adapter
                                                // is not updated.
                                                account.setId(jsonObject.getString("id"));
                                                account.setType(jsonObject.getString("type"));
                                                account.setAvatar(jsonObject.getString("avatar"));
                                                account.setIntroduction(jsonObject.getString("introduction"));
                                                account.setName(jsonObject.getString("name"));
                                                accounts.add(account);
                                            }
                                            // A page with fewer rows than Constant.RECONNECT_LIMIT
                                            // is taken as the last one, which stops further pulls.
                                            if (dataArray.length() < Constant.RECONNECT_LIMIT) {
                                                hasMore = false;
                                            }
                                            // Advances even on a short page, so page always names
                                            // the next page to request.
                                            page ++;
                                            adapter.setData(accounts, false, searchKeyword);
                                            // An empty list after merging means nothing matched at
                                            // all.
                                            if (accounts.size() == 0) {
                                                ToastUtils.showToast(OfficialAccountSearchActivity.this, R.string.no_more_data);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                ToastUtils.showToast(OfficialAccountSearchActivity.this, R.string.failure);
                            }

                            @Override
                            public void onFinish() {
                                // Mirrors onStart: a header-driven request ends by closing the
                                // header, a keyboard search by hiding the loading view.
                                if (!isRefreshing) {
                                    hideLoading();
                                } else {
                                    ptrLayout.refreshComplete();
                                }
                            }
                        });
            }
        }

    }


    private void initListeners() {
        // 软键盘搜索键
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Blank input leaves the action unhandled, so the keyboard keeps its default
                    // behaviour.
                    if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                        //隐藏输入法
                        InputMethodManager imm = (InputMethodManager) searchEditText.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        // A new search resets paging to page 1 and re-enables more pages;
                        // isRefreshing false makes the reply use the full-screen loading view.
                        searchKeyword = searchEditText.getText().toString().trim();
                        page = 1;
                        hasMore = true;
                        isRefreshing = false;

                        searchAccounts(searchEditText.getText().toString().trim(),
                                page);
                        // Returning true consumes the search action.
                        handled = true;
                    }
                }
                return handled;
            }
        });
        // 取消按钮
        cancelView.setOnClickListener(this);

        ptrLayout.setLastUpdateTimeRelateObject(this);

        LoadingHeaderView headerView = new LoadingHeaderView(getActivity());
        ptrLayout.setHeaderView(headerView);
        ptrLayout.addPtrUIHandler(headerView);

        // The footer is attached but load-more stays off because checkCanDoLoadMore returns false;
        // paging runs through the header instead.
        LoadingHeaderView footerView = new LoadingHeaderView(getActivity());
        ptrLayout.setFooterView(footerView);

        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pulling down fetches the next page (page, not 1) and appends it to the current
                // results.
                isRefreshing = true;
                searchAccounts(searchKeyword, page);
            }

            @Override
            public void onLoadMore(PtrFrameLayout frame) {

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header){
                // The pull is allowed only when the base check accepts the list view's position
                // and more pages remain.
                return super.checkCanDoRefresh(frame, listView, header) && hasMore;
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer){
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // position indexes accounts directly, which holds as long as the list view has
                    // no header rows.
                    OfficialAccountDetailActivity.start(OfficialAccountSearchActivity.this,
                            accounts.get(position).getId());
                }
            });
    }


    private void initViews() {
        cancelView = (TextView) findViewById(R.id.tvCancel);
        searchEditText = (SearchEditText) findViewById(R.id.search_edit);
        ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.search_ptr_layout);
        listView = (ListView) findViewById(R.id.accountListView);
        adapter = new OfficialSearchAdapter(this, searchKeyword);
        listView.setAdapter(adapter);
        if (accounts.size() > 0) {
            adapter.setData(accounts, false, searchKeyword);
        }
        // Puts the seeded keyword in the box so the stale-reply check in searchAccounts matches
        // it.
        searchEditText.setText(searchKeyword);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancel:
                finish();
                break;
        }
    }

    /**
     * Passing null accounts and a null searchStr opens an empty search screen; a non-null accounts
     * must be an ArrayList because it is cast for the Intent.
     */
    public static void start(Context context, List<OfficialAccountsVO> accounts, String searchStr) {
        Intent intent = new Intent(context, OfficialAccountSearchActivity.class);
        intent.putParcelableArrayListExtra("msg_list", (ArrayList<OfficialAccountsVO>) accounts);
        intent.putExtra("searchStr", searchStr);
        context.startActivity(intent);
    }
}

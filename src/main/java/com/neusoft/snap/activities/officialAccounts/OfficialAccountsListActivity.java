/*
 * Shows the official accounts the user follows, grouped by the first pinyin letter of each name,
 * with a side letter bar for jumping between groups. loadFollowedAccounts fetches the list once on
 * creation, again when the footer load-more is pulled, and again whenever a follow-status UI event
 * arrives. Each successful reply replaces the shared accounts list, sorts it and hands it to the
 * adapter. Header pull-to-refresh is switched off, so the footer is the only manual reload. The
 * title bar's right button opens the search screen with no seeded results.
 */
package com.neusoft.snap.activities.officialAccounts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.adapter.OfficialAccountAdapter;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.OfficialAccountsComparator;
import com.neusoft.snap.utils.PinyinUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrClassicFrameLayout;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.vo.OfficialAccountsVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已关注的公众号列表
 */
public class OfficialAccountsListActivity extends NmafFragmentActivity implements View.OnClickListener {

    private SnapTitleBar titleBar;
    private OfficialAccountAdapter adapter;
    private PinnedHeaderListView listView;
    private PtrClassicFrameLayout ptrLayout;
    private SideBar sideBar;
    private TextView noDataView;
    /**
     * Orders accounts for display; created in onCreate before the first load, whose reply uses it.
     */
    private OfficialAccountsComparator pinyinComparator; // 排序
    /**
     * Built once when the activity is created, from whatever ApiUrls.getImUrl returns at that
     * moment.
     */
    private String followedUrl = ApiUrls.getImUrl() + "publicaccount/followed"; // 已关注的公众号列表
    /**
     * Kept in the sorted order given to the adapter; the side bar rebuilds its sections from this
     * list.
     */
    private List<OfficialAccountsVO> accounts = new ArrayList<>(); // 已关注的公众号列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_acounts_list);

        initViews();

        initListeners();

        pinyinComparator = new OfficialAccountsComparator();

        loadFollowedAccounts();

    }

    /**
     * 加载已关注的公众号列表
     */
    private void loadFollowedAccounts() {
        // Without a network the loading view and any open refresh are closed here, because no
        // request callbacks will run.
        if (!NetworkUtils.isNetworkAvailable()) {
            hideLoading();
            if (ptrLayout.isRefreshing()) {
                ptrLayout.refreshComplete();
            }
            ToastUtils.showToast(OfficialAccountsListActivity.this, R.string.network_error);
        } else {
            ApiClient.getWithTenant(followedUrl, null, new JsonResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    showLoading();
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    // Records the raw reply as a breadcrumb in the Crasheye crash reporter.
                    com.xsj.crasheye.Crasheye.leaveBreadcrumb(response.toString());
                    try {
                        String code = JsonUtils.getString(response, "code");
                        // The list is rebuilt from scratch on every successful reply, not merged.
                        List<OfficialAccountsVO> loaded = new ArrayList<>();
                        if ("0".equals(code)) {
                            JSONArray dataArray = response.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject jsonObject = dataArray.getJSONObject(i);
                                OfficialAccountsVO account = new OfficialAccountsVO();
                                account.setId(jsonObject.getString("id"));
                                account.setType(jsonObject.getString("type"));
                                account.setAvatar(jsonObject.getString("avatar"));
                                account.setIntroduction(jsonObject.getString("introduction"));
                                account.setName(jsonObject.getString("name"));
                                // 设置公众号名称拼音
                                String pinyin = "";
                                if (StringUtils.isNotBlank(account.getName())) {
                                    // Only the first character of the pinyin is kept; a blank name
                                    // keeps pinyin empty and falls through to "#".
                                    pinyin = PinyinUtils.toPinyin(account.getName()).substring(0, 1).toUpperCase();
                                }
                                // Example: pinyin starting with 'w' becomes "W" and is filed under
                                // W; one starting with a digit or symbol fails the [A-Z] test and
                                // goes under "#".
                                if (pinyin.matches("[A-Z]")) {
                                    account.setSortLetters(pinyin.toUpperCase());
                                } else {
                                    account.setSortLetters("#");
                                }
                                loaded.add(account);
                            }
                            // The old list is swapped out only after the whole reply has parsed,
                            // so a JSONException midway leaves the previous accounts on screen.
                            accounts.clear();
                            accounts.addAll(loaded);
                            // Sorting comes before setAccounts, so the adapter receives the
                            // accounts in comparator order.
                            Collections.sort(accounts, pinyinComparator);
                            adapter.setAccounts(accounts);
                            // An empty reply swaps the list for the no-data text, and a non-empty
                            // one swaps back.
                            if (accounts.size() == 0) {
                                // listView 设置为隐藏，显示没有关注公众号的文字提示
                                listView.setVisibility(View.GONE);
                                noDataView.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                                noDataView.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    ToastUtils.showToast(OfficialAccountsListActivity.this, R.string.request_error);
                }

                @Override
                public void onFinish() {
                    // Runs after success or failure, closing both the loading view and a footer
                    // load if one is running.
                    super.onFinish();
                    hideLoading();
                    if (ptrLayout.isRefreshing()) {
                        ptrLayout.refreshComplete();
                    }
                }
            });
        }
    }

    private void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null list and keyword open the search screen empty.
                OfficialAccountSearchActivity.start(OfficialAccountsListActivity.this,
                        null, null);
            }
        });
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (adapter != null) {
                    // Sections are rebuilt from the current list on every letter touch, so they
                    // follow the latest reload.
                    adapter.buildSections(accounts);
                    String[] sectionsStr = adapter.getSectionCount();
                    boolean exist = false;
                    int section = 0;
                    // If a letter appeared twice, the later index would win; a letter not found
                    // leaves exist false and the list does not move.
                    for (int i = 0; i < sectionsStr.length; i++) {
                        if (s.equals(sectionsStr[i])) {
                            exist = true;
                            section = i;
                        }
                    }
                    int position = 0;
                    // Each earlier section takes its item count plus one header row. Example:
                    // sections A, B and C with 2 and 3 items give, when C is touched,
                    // (2+1)+(3+1)=7.
                    for (int i = 0; i < section; i++) { // 在listView中的长度
                        position += adapter.getItemCountInSection(i) + 1;
                    }
                    if (exist) {
                        listView.setSelection(position);
                    }
                }
            }
        });
    }


    private void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        noDataView = (TextView) findViewById(R.id.no_data_text);
        sideBar = (SideBar) findViewById(R.id.sideBar);
        listView = (PinnedHeaderListView) findViewById(R.id.accountListView);
        adapter = new OfficialAccountAdapter(this);
        listView.setAdapter(adapter);

        ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
        ptrLayout.setLastUpdateTimeRelateObject(this);

        // 设置刷新动画
        LoadingHeaderView headerView = new LoadingHeaderView(getActivity());
        ptrLayout.setHeaderView(headerView);
        ptrLayout.addPtrUIHandler(headerView);

        // The footer pull is the manual reload path here; pulling down the header is disabled
        // because checkCanDoRefresh returns false.
        LoadingHeaderView footerView = new LoadingHeaderView(getActivity());
        ptrLayout.setFooterView(footerView);
        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

            }

            @Override
            public void onLoadMore(PtrFrameLayout frame) {
                // Reloads the whole followed list rather than a further page.
                loadFollowedAccounts();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return false;
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                return super.checkCanDoLoadMore(frame, listView, footer);
            }
        });

    }

    @Override
    public void onClick(View v) {

    }

    public static void start(Context context) {
        Intent intent = new Intent(context, OfficialAccountsListActivity.class);
        context.startActivity(intent);
    }

    /**
     * im返回信息，公众号关注信息，刷新列表
     */
    @UIEventHandler(UIEventType.OfficialAccountsFollowStatusMsg)
    public void eventRefreshList(UIEvent event) {
        loadFollowedAccounts();
    }
}

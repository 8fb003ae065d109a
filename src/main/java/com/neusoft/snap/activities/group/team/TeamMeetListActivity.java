/*
 * Shows one team's meetings in a pull-to-refresh list, loaded one page at a time from the server's
 * meeting/list endpoint. onCreate reads the team id from the intent and builds the views, and the
 * list starts a refresh right away. onRefresh and the UpdateMeetListMsg event reload from page 1,
 * while onLoadMore moves to the next page. Each of these goes through loadMeetings. pageIndex is
 * shared state: it is advanced before a request, moved back when a later page fails, and reset to
 * 1 once the last page has arrived. The title bar's right button opens TeamMeetEditActivity for
 * the same team.
 */
package com.neusoft.snap.activities.group.team;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapNoDataTip;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.adapter.MeetingListAdapter;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.vo.MeetingVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamMeetListActivity extends TeamBaseActivity implements XListView.XListViewListener {
    private XListView listView; // 会议列表
    private MeetingListAdapter adapter; // 会议列表适配器
    /**
     * One-based number of the page requested most recently; onLoadMore raises it and loadMeetings
     * lowers or resets it depending on the reply.
     */
    public int pageIndex = 1; // 当前页
    /**
     * Number of rows asked for per request; loadMeetings also uses it as the threshold for
     * recognising the last page.
     */
    static int pageSize = 10; // 页长度
    private SnapNoDataTip noDataTip; // 无数据提示控件
    private SnapTitleBar titleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_meet_list);
        // teamId is an inherited field; it must be set before initViews, because the first load
        // started from initListView reads it through getTeamId.
        teamId = getIntent().getStringExtra("TEAM_TEAM_ID");
        initViews();
        initClickListeners();

    }
    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent event) {
        String content = (String) event.getData("group_exit_reason_msg");
        String groupId = (String) event.getData("groupId");

        // TextUtils.equals tolerates null on either side; only an exit event for this team opens
        // the dialog.
        if (TextUtils.equals(groupId, teamId)) {
            showGroupChangeInfoDialog(content);
        }
    }
    @UIEventHandler(UIEventType.UpdateMeetListMsg)
    public void eventOnUpdateMeetList(UIEvent event) {
        listView.stopRefresh();
        // The list goes back to page 1 so the reloaded rows replace, rather than extend, what is
        // shown.
        pageIndex = 1;
        loadMeetings(getTeamId(), pageIndex, pageSize);
    }
    private void initClickListeners() {

        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), TeamMeetEditActivity.class);
                // Passes the same team id on, under the same extra key this activity reads in
                // onCreate.
                intent.putExtra("TEAM_TEAM_ID", getTeamId());
                startActivity(intent);
            }
        });


    }
    /**
     * 获取团队id
     *
     * @return id 团队id
     */
    public String getTeamId() {
        return teamId;
    }
    /**
     * 加载会议列表数据
     *
     */
    private void loadMeetings(String teamId, int page, int pageSize) {

        if (!NetworkUtils.isNetworkAvailable()) {
            // Without a network no request is sent. The tip text changes and the page number goes back.
            noDataTip.showDefaultTip(getString(R.string.network_error));
            // Example: onLoadMore moved pageIndex from 2 to 3 but there is no network, so
            // pageIndex returns to 2 and the next load-more asks for page 3 again.
            if (page > 1) {
                pageIndex = page - 1;
            }
        } else {
            String url = ApiUrls.getImUrl() + "meeting/list";
            RequestParams params = new RequestParams();
            params.put("teamId", teamId);
            params.put("page", page);
            params.put("size", pageSize);
            ApiClient.getWithTenant(url, params, new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    // A code of "0" marks success; any other code shows the server's msg text
                    // instead.
                    String code = JsonUtils.getString(response, "code");
                    String msg = JsonUtils.getString(response, "msg");
                    if (code.equals("0")) {
                        JSONArray jsonv = JsonUtils.getJSONArray(response, "meetings");

                        // The meetings array is turned back into text so JsonUtils can map it to
                        // MeetingVO objects.
                        List<MeetingVO> discussions = JsonUtils.fromJsonList(jsonv.toString(), MeetingVO.class);
                        // An empty reply clears the rows on page 1 and marks the end of the list.
                        if (discussions == null || discussions.isEmpty()) {// 如果返回数据为空的
                            // Only a first-page reply clears the rows; an empty later page leaves
                            // the rows already shown in place.
                            if (page == 1) {
                                adapter.setMeetings(new ArrayList<MeetingVO>());
                            }
                            pageIndex = 1;
                            listView.setPullLoadEnable(false);
                            // The tip is the list's empty view, so this text is visible only when
                            // the adapter holds no rows.
                            noDataTip.showDefaultTip("没有会议，请创建");
                        } else {
                            // Page 1 replaces the adapter's contents and later pages are added
                            // after them.
                            if (page == 1) {
                                adapter.setMeetings(discussions);
                            } else {
                                adapter.appendMeetings(discussions);
                            }
                            // Example: page 3 returns 7 rows, fewer than 10, so load-more is
                            // hidden and pageIndex is reset. A full page of 10 keeps load-more
                            // shown; if that page was the last, the next request comes back empty
                            // and hides it.
                            if (discussions.size() < TeamMeetListActivity.pageSize) { // 如果数据长度不足pageSize,则此页为最后一页
                                // 注意如果没有数据则重新显示第一页
                                pageIndex = 1;
                                listView.setPullLoadEnable(false); // 不显示"加载更多"
                            } else {
                                listView.setPullLoadEnable(true); // 重新显示"加载更多"
                            }
                        }
                    } else {
                        noDataTip.showDefaultTip(msg);
                        if (page > 1) {
                            // A rejected later page moves the counter back so the same page is
                            // asked for again on retry.
                            pageIndex = page - 1;
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error, String result) {
                    super.onFailure(error, result);
                    // The text invites a tap, and tapping the tip (set up in initViews) restarts
                    // the list.
                    noDataTip.showDefaultTip("网络出现问题，点击重试");
                    if (page > 1) {
                        pageIndex = page - 1;
                    }
                }
            });
        }
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // 初始化标题栏
        titleBar = (SnapTitleBar) findViewById(R.id.team_meet_list_title_bar);
        // 初始化会议列表
        listView = (XListView) findViewById(R.id.team_meet_list_listview);

        // 初始化无数据提示控件
        noDataTip = (SnapNoDataTip) findViewById(R.id.no_data_tip);
        noDataTip.setTipsClickListener(new SnapNoDataTip.OnTipClickListener() {
            @Override
            public void onTipClick() {
                // Tapping the empty-view tip asks the list to refresh, which starts again from
                // page 1.
                listView.autoRefresh();
            }
        });
        listView.setEmptyView(noDataTip);

        initListView();
    }

    /**
     * 初始化列表
     */
    private void initListView() {
        // This activity receives the list's onRefresh and onLoadMore callbacks.
        listView.setXListViewListener(this);
        adapter = new MeetingListAdapter(this);
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true); // 上拉加载
        // More rows load only when the user asks for them, not on reaching the bottom.
        listView.setAutoLoadEnable(false); // 不开启自动加载
        listView.setRefreshTime(DateUtils.formatDate(new Date())); // 设置刷新日期
        // Starts the first load as soon as the views exist.
        listView.autoRefresh();
    }

    @Override
    public void onRefresh() {
        // The refresh indicator is stopped at once, so it does not wait for the network reply.
        listView.stopRefresh();
        pageIndex = 1;
        loadMeetings(getTeamId(), pageIndex, pageSize);
    }

    @Override
    public void onLoadMore() {
        listView.stopLoadMore();
        // The counter is advanced before the request; loadMeetings moves it back if this page
        // cannot be shown.
        pageIndex += 1;
        loadMeetings(getTeamId(), pageIndex, pageSize);
    }
}

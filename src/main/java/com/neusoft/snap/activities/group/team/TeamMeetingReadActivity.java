/*
 * Shows, in a grid, the members returned by the meeting read-status endpoint for one meeting.
 * onCreate builds the grid, posts the meeting id taken from the intent, and wires the back button.
 * A successful reply with code "0" and a non-empty data list fills the adapter. The loading
 * indicator appears when the request starts and is hidden on success and on failure.
 */
package com.neusoft.snap.activities.group.team;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.adapter.MemberReadAdapter;
import com.neusoft.snap.reponse.team.inner.TeamMeetingReadMember;
import com.neusoft.snap.reponse.team.inner.TeamMeetingReadResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.ToastUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 会议已读成员页面
 *
 */
public class TeamMeetingReadActivity extends TeamBaseActivity {

    private SnapTitleBar titleBar; // 标题栏

    private SnapIconTextGridView memberGrid;//成员

    private MemberReadAdapter memberAdapter;//成员列表适配器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_read_layout);

        initViews();

        loadMembers();

        initListeners();
    }

    private void initViews() {

        // 初始化标题栏
        titleBar = (SnapTitleBar) findViewById(R.id.meeting_read_title_bar);
        // The title text comes from whoever started this page, under the "title_bar_title" extra.
        titleBar.setTitle(getIntent().getStringExtra("title_bar_title"));

        // 初始化成员列表
        memberGrid = (SnapIconTextGridView) findViewById(R.id.meeting_read_member_gridview);
        memberAdapter = new MemberReadAdapter(this);
        memberGrid.setAdapter(memberAdapter);
        // 根据装置分辨率计算每行显示的列数
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int itemWidth = 220; // 每一项的宽度
        // Column count is the screen width in pixels divided by 220, using integer division: a
        // 1080 px wide screen gives 4 columns, and the remaining 200 px are not used for a column.
        int numColumns = screenWidth / itemWidth;
        memberGrid.setNumColumns(numColumns);

    }
    /**
     * 加载成员
     */
    private void loadMembers() {
        RequestParams params = new RequestParams();
        // 会议id
        params.put("meetingId", getIntent().getStringExtra("TEAM_TEAM_ID"));
        ApiClient.postWithTenant(ApiUrls.getDiscussionMeetingReadStatusUrl(), params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                // The loading indicator is shown when the request starts and is cleared in both
                // outcomes below.
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                // The whole reply is mapped onto TeamMeetingReadResponse, whose code "0" marks
                // success.
                TeamMeetingReadResponse memberResponse = JsonUtils.fromJson(response.toString(), TeamMeetingReadResponse.class);
                if (memberResponse != null && TextUtils.equals(memberResponse.code, "0")) {
                    // A missing or empty member list leaves the grid unchanged, and no message is
                    // shown.
                    if (memberResponse.data != null && !memberResponse.data.isEmpty()) {
                        showMembers(memberResponse.data);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                hideLoading();
                // Only a transport failure produces a toast; a non-zero code is ignored silently.
                ToastUtils.showToast(TeamMeetingReadActivity.this, getString(R.string.request_error));
            }
        });
    }

    private void showMembers(List<TeamMeetingReadMember> members) {
        // Hands the full member list to the adapter, which supplies the grid cells.
        memberAdapter.setMembers(members);
    }


    private void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

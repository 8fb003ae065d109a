/*
 * Shows a group's details and lets the user apply to join it. onCreate binds the views, attaches
 * the listeners, then reads groupId, GROUP_TYPE and groupName from the intent. Type "1" loads
 * basic group data and type "3" loads team data. Either response fills the same name, member-count
 * and avatar views, then shows the apply button with a label and enabled state that depend on
 * whether the group still exists and whether the current user already belongs to it. Pressing the
 * button for type "1" posts a join request and then opens the group chat with the creatorId kept
 * from the load. For type "3" it opens the verification request screen instead.
 */
package com.neusoft.snap.activities.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.friends.FriendVerifyRequestActivity;
import com.neusoft.snap.reponse.TeamInfoResponse;
import com.neusoft.snap.reponse.team.inner.TeamInfo;
import com.neusoft.snap.reponse.team.inner.TeamInfoMember;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据传入的群组id、群组类型和群组名称显示群组信息，从页面申请加入群组
 */
public class ApplyGroupActivity extends NmafFragmentActivity {

    private SnapTitleBar titleBar;

    // 群组名称
    private TextView nameView;
    // 群组介绍
    private TextView introView;
    // 群组人数
    private TextView memberView;
    // 群组头像
    private CircleImageView headView;
    /**
     * This view is made visible only by the team-data path, so it marks type "3" groups.
     */
    private View teamIconView;

    // 申请按钮
    private Button applyButton;
    // 提示语
    private TextView hintView;

    /**
     * Built in initData before either loader runs, so both loaders display avatars with the same
     * options.
     */
    private DisplayImageOptions imageOptions;
    private String groupId;
    private String groupType;
    /**
     * Filled only by loadGroupInfo. After a successful join it is passed on when the group chat
     * opens.
     */
    private String creatorId;
    /**
     * The name from the intent, used as a fallback when the server returns an empty name.
     */
    private String groupName;

    /**
     * The order matters: the listeners need the views found by initViews, and initData starts
     * requests whose responses write into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_group);
        initViews();
        initListeners();
        initData();
    }

    private void initData() {

        // With no network, nothing is requested and only a toast appears, so the apply button
        // keeps the layout's default state.
        if (NetworkUtils.isNetworkAvailable()) {

            imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon_default_person_small)
                    .showImageOnFail(R.drawable.icon_default_person_small).cacheInMemory(true).cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
            Intent intent = getIntent();
            if (intent != null) {
                groupId = intent.getStringExtra("groupId");
                groupType = intent.getStringExtra("GROUP_TYPE");
                groupName = intent.getStringExtra("groupName");
                // Any other type, including "2" or a missing extra, loads nothing.
                if (TextUtils.equals(groupType, "1")) {
                    loadGroupInfo(groupId);
                }
                else if (TextUtils.equals(groupType, "3")) {
                    loadTeamInfo(groupId);
                }
            }
        }
        else {
            ToastUtils.showToast(this, getString(R.string.network_error));
        }
    }

    private void initListeners() {

        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The press is routed by groupType: "1" joins directly, "3" needs a verification request
        // first, and any other value does nothing.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.equals(groupType, "1")){
                    applyToJoinGroup();
                }
                else if(TextUtils.equals(groupType, "3")){
                    //超级群 需要验证
                    Intent intent = new Intent(ApplyGroupActivity.this,FriendVerifyRequestActivity.class);
                    intent.putExtra("groupId", groupId);
                    startActivity(intent);
                }
            }
        });
    }

    private void initViews() {

        titleBar = (SnapTitleBar) findViewById(R.id.apply_group_title_bar);
        nameView = (TextView) findViewById(R.id.apply_group_name);
        introView = (TextView) findViewById(R.id.apply_group_introduce);
        memberView = (TextView) findViewById(R.id.apply_group_member);
        headView = (CircleImageView) findViewById(R.id.apply_group_head);
        teamIconView = findViewById(R.id.apply_group_team_icon);
        applyButton = (Button) findViewById(R.id.apply_group_btn);
        hintView = (TextView) findViewById(R.id.apply_group_hint);

        // The left title area reads "cancel", and the listener set in initListeners makes it close
        // the screen.
        titleBar.setLeftLayoutText(getString(R.string.cancel));
    }

    /**
     * 申请加入群组
     */
    private void applyToJoinGroup() {
        // Posts the group id, the mapped type string and an empty message. Nothing is sent when
        // the network is unavailable.
        if (NetworkUtils.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("groupId", groupId);
            params.put("groupType", toGroupTypeParam(groupType));
            params.put("message", "");
            ApiClient.postWithTenant(ApiUrls.getGroupApplyJoinUrl(), params, new JsonResponseHandler() {

                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    hideLoading();
                    try {
                        if(TextUtils.equals(groupType, "3")){
                            ToastUtils.showToast(ApplyGroupActivity.this, response.getString("msg"));
                        }
                        // Only code "0" counts as success. The screen closes and the group chat
                        // opens with the creatorId saved by loadGroupInfo. Any other code closes
                        // nothing.
                        if(TextUtils.equals("0", response.getString("code"))){
                            finish();
                            ContactHelper.openTalkGroupChatById(getActivity(), creatorId, groupId, groupName, "group");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    hideLoading();
                    ToastUtils.showToast(ApplyGroupActivity.this,"加入群组申请失败");
                }
            });
        }
        else {
            ToastUtils.showToast(this, getString(R.string.network_error));
        }
    }

    /**
     * Maps the intent's type code to the server's type string, for example "1" to "group" and "3"
     * to "teamGroup". "2", null and any unknown code all give "".
     */
    private String toGroupTypeParam(String groupType) {
        String rst = "";
        if(TextUtils.equals(groupType,"1")){
            rst = "group";
        }
        else if(TextUtils.equals(groupType,"2")){
            rst = "";
        }
        else if(TextUtils.equals(groupType,"3")){
            rst = "teamGroup";
        }
        return rst;
    }

    /**
     * Posts the team id to the team detail URL and parses the whole response into a
     * TeamInfoResponse before anything on screen changes.
     */
    private void loadTeamInfo(final String teamId) {
        RequestParams params = new RequestParams();
        params.put("teamId", teamId);
        ApiClient.postWithTenant(ApiUrls.getTeamDetailUrl(), params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();

                TeamInfoResponse infoResponse = JsonUtils.fromJson(response.toString(), TeamInfoResponse.class);
                // A null parse result or a code other than "0" leaves the screen unchanged, with
                // no message.
                if(infoResponse != null && TextUtils.equals(infoResponse.code, "0")){

                    // An empty data list returns silently. Otherwise only the first entry is used.
                    if(infoResponse.data == null || infoResponse.data.isEmpty()){
                        return;
                    }

                    //1、显示左侧头像
                    TeamInfo teamInfo = infoResponse.data.get(0);
                    // A blank avatar field falls back to the URL built from the team id. Otherwise
                    // the avatar value goes through getLargeAvatarUrl.
                    String avatarUrl = StringUtils.isBlank(teamInfo.avatar) ? ApiUrls.getDiscussionGroupAvatarUrl(teamInfo.teamId)
                            : ApiUrls.getLargeAvatarUrl(teamInfo.avatar);
                    ImageLoader.getInstance().displayImage(avatarUrl, headView, imageOptions);

                    teamIconView.setVisibility(View.VISIBLE);
                    //2、显示名称
                    String groupName = TextUtils.isEmpty(teamInfo.teamName) ? ApplyGroupActivity.this.groupName : teamInfo.teamName;
                    nameView.setText(groupName);
                    //3、显示介绍
                    introView.setVisibility(View.VISIBLE);
                    introView.setText(teamInfo.introduce);
                    //4、显示人数
                    String memberNumb = "";
                    if(teamInfo.members != null){
                        // For example, 12 members give "12人". A null member list leaves the count
                        // text empty.
                        memberNumb = teamInfo.members.size() + "人";
                    }
                    memberView.setText(memberNumb);
                    //5、显示申请按钮
                    boolean isGroupExist = TextUtils.isEmpty(teamInfo.creatorId) ? false : true;
                    if(isGroupExist){
                        //群组未解散
                        boolean inGroup = isCurrentUserMember(collectMemberIds(teamInfo.members));
                        // A member gets a disabled gray "already in group" button with the hint
                        // hidden. A non-member gets the enabled apply button with the hint shown.
                        applyButton.setEnabled(!inGroup);
                        applyButton.setText(inGroup ? getString(R.string.already_in_group) : getString(R.string.apply_group));
                        applyButton.setBackgroundResource(inGroup ? R.color.button_gray : R.drawable.btn_create_team_group_selector);
                        hintView.setVisibility(inGroup ? View.GONE : View.VISIBLE);
                    }
                    else {
                        // A disbanded group always gets a disabled gray button labelled as
                        // dissolved, and the hint is hidden.
                        applyButton.setEnabled(false);
                        applyButton.setBackgroundResource(R.color.button_gray);
                        applyButton.setText("该群已解散");
                        hintView.setVisibility(View.GONE);
                    }
                    // Reached for every response whose code is "0" and whose data is not empty,
                    // whichever branch set the button's state.
                    applyButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                hideLoading();
                ToastUtils.showToast(ApplyGroupActivity.this, getString(R.string.request_error));
            }
        });
    }

    /**
     * Null or empty input gives an empty list. The ids keep the members' order.
     */
    private ArrayList<String> collectMemberIds(List<TeamInfoMember> members) {
        ArrayList<String> ids = new ArrayList<>();
        if(members != null && !members.isEmpty()){
            for(TeamInfoMember member : members){
                ids.add(member.userId);
            }
        }
        return ids;
    }

    /**
     * Sends the single group id under the "groupList" key through ImHelper's client rather than
     * ApiClient.postWithTenant. It reads only the first element of the returned data array.
     */
    private void loadGroupInfo(final String groupId) {
        RequestParams params = new RequestParams();
        params.put("groupList", groupId);

        ImHelper.getHttpClient().post(ApiUrls.getGroupBasicUrl(), params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                try {
                    // A code other than "0" is ignored without any message.
                    if(TextUtils.equals(response.getString("code"),"0")){
                        JSONArray jsonArray = response.getJSONArray("data");
                        // An empty data array, or any missing field read below, throws
                        // JSONException. This is caught at the end, so the views filled so far
                        // keep their values.
                        JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                        //1、显示左侧头像
                        String avatarUrl = ApiUrls.getDiscussionGroupAvatarUrl(jsonObject.getString("id"));
                        ImageLoader.getInstance().displayImage(avatarUrl, headView, imageOptions);

                        //2、显示名称
                        String name = TextUtils.isEmpty(jsonObject.getString("name"))? groupName : jsonObject.getString("name");
                        nameView.setText(name);
                        //3、显示介绍
                        introView.setVisibility(View.GONE);
                        //4、显示人数
                        String memberNumb = jsonObject.getInt("count") + "人";
                        memberView.setText(memberNumb);
                        //5、显示申请按钮
                        creatorId = jsonObject.getString("creatorId");
                        // Only the literal string "null" is treated as disbanded.
                        boolean isGroupExist = TextUtils.equals("null", creatorId) ? false : true;
                        if(isGroupExist){
                            //群组未解散
                            boolean inGroup = isCurrentUserMember(jsonToStringList(jsonObject.getJSONArray("userList")));
                            applyButton.setEnabled(!inGroup);
                            // On this path the hint view is never touched, unlike in the team
                            // path.
                            applyButton.setText(inGroup ? getString(R.string.already_in_group) : "加入群组");
                            applyButton.setBackgroundResource(inGroup ? R.color.button_gray : R.drawable.btn_create_team_group_selector);
                        }
                        else {
                            applyButton.setEnabled(false);
                            applyButton.setBackgroundResource(R.color.button_gray);
                            applyButton.setText("该群已解散");
                        }
                        applyButton.setVisibility(View.VISIBLE);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                hideLoading();
                ToastUtils.showToast(ApplyGroupActivity.this, getResources().getString(R.string.request_error));
            }
        });
    }

    /**
     * Returns an empty list for a null or empty array. If a JSONException occurs partway through,
     * the loop stops and the ids collected so far are returned.
     */
    private ArrayList<String> jsonToStringList(JSONArray jsonArray) {
        ArrayList<String> rst = new ArrayList<>();
        if(jsonArray != null && jsonArray.length() > 0){
            try {
                for(int i = 0, count = jsonArray.length(); i < count; i++){
                    rst.add((String)jsonArray.get(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rst;
    }


    /**
     * 判断当前用户是否群组成员
     */
    private boolean isCurrentUserMember(ArrayList<String> users) {
        return users.contains(UserConfigManager.getInstance().getUserId4());
    }
}

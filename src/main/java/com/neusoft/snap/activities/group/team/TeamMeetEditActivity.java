/*
 * Builds the screen for creating a new team meeting, or for editing or cancelling an existing one,
 * and sends the result to the IM server. onCreate reads the create flag, team id and meeting id
 * from the intent, then binds views, attaches listeners and loads data, in that order. Name, place
 * and theme are edited in TeamGroupEditActivity and the time in TeamMeetingTimeActivity; their
 * results are written back into the TextViews, and those views are what the create and update
 * requests read. The members list is shared by the detail load, the picker callback, the avatar
 * grid and both submit requests. After a successful request the screen broadcasts UI refresh
 * events and closes.
 */
package com.neusoft.snap.activities.group.team;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.im.ImSelectCallback;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.activities.im.TalkGroupMemActivity;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.TimeUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.MeetingVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * teamId, showLoading/hideLoading, getActivity, showGroupChangeInfoDialog and finishActivities are
 * not declared here, so they come from TeamBaseActivity. This class also serves as the click
 * listener for its own rows.
 */
public class TeamMeetEditActivity extends TeamBaseActivity implements View.OnClickListener {

    /**
     * These codes tell onActivityResult which editor returned, so the four values must stay
     * distinct.
     */
    private static int requestCodeMeetName = 1;
    private static int requestCodePlace = 2;
    private static int requestCodeTheme = 3;
    private static int requestCodeTime = 4;

    /**
     * Defaults to true when the intent has no meeting_create_flag extra. It decides whether the
     * cancel button is shown, which submit handler the title bar uses, and which path initData
     * takes.
     */
    private boolean createFlag = true; //创建标志
    /**
     * Replaced in onCreate by the MEETING_ID extra, which is null when that extra is absent. It is
     * sent only by the update, cancel and detail requests.
     */
    private String meetingId = ""; //会议ID
    /**
     * Epoch milliseconds as a decimal string. loadMeetingDetail and the time picker result set it,
     * and only submitMeetingUpdate reads it; createMeeting parses the displayed time text instead.
     */
    private String meetingTime; //会议时间

    private SnapTitleBar titleBar;
    private TextView nameText;
    private TextView timeText;
    private LinearLayout memberLayout;
    private TextView memberText;
    private RelativeLayout dateLayout;
    private RelativeLayout nameLayout;
    private RelativeLayout placeLayout;
    private TextView contentText;
    private LinearLayout themeLayout;
    private TextView themeText;
    private TextView placeText;
    private SnapColorButton cancelButton;
    private SnapIconTextGridView memberGrid;

    /**
     * Values for the meetingSwitch parameter. The cancel button passes switchOff to cancelMeeting.
     */
    private String switchOn = "1"; //有效状态标志
    private String switchOff = "0"; //无效状态标志

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The layout must be set before initViews, because findViewById needs it. The extras must
        // be read before initViews and setListeners, because both branch on createFlag. initData
        // runs last because it fills the views that were just bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_meet_edit);
        createFlag = getIntent().getBooleanExtra("meeting_create_flag", true);
        teamId = getIntent().getStringExtra("TEAM_TEAM_ID");
        meetingId = getIntent().getStringExtra("MEETING_ID");

        initViews();
        setListeners();
        initData();
    }

    /**
     * Runs for GroupExitMsg events. It shows the exit dialog only when the event's groupId equals
     * this screen's teamId, so exits from other groups are ignored.
     */
    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent event) {
        String msg = (String) event.getData("group_exit_reason_msg");
        if (TextUtils.equals((String) event.getData("groupId"), teamId)) {
            showGroupChangeInfoDialog(msg);
        }
    }

    /**
     * 界面控件监听
     */
    private void setListeners() {
        // Closes without saving. Edits held only in the TextViews are lost.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The two handlers differ only in their final call. Both check name, time and place in
        // that order and stop at the first empty one. Theme and members are not required, so a
        // meeting can be sent with only the current user as member.
        if(createFlag) {
            titleBar.setRightLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nameText.getText().toString().trim().isEmpty()) {
                        ToastUtils.showToast(getActivity(), "请输入会议名称");
                    } else if (timeText.getText().toString().trim().isEmpty()) {
                        ToastUtils.showToast(getActivity(), "请输入会议时间");
                    } else if (placeText.getText().toString().trim().isEmpty()) {
                        ToastUtils.showToast(getActivity(), "请输入会议地点");
                    } else {
                        createMeeting();
                    }

                }
            });
        } else {
            titleBar.setRightLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nameText.getText().toString().trim().isEmpty()) {
                        ToastUtils.showToast(getActivity(), "请输入会议名称");
                    } else if (timeText.getText().toString().trim().isEmpty()) {
                        ToastUtils.showToast(getActivity(), "请输入会议时间");
                    } else if (placeText.getText().toString().trim().isEmpty()) {
                        ToastUtils.showToast(getActivity(), "请输入会议地点");
                    } else {
                        submitMeetingUpdate();
                    }
                }
            });
        }
        // contentText and themeLayout lead to the same theme editor. cancelButton is hidden in
        // create mode, so its click can only come from an existing meeting.
        memberLayout.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        placeLayout.setOnClickListener(this);
        contentText.setOnClickListener(this);
        themeLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * 界面控件初始化
     */
    private void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.team_meet_edit_title_bar);
        nameText = (TextView) findViewById(R.id.meet_edit_name_et);
        timeText = (TextView) findViewById(R.id.tv_meet_edit_time);
        memberLayout = (LinearLayout) findViewById(R.id.meet_edit_member_layout);
        memberText = (TextView) findViewById(R.id.meet_edit_member);
        dateLayout = (RelativeLayout) findViewById(R.id.meet_edit_date_layout);
        placeText = (TextView) findViewById(R.id.meet_edit_place_et);
        nameLayout = (RelativeLayout) findViewById(R.id.ll_meet_edit_name);
        placeLayout = (RelativeLayout) findViewById(R.id.ll_meet_edit_pos);
        contentText = (TextView) findViewById(R.id.tv_meet_edit_content);
        themeText = (TextView) findViewById(R.id.meet_edit_theme);
        themeLayout = (LinearLayout) findViewById(R.id.ll_meet_theme);
        cancelButton = (SnapColorButton) findViewById(R.id.btn_cancel_meet);

        // A meeting being created has no server record yet, so the cancel button is hidden.
        if(createFlag) {
            cancelButton.setVisibility(View.GONE);
        }

        memberGrid = (SnapIconTextGridView) findViewById(R.id.gridview_groups_members);
        // These options are used for member avatars. An empty or failed URL shows the default
        // person icon. RGB_565 decodes with 2 bytes per pixel instead of 4 for ARGB_8888, and
        // images are cached in memory and on disk.
        final DisplayImageOptions icon_options = new DisplayImageOptions.Builder()
                .showImageOnLoading(0) // 加载图片时
                .showImageForEmptyUri(R.drawable.icon_default_person_small) // 图片地址为空时
                .showImageOnFail(R.drawable.icon_default_person_small) // 图片加载失败时
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置图片的缩放类型
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
                .build();
        // Connects the grid to Universal Image Loader. loadImageUrl displays a URL with the
        // options above, and loadImage cancels any pending display task for that ImageView.
        memberGrid.setImageLoader(new SnapIconTextGridView.ImageLoader() {
            @Override
            public void loadImageUrl(String url, ImageView imageView) {
                ImageLoader.getInstance().displayImage(url, imageView, icon_options);
            }

            @Override
            public void loadImage(ImageView imageView) {
                ImageLoader.getInstance().cancelDisplayTask(imageView);
            }
        });
    }

    /**
     * In create mode members is still empty, so the grid shows only the current user and the add
     * tile. In edit mode the right button is relabelled "save" and the grid is rebuilt only after
     * the detail response arrives.
     */
    public void initData() {
        if(createFlag){
            refreshMemberGrid();
        } else{
            titleBar.setRightLayoutText(getString(R.string.save));
            loadMeetingDetail();
        }
    }

    @Override
    public void onClick(View v) {
        // A new Intent and Bundle are made on every click, but only the editor cases fill and use
        // them.
        int id = v.getId();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (id) {
            case R.id.meet_edit_member_layout:
                openMemberPicker();
                break;
            case R.id.ll_meet_edit_name:
                // Opens the text editor with the current name, single line, at most 30 characters.
                // The result returns under requestCodeMeetName in result_from_edit.
                intent.setClass(getActivity(), TeamGroupEditActivity.class);
                bundle.putString("TEAM_TEAM_ID", teamId);
                bundle.putString("title_bar_title", "会议名称");
                bundle.putString("edit_text_tip", String.format("输入会议名称，不超过%d个字", 30));
                bundle.putString("edit_text", nameText.getText().toString().trim());
                bundle.putBoolean("single_line", true);
                bundle.putInt("char_max", 30);
                intent.putExtras(bundle);
                startActivityForResult(intent, requestCodeMeetName);
                break;
            case R.id.ll_meet_edit_pos:
                intent.setClass(getActivity(), TeamGroupEditActivity.class);
                bundle.putString("TEAM_TEAM_ID", teamId);
                bundle.putString("title_bar_title", "会议地点");
                bundle.putString("edit_text_tip", String.format("输入会议地点，不超过%d个字", 30));
                bundle.putString("edit_text", placeText.getText().toString().trim());
                bundle.putBoolean("single_line", true);
                bundle.putInt("char_max", 30);
                intent.putExtras(bundle);
                startActivityForResult(intent, requestCodePlace);
                break;
            // The content text and the theme row share this case. Unlike name and place, the theme
            // is multi-line, may be empty (edit_text_can_empty) and allows up to 200 characters.
            case R.id.tv_meet_edit_content:
            case R.id.ll_meet_theme:
                intent.setClass(getActivity(), TeamGroupEditActivity.class);
                bundle.putString("TEAM_TEAM_ID", teamId);
                bundle.putString("title_bar_title", "主要议题");
                bundle.putString("edit_text_tip", "输入会议主要议题,不超过200个字");
                bundle.putString("edit_text", themeText.getText().toString().trim());
                bundle.putBoolean("single_line", false);
                bundle.putBoolean("edit_text_can_empty", true);
                bundle.putInt("char_max", 200);
                intent.putExtras(bundle);
                startActivityForResult(intent, requestCodeTheme);
                break;
            // The time picker gets no extras. Its result, a milliseconds string, is handled under
            // requestCodeTime.
            case R.id.meet_edit_date_layout:
                intent.setClass(getActivity(), TeamMeetingTimeActivity.class);
                startActivityForResult(intent, requestCodeTime);
                break;
            // Cancels right away, with no confirmation, by sending switchOff ("0") for this
            // meetingId.
            case R.id.btn_cancel_meet:
                cancelMeeting(switchOff);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the edited meeting. The current view texts are read at call time, and the time comes
     * from meetingTime rather than from timeText.
     */
    private void submitMeetingUpdate(){
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }

        // The current user's id goes first, then each selected member. loadMeetingDetail drops the
        // current user from members, so a loaded meeting does not add that id twice. For example,
        // me plus members u2 and u3 join to "me,u2,u3".
        ArrayList<String> memberIds = new ArrayList<>();
        memberIds.add(UserConfigManager.getInstance().getUserId4());
        for(ContactsInfoVO contactsInfoVO : members) {
            memberIds.add(contactsInfoVO.getUserId());
        }
        final String place = placeText.getText().toString().trim();
        final String theme = themeText.getText().toString().trim();
        final String name = nameText.getText().toString().trim();

        // Like createMeeting, this sends the parameters through getWithTenant; it also includes
        // meetingId so the server updates the existing record.
        String url = ApiUrls.getImUrl() + "meeting/update";
        RequestParams params = new RequestParams();
        params.put("meetingId", meetingId);
        params.put("teamId", teamId);
        params.put("meetingSwitch", "1"); //状态0-无效，1-有效
        params.put("members", StringUtils.joinWithSeparator(memberIds, ",", ""));
        // meetingTime is set from the loaded meeting and from the time picker result in onActivityResult.
        params.put("time", meetingTime);
        params.put("place", place);
        params.put("theme", theme);
        params.put("meetingName", name);

        // The loading indicator appears in onStart, so it is shown only once the request actually
        // begins.
        ApiClient.getWithTenant(url, params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                showLoading();
                super.onStart();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                String code = JsonUtils.getString(response, "code");
                String msg = JsonUtils.getString(response, "msg");
                // Server code "0" means success. Three refresh events (team main, meeting list,
                // discussion detail) are broadcast before finish so that other screens reload the
                // changed meeting.
                if (code.equals("0")) {
                    ToastUtils.showToast(getActivity(), getString(R.string.team_group_meeting_edit_success));
                    UIEvent uiEvent = new UIEvent();
                    uiEvent.setType(UIEventType.UpdateTeamMainMsg);
                    UIEventManager.getInstance().broadcast(uiEvent);
                    UIEvent uiEvent1 = new UIEvent();
                    uiEvent1.setType(UIEventType.UpdateMeetListMsg);
                    UIEventManager.getInstance().broadcast(uiEvent1);
                    UIEvent uiEvent2 = new UIEvent();
                    uiEvent2.setType(UIEventType.UpdateDiscussDetailMsg);
                    UIEventManager.getInstance().broadcast(uiEvent2);
                    finish();
                } else {
                    ToastUtils.showToast(getActivity(), msg);
                }
            }

            // This overload receives only the throwable and the content string. Loading is hidden
            // before the toast so the screen does not stay blocked.
            @Override
            public void onFailure(Throwable error, String content) {
                hideLoading();
                ToastUtils.showToast(getActivity(), getString(R.string.team_group_meeting_edit_failed));
                super.onFailure(error, content);
            }
        });
    }

    /** 取消会议 */
    public void cancelMeeting(String meetingSwitch) {
        // This method does not check createFlag and trusts meetingId. The loading indicator is
        // shown before the request rather than in onStart. The same three refresh events follow a
        // successful cancel.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }
        showLoading();
        RequestParams params = new RequestParams();
        params.put("meetingId", meetingId);
        params.put("meetingSwitch", meetingSwitch);
        ApiClient.postWithTenant(ApiUrls.getImUrl() + "meeting/notification", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                final String msg = JsonUtils.getString(response, "msg");
                String code = JsonUtils.getString(response, "code");
                if (code.equals("0")) {
                    ToastUtils.showToast(getActivity(), "取消会议成功");
                    UIEvent uiEvent = new UIEvent();
                    uiEvent.setType(UIEventType.UpdateTeamMainMsg);
                    UIEventManager.getInstance().broadcast(uiEvent);
                    UIEvent uiEvent1 = new UIEvent();
                    uiEvent1.setType(UIEventType.UpdateMeetListMsg);
                    UIEventManager.getInstance().broadcast(uiEvent1);
                    UIEvent uiEvent2 = new UIEvent();
                    uiEvent2.setType(UIEventType.UpdateDiscussDetailMsg);
                    UIEventManager.getInstance().broadcast(uiEvent2);
                    finish();
                } else {
                    ToastUtils.showToast(getActivity(), msg);
                }
            }

            // The status-code overload of onFailure is used here. The superclass is called first,
            // then loading is hidden and a failure toast shown.
            @Override
            protected void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                hideLoading();
                ToastUtils.showToast(getActivity(), "取消会议失败");
            }

        });
    }

    // 已选的参会成员
    private List<ContactsInfoVO> members = new ArrayList<>();

    /**
     * 获取会议信息
     */
    public void loadMeetingDetail(){
        // Called only in edit mode. Without a network it returns after a toast, so every field
        // stays empty and the right button can only report the missing name.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }
        showLoading();
        RequestParams params = new RequestParams();
        params.put("meetingId", meetingId);
        ApiClient.getWithTenant(ApiUrls.getImUrl() + "meeting/detail", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                String msg = JsonUtils.getString(response, "msg");
                String code = JsonUtils.getString(response, "code");
                if (code.equals("0")) {
                    // The "meeting" object is turned back into a string and mapped onto MeetingVO
                    // by JsonUtils.fromJson. A null result leaves every view unchanged.
                    JSONObject meetJson = JsonUtils.getJSONObject(response, "meeting");
                    MeetingVO meetingVO = JsonUtils.fromJson(meetJson.toString(), MeetingVO.class);
                    if(meetingVO != null) {
                        nameText.setText(meetingVO.getMeetingName());
                        members.clear();
                        // getMembers and getMemberNames are read as parallel lists with the same
                        // index. Ids [a, me, b] with names [A, Me, B] yield members a/A and b/B,
                        // because the current user is skipped: the grid and the submit requests
                        // add that user themselves.
                        for (int i = 0; i < meetingVO.getMembers().size(); i++) {
                            ContactsInfoVO contactsInfoVO = new ContactsInfoVO();
                            contactsInfoVO.setUserId(meetingVO.getMembers().get(i));
                            contactsInfoVO.setUserName(meetingVO.getMemberNames().get(i));
                            if(!contactsInfoVO.getUserId().equals(UserConfigManager.getInstance().getUserId4())){
                                members.add(contactsInfoVO);
                            }
                        }
                        refreshMemberGrid();
                        // The server time is in milliseconds and is shown as "yyyy-MM-dd HH:mm".
                        // The raw value is also kept in meetingTime, so saving without touching
                        // the time sends the original milliseconds and not a minute-rounded value.
                        timeText.setText(TimeUtils.format(Long.valueOf(meetingVO.getTime()), new SimpleDateFormat("yyyy-MM-dd HH:mm")).toString());
                        meetingTime = String.valueOf(meetingVO.getTime());
                        placeText.setText(meetingVO.getPlace());
                        // The theme view is set and shown only when a theme exists. Otherwise it
                        // keeps the visibility given by the layout.
                        if (meetingVO.getTheme() != null) {
                            themeText.setText(meetingVO.getTheme());
                            themeText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    ToastUtils.showToast(getActivity(), msg);
                }
            }

            @Override
            protected void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                hideLoading();
                ToastUtils.showToast(getActivity(), "获取会议信息失败");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as backing out of an editor, leave every field
        // unchanged. Each editor returns its text under result_from_edit.
        if (Activity.RESULT_OK == resultCode) {
            if(requestCodeMeetName == requestCode){
                nameText.setText(data.getStringExtra("result_from_edit"));
            } else if(requestCodePlace == requestCode){
                placeText.setText(data.getStringExtra("result_from_edit"));
            } else if(requestCodeTheme == requestCode){
                themeText.setText(data.getStringExtra("result_from_edit"));
                themeText.setVisibility(View.VISIBLE);
            } else if(requestCodeTime == requestCode){
                // meetingTime is stored before parsing, and the parse is used only for display. A
                // failed parse is caught and printed, and timeText keeps its previous value.
                try {
                    meetingTime = data.getStringExtra("result_from_edit");
                    long mills = Long.parseLong(meetingTime);
                    timeText.setText(DateUtils.formatTime(mills, "yyyy-MM-dd HH:mm"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /** 创建会议 */
    private void createMeeting() {
        // Builds the create request from what the screen shows. No meetingId is sent, because the
        // server assigns one.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }

        ArrayList<String> memberIds = new ArrayList<>();
        memberIds.add(UserConfigManager.getInstance().getUserId4());
        for(ContactsInfoVO contactsInfoVO : members) {
            memberIds.add(contactsInfoVO.getUserId());
        }
        final String place = placeText.getText().toString().trim();
        // The time is taken by parsing the displayed text with "yyyy-MM-dd HH:mm" in the default
        // time zone, giving milliseconds as a string. If parsing fails, the exception is printed
        // and the preset value is sent.
        String time = "1474528189602";
        try {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(timeText.getText().toString().trim()).getTime() + "";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        final String theme = themeText.getText().toString().trim();
        final String name = nameText.getText().toString().trim();

        // This goes through getWithTenant, like the update request.
        String url = ApiUrls.getImUrl() + "meeting/create";
        RequestParams params = new RequestParams();
        params.put("teamId", teamId);
        params.put("meetingSwitch", "1"); //状态0-无效，1-有效
        params.put("members", StringUtils.joinWithSeparator(memberIds, ",", ""));
        params.put("time", time);
        params.put("place", place);
        params.put("theme", theme);
        params.put("meetingName", name);

        ApiClient.getWithTenant(url, params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                showLoading();
                super.onStart();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                String code = JsonUtils.getString(response, "code");
                String msg = JsonUtils.getString(response, "msg");
                // Only the team main and meeting list events are broadcast here. There is no
                // discussion-detail event, unlike the update and cancel paths.
                if (code.equals("0")) {
                    ToastUtils.showToast(getActivity(), "创建会议成功");
                    UIEvent uiEvent = new UIEvent();
                    uiEvent.setType(UIEventType.UpdateTeamMainMsg);
                    UIEventManager.getInstance().broadcast(uiEvent);
                    UIEvent uiEvent1 = new UIEvent();
                    uiEvent1.setType(UIEventType.UpdateMeetListMsg);
                    UIEventManager.getInstance().broadcast(uiEvent1);
                    finish();
                } else {
                    ToastUtils.showToast(getActivity(), msg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                hideLoading();
                ToastUtils.showToast(getActivity(), "创建会议失败");
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Grid items are built on a worker thread and handed to the grid on the UI thread.
     */
    final List<SnapIconTextGridView.GridItem> gridItems    = new ArrayList<>();
    final int                                 itemLimit    = 9 + 2;
    /**
     * User ids the picker must not offer. openMemberPicker adds the current user once, and its
     * contains check stops repeated opens from adding duplicates.
     */
    private ArrayList<String>                 excludeUserIds = new ArrayList<>();
    /**
     * Rebuilds every grid tile in this order: current user, each member except the current user,
     * then the add tile last. With two members the grid gets 4 items. The list is cleared on the
     * calling thread before the worker fills it.
     */
    public void refreshMemberGrid() {
        gridItems.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The user's own tile is tagged with a ContactsInfoVO so that
                // gridItemClickListener can open that user's details like any other member.
                SnapIconTextGridView.GridItem item = new SnapIconTextGridView.GridItem();
                ContactsInfoVO user = new ContactsInfoVO();
                String userId = UserConfigManager.getInstance().getUserId4();
                String userName = UserConfigManager.getInstance().getCurrentUser().getUserName();
                user.setUserId(userId);
                user.setUserName(userName);
                item.setTag(user);
                item.setText(userName);
                item.setIcon(ApiUrls.getLargeAvatarUrl(userId));
                item.setClickListener(gridItemClickListener);
                gridItems.add(item);
                for (int i = 0; i < members.size(); i++) {
                    ContactsInfoVO vo = members.get(i);
                    // Skips the current user if they are among the members, so their tile appears
                    // only once, at the front.
                    if (vo.getUserId().equals(userId)) {
                        continue;
                    }
                    item = new SnapIconTextGridView.GridItem();
                    gridItems.add(item);
                    item.setTag(vo);
                    item.setIcon(ApiUrls.getLargeAvatarUrl(vo.getUserId()));
                    item.setText(vo.getUserName());
                    item.setClickListener(gridItemClickListener);
                }
                // The add tile has no tag, uses view type override 0 and its own listener. That
                // keeps gridItemClickListener from ever reading a missing tag.
                item = new SnapIconTextGridView.GridItem();
                item.setText(getString(R.string.add_group_member));
                item.setIcon(new Integer(R.drawable.icon_add));
                item.setViewTypeOverride(Integer.valueOf(0));
                item.setClickListener(new SnapIconTextGridView.GridItem.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, SnapIconTextGridView.GridItem item) {
                        openMemberPicker();
                    }
                });
                gridItems.add(item);
                // Grid methods are called only on the UI thread. clearItems comes before addItems
                // so the new list replaces the old tiles instead of adding to them.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        memberGrid.clearItems();
                        memberGrid.addItems(gridItems);
                        memberGrid.notifyDataChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * 打开成员选择器
     */
    public void openMemberPicker() {
        // Opens the member picker scoped to this team, with a minimum of 0 selections so every
        // member can be removed. The selection comes back through the SelectHelper callback, not
        // through onActivityResult.
        Intent intent = new Intent();
        intent.setClass(getActivity(), TalkGroupMemActivity.class);
        intent.putExtra("groupId", teamId);
        intent.putExtra("myTitle", getString(R.string.add_group_member));
        // 配置选择器的一些参数
        SelectHelper.setSelectMode(intent);             // 设置选择器的模式
        SelectHelper.setMinSelectMembers(intent, 0);    // 设置最少需要选择的成员数
        // Keeps the current user out of the picker, because they are always added as a member on
        // submit.
        if (!excludeUserIds.contains(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
            excludeUserIds.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
        }
        // Rebuilt from members on every open so the picker starts with the current choice already
        // checked.
        selectedContacts.clear();
        for (ContactsInfoVO vo:members) {
            selectedContacts.add(vo);
        }
        intent.putStringArrayListExtra("myExcludeUserIds", excludeUserIds);    // 设置不给选择的成员的USERID列表
        intent.putParcelableArrayListExtra("mySelectUserVOs", selectedContacts);
        // 通过回调（ImSelectCallback）来处理选择好的联系人
        SelectHelper.setListener(new ImSelectCallback() {
            @Override
            public void onSelected(List<SelectBaseVO> selectedData, List<Activity> finishList) {
                members.clear();
                for (SelectBaseVO item:selectedData) {
                    ContactsInfoVO user = (ContactsInfoVO)item;
                    members.add(user);
                }
                refreshMemberGrid();
                // 通知选择器该结束了
                finishActivities(finishList);
            }
        });
        // A plain start: this screen receives the picker's result only through the callback
        // registered above.
        startActivity(intent);
    }
    /**
     * Preselection list passed to the picker as mySelectUserVOs. It is refilled from members each
     * time openMemberPicker runs.
     */
    private ArrayList<ContactsInfoVO> selectedContacts = new ArrayList<>();

    /**
     * Shared by every person tile, including the current user's. It reads the ContactsInfoVO tag
     * and opens that user's contact details with fromContact set to false.
     */
    SnapIconTextGridView.GridItem.ItemClickListener gridItemClickListener = new SnapIconTextGridView.GridItem.ItemClickListener() {
        @Override
        public void onItemClick(View view, SnapIconTextGridView.GridItem item) {
            ContactsInfoVO user = (ContactsInfoVO)item.getTag();
            ContactHelper.ContactDetailArgs contactDetailArgs = new ContactHelper.ContactDetailArgs();
            contactDetailArgs.setFromContact(false);
            contactDetailArgs.setUserId(user.getUserId());
            ContactHelper.openContactDetail(getActivity(), contactDetailArgs);
        }
    };
}

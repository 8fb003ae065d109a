/*
 * Shows one team post or one meeting: a list header holds the author, body, pictures and like and
 * comment counts, and the comments are paged beneath it in a pull-to-refresh list. The TEAM_TYPE
 * extra picks which of the two the screen is for. That flag then decides which response class the
 * detail reply is parsed into, which binder fills the header, what the title bar's right button
 * does, and what type is sent with comments and deletes. Pages come from one detail request keyed
 * by the post id and a page number; a refresh replaces the comment list, while a pull-up appends
 * to it, and isLoadingMore tells the binders which to do. Liking, commenting and deleting each
 * send their own request and broadcast UpdateTeamMainMsg on success, while an
 * UpdateDiscussDetailMsg event reloads this screen from page 1.
 */
package com.neusoft.snap.activities.group.team;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.NoticeDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.SnapWrapLayout;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.adapter.TeamDiscussCommentAdapter;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.reponse.TeamCommentResponse;
import com.neusoft.snap.reponse.TeamDiscussContentResponse;
import com.neusoft.snap.reponse.TeamDiscussDetailResponse;
import com.neusoft.snap.reponse.TeamMeetContent;
import com.neusoft.snap.reponse.TeamMeetDetailResponse;
import com.neusoft.snap.reponse.team.inner.TeamDiscussComment;
import com.neusoft.snap.reponse.team.inner.TeamDiscussContent;
import com.neusoft.snap.reponse.team.inner.TeamDiscussDetail;
import com.neusoft.snap.reponse.team.inner.TeamMeetDetail;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.ImageVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能说明：团队动态详细
 */
public class TeamDiscussDetailActivity extends TeamBaseActivity implements OnClickListener, XListView.XListViewListener {

    //加载图片
    private ImageLoader imageLoader = ImageLoader.getInstance();
    //标题栏
    private SnapTitleBar titleBar;
    //头像框
    private ImageView headImage;
    //发布人姓名
    private TextView nameText;
    //发布人职位
    private TextView positionText;
    //发布日期
    private TextView dateText;
    //发布人公司及部门
    private TextView companyDeptText;
    //内容
    private TextView contentText;
    //显示图片布局
    private SnapWrapLayout picLayout;
    //赞数布局
    private LinearLayout praiseLayout;
    //赞图片
    private ImageView praiseImage;
    //赞数
    private TextView praiseCountText;
    //评论数
    private TextView commentCountText;
    //并列的listview
    private XListView listView;
    //评论内容
    private EditText commentEdit;
    //发送
    private Button publishButton;
    //适配器
    private TeamDiscussCommentAdapter commentAdapter;
    //团队动态id
    private String discussId;
    //会议id
    private String meetingId;
    //是否在加载更多
    private boolean isLoadingMore;
    //评论数据集
    private List<TeamDiscussComment> comments = new ArrayList<TeamDiscussComment>();
    //是团队动态：true 会议：false
    private boolean isDiscuss;
    //是否首次加载
    private boolean isFirstLoad = true;
    //当前页
    private int currentPage;
    //是否已赞
    private boolean isLiked;
    //发布人
    private TextView creatorText;
    //会议主题
    private TextView themeText;
    //会议阅读状态
    private TextView readStatusText;
    //会议标识图片
    private ImageView meetStateImage;
    /**
     * Wraps the meeting read-status line; bindMeetContent hides it unless both member lists are
     * present, and registers it as the click target that opens the read list.
     */
    private RelativeLayout readMembersLayout;

    /**
     * The three init steps run in this order because the listeners need the views from initViews,
     * and initData needs the list view to attach the adapter and the picture layout, which it
     * hides for meetings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_dynam_detail);
        initViews();
        initListeners();
        initData();
    }

    /**
     * 功能说明：初始化数据
     */
    private void initData() {
        //创建适配器
        commentAdapter = new TeamDiscussCommentAdapter(this);
        //设置数据
        listView.setAdapter(commentAdapter);
        //取得上个界面传过来的值
        Intent intent = getIntent();
        //团队动态标识
        discussId = intent.getStringExtra("TEAM_DISCUSS_ID");
        //所属团队
        teamId = intent.getStringExtra("TEAM_TEAM_ID");
        //是否是团队动态
        isDiscuss = intent.getBooleanExtra("TEAM_TYPE", true);
        //不是团队动态，隐藏图片布局
        if (!isDiscuss) {
            // Meetings carry no picture grid; only bindDiscussContent shows it again, and that
            // binder runs only for posts.
            picLayout.setVisibility(View.GONE);
        }
        //加载当前页
        currentPage = 1;
        //加载当前页数据
        loadPage(currentPage);
    }


    /**
     * Reloads page 1 from the server so the header and comment list reflect an external change. It
     * clears isLoadingMore, as onRefresh does.
     */
    @UIEventHandler(UIEventType.UpdateDiscussDetailMsg)
    public void eventOnUpdateDiscussDetail(UIEvent e) {
        // With isLoadingMore reset, the binders replace the comment list with page 1 instead of
        // appending to it.
        isLoadingMore = false;
        currentPage = 1;
        loadPage(currentPage);
    }

    /**
     * 功能说明：设置监听事件
     */
    private void initListeners() {
        //返回按钮
        titleBar.setLeftLayoutClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
        //删除动态或编辑会议
        titleBar.setRightLayoutClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        //删除动态
                        if (isDiscuss) {
                            // Posts are deleted only after a confirmation, while meetings open the
                            // edit screen; the binders set the button's label to match for the
                            // creator.
                            showDeleteDialog();
                        } else {
                            openMeetingEdit();
                        }

                    }
                }
        );
        //赞布局
        praiseLayout.setOnClickListener(this);
        //添加listview监听事件
        listView.setXListViewListener(this);
        //发布
        publishButton.setOnClickListener(this);
    }

    /**
     * When a group exit event names this screen's team, shows the base class dialog with the
     * reason from the event; events for other groups are ignored.
     */
    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent e) {
        String reason = (String) e.getData("group_exit_reason_msg");
        // TextUtils.equals treats two nulls as equal, so the dialog also shows when both the
        // event's groupId and teamId are null.
        if (TextUtils.equals((String) e.getData("groupId"), teamId)) {
            showGroupChangeInfoDialog(reason);
        }
    }

    /**
     * 功能说明：打开会议编辑界面
     */
    private void openMeetingEdit() {
        Intent intent = new Intent(this, TeamMeetEditActivity.class);
        // The false flag opens the editor on the existing meeting; meetingId is filled in by
        // bindMeetContent, so it is still null before the first meeting reply arrives.
        intent.putExtra("meeting_create_flag", false);
        intent.putExtra("TEAM_TEAM_ID", teamId);
        intent.putExtra("MEETING_ID", meetingId);
        startActivity(intent);
    }

    /**
     * 功能说明：显示删除对话框
     */
    private void showDeleteDialog() {
        // The dialog is final so both button listeners can dismiss it; confirming starts the
        // delete request and closes the dialog without waiting for the reply.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("是否删除");
        //确定
        dialog.setOnConfirmListener(new OnClickListener() {
            public void onClick(View v) {
                //删除动态
                deleteDiscuss();
                dialog.dismiss();
            }
        });
        //取消
        dialog.setOnCancelClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 功能说明：初始化组件
     */
    private void initViews() {
        //标题栏
        titleBar = (SnapTitleBar) findViewById(R.id.team_detail_title_bar);
        //填充布局
        View header = LayoutInflater.from(this).inflate(R.layout.team_dynam_detail_listview_header, listView, false);
        //头像
        headImage = (ImageView) header.findViewById(R.id.team_dynam_head_img);
        //名字
        nameText = (TextView) header.findViewById(R.id.team_dynam_one);
        //职位(岗位)
        positionText = (TextView) header.findViewById(R.id.team_dynam_two);
        //日期
        dateText = (TextView) header.findViewById(R.id.team_dynam_date);
        //公司
        companyDeptText = (TextView) header.findViewById(R.id.team_dynam_three);
        //会议阅读状态
        readStatusText = (TextView) header.findViewById(R.id.team_read_status);
        readMembersLayout = (RelativeLayout) header.findViewById(R.id.read_members_rl);
        //内容
        contentText = (TextView) header.findViewById(R.id.team_dynam_content);
        //九宫格布局
        picLayout = (SnapWrapLayout) header.findViewById(R.id.team_dynam_pic_layout);
        //赞布局
        praiseLayout = (LinearLayout) header.findViewById(R.id.team_detail_header_praise_num_layout);
        //赞图片
        praiseImage = (ImageView) header.findViewById(R.id.team_detail_header_praise_iv);
        //赞数
        praiseCountText = (TextView) header.findViewById(R.id.team_detail_header_praise_num);
        //评论数
        commentCountText = (TextView) header.findViewById(R.id.team_detail_header_comment_num);
        //列表视图
        listView = (XListView) findViewById(R.id.team_detail_listview);
        //添加头部
        listView.addHeaderView(header);

        //评论内容text
        commentEdit = (EditText) findViewById(R.id.team_detail_praise_comment);
        //发布按钮
        publishButton = (Button) findViewById(R.id.team_detail_publish);
        //发布人
        creatorText = (TextView) header.findViewById(R.id.team_dynam_team_creator);
        //会议主题
        themeText = (TextView) header.findViewById(R.id.team_dynam_team_theme);
        //会议标识
        meetStateImage = (ImageView) header.findViewById(R.id.team_dynam_meet_state);
        // Runs last, after listView has been found and given its header.
        setupListView();
    }


    /**
     * 配置列表，设置刷新方式等
     */
    private void setupListView() {
        // 设置可以下拉刷新
        listView.setPullRefreshEnable(true);
        // 设置可以上拉取更多
        listView.setPullLoadEnable(true);
        // 取消自动加载更多
        listView.setAutoLoadEnable(false);
        // 设置刷新时间
        listView.setRefreshTime(DateUtils.formatDate(new Date()));
        // By this point pull-down refresh and pull-up paging are on and automatic paging is off,
        // so later pages are fetched only through onLoadMore when the user pulls up.
        listView.autoRefresh();
    }


    /**
     * 功能说明：加载页面
     */
    private void loadPage(final int p) {
        //请求参数
        RequestParams params = new RequestParams();
        // Post and meeting details both come from this one endpoint, keyed by the post id; p
        // selects the comment page, starting at 1.
        params.put("discussionId", discussId);
        params.put("page", String.valueOf(p));
        //请求成功后处理
        ApiClient.getClient().request(ApiUrls.getDiscussionDetailUrl(), params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                // Only the very first request shows the loading indicator; after that isFirstLoad
                // stays false, and refreshes and page loads rely on the list's own pull
                // indicators.
                if (isFirstLoad) {
                    showLoading();
                    isFirstLoad = false;
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Both list indicators are stopped whatever started the request, so one handler
                // serves refreshes and page loads.
                hideLoading();
                listView.stopRefresh();
                listView.stopLoadMore();
                if (isDiscuss) {
                    // The same reply is parsed into the post or the meeting response class
                    // depending on isDiscuss, because the two carry different detail types.
                    TeamDiscussDetailResponse r = JsonUtils.fromJson(response.toString(), TeamDiscussDetailResponse.class);
                    //数据处理，响应处理
                    if (r != null && TextUtils.equals(r.code, "0")) {
                        //更新界面处理
                        if (r.discussion != null && !TextUtils.isEmpty(r.discussion.id)) {
                            bindDiscussDetail(r.discussion);
                        } else {
                            // Reached when the code is 0 but the discussion is missing or has an
                            // empty id; the notice cannot be cancelled, so confirming it is the
                            // only way out, and that finishes the screen.
                            final NoticeDialog dialog = new NoticeDialog(getActivity());
                            dialog.setCancelable(false);
                            dialog.setMessage("该动态已删除!");
                            //确定
                            dialog.setOnConfirmListener(new OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            dialog.show();
                        }

                    } else {
                        ToastUtils.showToast(TeamDiscussDetailActivity.this, getString(R.string.request_error));
                    }
                } else {
                    // The meeting branch only checks that a detail is present and has no
                    // deleted-notice path.
                    TeamMeetDetailResponse r = JsonUtils.fromJson(response.toString(), TeamMeetDetailResponse.class);
                    //数据处理，响应处理
                    if (r != null && TextUtils.equals(r.code, "0") && r.discussion != null) {
                        bindMeetDetail(r.discussion);
                    } else {
                        ToastUtils.showToast(TeamDiscussDetailActivity.this, getString(R.string.request_error));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String errorResponse) {
                hideLoading();
                listView.stopRefresh();
                listView.stopLoadMore();
                // Only a failed page after the first that is still the current one is rolled back:
                // if page 3 fails while currentPage is 3, it becomes 2; but if a refresh has
                // meanwhile reset currentPage to 1, the late failure leaves it alone.
                if (p > 1 && p == currentPage) {
                    currentPage--;
                }
                ToastUtils.showToast(TeamDiscussDetailActivity.this, getString(R.string.request_error));
            }
        });
    }

    /**
     * 功能说明：绑定会议详细数据
     *
     * @param result 数据
     */
    private void bindMeetDetail(TeamMeetDetail result) {
        //显示会议内容
        bindMeetContent(result.bodyParameter);
        //赞状态
        isLiked = result.likeStatus;
        //显示赞状态
        int likeId = isLiked ? R.drawable.team_praise : R.drawable.team_unpraise;
        // The like icon and both counts are rewritten from every reply, so a page-2 reply also
        // refreshes the header numbers.
        praiseImage.setBackgroundResource(likeId);
        //赞数
        praiseCountText.setText(String.valueOf(result.likeCount));
        //显示评论数
        commentCountText.setText(String.valueOf(result.commentCount));
        //评论结果
        if (result.comments != null && !result.comments.isEmpty()) {
            // Comments change only when the page has any: a load-more page is appended and clears
            // the flag, while a refresh page replaces the whole list. An empty page leaves the
            // list as it was and, during a load-more, leaves isLoadingMore set until onRefresh or
            // the update event clears it.
            if (isLoadingMore) {
                isLoadingMore = false;
                comments.addAll(result.comments);
            } else {
                // From here the field refers to the reply's own list, so later appends and newly
                // posted comments go into that list.
                comments = result.comments;
            }
            commentAdapter.setComments(comments);
        }
    }

    /**
     * 功能说明：绑定动态详细数据
     *
     * @param result 数据
     */
    private void bindDiscussDetail(TeamDiscussDetail result) {
        //显示动态内容
        bindDiscussContent(result);
        //赞状态
        isLiked = result.likeStatus;
        //显示赞状态
        int likeId = isLiked ? R.drawable.team_praise : R.drawable.team_unpraise;
        praiseImage.setBackgroundResource(likeId);
        //赞数
        praiseCountText.setText(String.valueOf(result.likeCount));
        //显示评论数
        commentCountText.setText(String.valueOf(result.commentCount));
        //评论结果
        if (result.comments != null && !result.comments.isEmpty()) {
            // Same paging rule as the meeting binder: with 10 comments shown, a page-2 reply of 10
            // gives 20, while a page-1 reply of 10 replaces all 20 with those 10.
            if (isLoadingMore) {
                isLoadingMore = false;
                comments.addAll(result.comments);
            } else {
                comments = result.comments;
            }
            commentAdapter.setComments(comments);
        }
    }

    /**
     * 功能说明：绑定会议内容
     *
     * @param meetContent 会议内容
     */
    private void bindMeetContent(TeamMeetContent meetContent) {
        // A null body leaves the whole meeting header as it was.
        if (meetContent != null) {
            // Only the meeting's creator gets the right title button, labelled for the screen
            // type; it is hidden while the status is 0 or 2.
            if (TextUtils.equals(meetContent.userId,
                    UserConfigManager.getInstance().getUserId4())) {
                String rightText = isDiscuss ? "删除动态" : "编辑会议";
                titleBar.setRightLayoutText(rightText);
                String status = meetContent.meetingSwitchNow;
                if (TextUtils.equals(status, "0") || (TextUtils.equals(status, "2"))) {
                    titleBar.hideRightLayout();
                }
            }

            // Kept for the edit screen and the read-list screen, both opened from this activity.
            this.meetingId = meetContent.meetingId;
            // Any other status shows the title bar button again for the creator.
            if (meetContent.meetingSwitchNow.equals("0")) {
                // Status 0 and status 2 each get their own header icon and a visible state badge,
                // from the cancel and end images respectively.
                headImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_meeting_cancel));
                meetStateImage.setVisibility(View.VISIBLE);
                meetStateImage.setBackgroundResource(R.drawable.team_meet_detail_cancel);


            } else if (meetContent.meetingSwitchNow.equals("2")) {
                headImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_meeting_end));
                meetStateImage.setVisibility(View.VISIBLE);
                meetStateImage.setBackgroundResource(R.drawable.team_meet_detail_end);
            } else {
                headImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_meeting));
                if (TextUtils.equals(meetContent.userId,
                        UserConfigManager.getInstance().getUserId4())) {
                    titleBar.showRightLayout();
                }
                meetStateImage.setVisibility(View.GONE);
            }
            // For meetings the header fields are reused: the name line shows the meeting name, the
            // position line the creator's name, and the company line the meeting time and place.
            nameText.setText(meetContent.meetingName);

            positionText.setText(meetContent.userName);

            // The date line shows when the meeting was last modified, as month-day hour:minute.
            dateText.setText(DateUtils.formatTime(meetContent.modifyTime, "MM-dd HH:mm"));

            // The formatted meeting time and the place are joined by one space.
            String location = DateUtils.formatTime(meetContent.time, "MM-dd HH:mm") + " " +
                    meetContent.place;
            companyDeptText.setText(location);

            contentText.setText(meetContent.contentDisplay);
            String modifyPeopleText = "发布人：" + meetContent.userName;
            creatorText.setText(modifyPeopleText);
            themeText.setText(meetContent.theme);

            // The layout is shown first and hidden again only when either member list is missing.
            readMembersLayout.setVisibility(View.VISIBLE);
            if (meetContent.readedMembers != null && meetContent.members != null) {
                // The string resource is given the total member count, then the read count, both
                // as text, and the result is parsed as HTML so its markup is rendered; for
                // example, 8 members with 5 read pass "8" and "5".
                String readStatusTextInfo = getResources().getString(
                        R.string.meet_has_read,
                        String.valueOf(meetContent.members.size()),
                        String.valueOf(meetContent.readedMembers.size())
                );
                readStatusText.setText(Html.fromHtml(readStatusTextInfo));
            } else {
                readMembersLayout.setVisibility(View.GONE);
            }
            // The listener is set even when the layout is hidden; onClick routes the tap by view
            // id.
            readMembersLayout.setOnClickListener(this);
        }
    }

    /**
     * 功能说明：绑定动态内容
     *
     * @param discussContent 动态数据
     */
    private void bindDiscussContent(TeamDiscussDetail discussContent) {
        // Unlike a meeting creator, a post author gets the right title text without any status
        // check.
        String userId = discussContent.sourceUserId;
        //显示删除或者更多按钮
        if (TextUtils.equals(userId,
                UserConfigManager.getInstance().getUserId4())) {
            String rightText = isDiscuss ? "删除动态" : "更多";
            titleBar.setRightLayoutText(rightText);
        }

        // The avatar URL is built from the author's id and loaded into headImage by the image
        // loader.
        String iconPath = ApiUrls.getAvatarUrl(userId);
        imageLoader.displayImage(iconPath, headImage);

        nameText.setText(discussContent.sourceUserName);

        positionText.setText(discussContent.sourceUserPosition);

        dateText.setText(DateUtils.formatTime(discussContent.createTime, "MM-dd HH:mm"));

        // Company and department are joined by one space; a null part appears as the text "null",
        // as Java string concatenation does.
        String companyAndDept = discussContent.sourceUserCompany + " " + discussContent.sourceUserDept;
        companyDeptText.setText(companyAndDept);

        // The body is a JSON string nested in the reply and is parsed on its own; an empty body,
        // or a parse that yields no content, leaves the text and pictures as they were.
        if (!TextUtils.isEmpty(discussContent.bodyParameter)) {
            TeamDiscussContentResponse dsr = JsonUtils.fromJson(discussContent.bodyParameter,
                    TeamDiscussContentResponse.class);
            if (dsr != null && dsr.content != null) {
                TeamDiscussContent content = dsr.content;
                contentText.setText(content.text);

                // imgList is a comma-separated list of image names; the length check drops strings
                // made only of commas, because String.split discards trailing empty parts, so ",,"
                // gives an empty array and hides the grid, while "a,b" gives 2 names.
                if (!TextUtils.isEmpty(content.imgList) && content.imgList.split(",").length > 0) {
                    String[] imgUrls = content.imgList.split(",");
                    picLayout.setVisibility(View.VISIBLE);
                    ImageView iv = null;

                    // The grid is filled only while it is empty, so a refresh or a later page does
                    // not add a second set of pictures, and the pictures stay those of the first
                    // reply.
                    if (picLayout.getChildCount() == 0) {
                        for (int i = 0, length = imgUrls.length; i < length; i++) {

                            iv = new ImageView(this);
                            // 设置图片显示模式，裁剪中心
                            iv.setScaleType(ScaleType.CENTER_CROP);
                            picLayout.addView(iv);
                            // Each cell loads a thumbnail URL, while its tag keeps the raw names
                            // and the cell's index for onClick; for "a,b,c", the second cell is
                            // tagged position 1 with all three names.
                            imageLoader.displayImage(ApiUrls.getThumbnailUrl(imgUrls[i]), iv);
                            ImageVO vo = new ImageVO();
                            vo.setPosition(i);
                            vo.setImgUrlArr(imgUrls);
                            // 设置标识
                            iv.setTag(vo);
                            // 设置点击事件
                            iv.setOnClickListener(TeamDiscussDetailActivity.this);
                        }
                    }

                } else {
                    // Reached for an empty imgList or one made only of commas, so a post without
                    // pictures shows no grid.
                    picLayout.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * 点赞或取消赞
     *
     * @param isLike 赞/取消赞
     */
    private void togglePraise(final boolean isLike) {
        RequestParams params = new RequestParams();
        // The like and unlike endpoints both take the post id as resourceId; isLike picks which
        // endpoint is called.
        params.put("resourceId", discussId);
        ApiClient.getClient().request(isLike ? ApiUrls.getLikeUrl() : ApiUrls.getUnlikeUrl(), params, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (TextUtils.equals(response.getString("code"), "0")) {
                        // The new count is worked out from the number on screen, not from the
                        // reply: 3 becomes 4 on a like, and an unlike at 0 leaves both the count
                        // and the icon unchanged.
                        int praiseNum = Integer.valueOf(praiseCountText.getText().toString());
                        if (isLike) {
                            praiseImage.setBackgroundResource(R.drawable.team_praise);
                            praiseCountText.setText(String.valueOf(praiseNum + 1));
                        } else if (praiseNum >= 1) {
                            praiseImage.setBackgroundResource(R.drawable.team_unpraise);
                            praiseCountText.setText(String.valueOf(praiseNum - 1));
                        }
                        //通知主页面更新
                        UIEvent event = new UIEvent();
                        event.setType(UIEventType.UpdateTeamMainMsg);
                        UIEventManager.getInstance().broadcast(event);
                    } else {
                        // A non-zero code reverts the flag set in onClick; the icon and count were
                        // never touched, so nothing else needs undoing.
                        isLiked = !isLike;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // isLiked was already flipped before the request, so a failure restores it and
                // shows the server text.
                isLiked = !isLike;
                ToastUtils.showToast(TeamDiscussDetailActivity.this, content);
            }
        });
    }

    /**
     * 功能说明：删除会议或动态
     */
    private void deleteDiscuss() {
        //检测网络状态
        if (NetworkUtils.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            // The type tells the server whether a post or a meeting is deleted; teamId comes from
            // the screen's intent.
            params.put("teamId", this.teamId);
            params.put("discussionId", discussId);
            params.put("type", isDiscuss ? "discussion" : "meeting");
            ApiClient.getClient().request(ApiUrls.getDeleteDiscussionUrl(), params, new JsonResponseHandler() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    hideLoading();
                    try {
                        // Only code 0 closes the screen; any other code just hides the indicator
                        // and keeps the user here with no message.
                        if (TextUtils.equals(response.getString("code"), "0")) {
                            ToastUtils.showToast(TeamDiscussDetailActivity.this, "删除成功");
                            //更新主页面
                            UIEvent event = new UIEvent();
                            event.setType(UIEventType.UpdateTeamMainMsg);
                            UIEventManager.getInstance().broadcast(event);
                            // RESULT_OK reports the removal to a caller that started this screen
                            // for a result, alongside the broadcast.
                            setResult(RESULT_OK, null);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Throwable error, String content) {
                    hideLoading();
                    ToastUtils.showToast(TeamDiscussDetailActivity.this, "删除失败");
                }
            });

        } else {
            ToastUtils.showToast(this, getString(R.string.network_error));
        }
    }

    /**
     * 功能说明：发布评论
     */
    private void publishComment() {
        // The comment targets the post id, and its type tells the server whether it belongs to a
        // post or a meeting.
        RequestParams params = new RequestParams();
        //评论的动态id
        params.put("commentedId", discussId);
        //评论内容
        params.put("content", commentEdit.getText());
        //评论的类型
        params.put("commentedType", isDiscuss ? "discussion" : "meeting");
        //清空输入框
        commentEdit.setText("");
        // The input box was emptied before this request, and neither callback puts the typed text
        // back.
        ApiClient.getClient().request(ApiUrls.getAddCommentUrl(), params, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                TeamCommentResponse r = JsonUtils.fromJson(response
                        .toString(), TeamCommentResponse.class);
                if (r != null && TextUtils
                        .equals(r.code, "0")) {
                    // The new comment goes to the top of the list, and the header count is raised
                    // from its displayed value, so 7 becomes 8.
                    comments.add(0, r.comment);
                    commentAdapter.setComments(comments);
                    String text = commentCountText.getText()
                            .toString();
                    int count = Integer.parseInt(text);
                    commentCountText.setText(String
                            .valueOf(count + 1));
                    ClickUtils.hideSoftInput(TeamDiscussDetailActivity
                            .this, commentEdit);
                    //通知主页面更新
                    UIEvent event = new UIEvent();
                    event.setType(UIEventType.UpdateTeamMainMsg);
                    UIEventManager.getInstance().broadcast(event);
                } else {
                    ToastUtils.showToast(TeamDiscussDetailActivity
                            .this, "上传数据失败");
                }
            }

            @Override
            public void onFailure(Throwable error,
                                  String content) {
                ToastUtils.showToast(TeamDiscussDetailActivity
                        .this, getString(R.string.request_error));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // An ImageVO tag marks a picture cell; every other clickable view here has no such tag and
        // is dispatched by id instead.
        ImageVO vo = (ImageVO) v.getTag();
        if (vo != null) {
            Intent intent = new Intent(this,
                    ImagePagerActivity.class);

            // The pager gets the full-size URLs for all pictures and starts at the one that was
            // tapped.
            intent.putExtra("image_urls", toFullImageUrls(vo.getImgUrlArr()));
            intent.putExtra("position", vo.getPosition());
            startActivity(intent);
        } else {

            switch (v.getId()) {
                // 点赞
                case R.id.team_detail_header_praise_num_layout:
                    if (NetworkUtils.isNetworkAvailable()) {
                        if (!ClickUtils.isFastDoubleClick()) {
                            // The flag is flipped before the request, so the next tap asks for the
                            // opposite action; togglePraise reverts it on a failed or rejected
                            // reply, and the fast-click guard stops a double tap from sending two
                            // toggles.
                            boolean isLike = !isLiked;
                            isLiked = isLike;
                            togglePraise(isLike);
                        }
                    } else {
                        ToastUtils.showToast(this, getString(R.string.network_error));
                    }
                    break;
                // 发布
                case R.id.team_detail_publish:
                    // The fast-click guard keeps a quick double tap from sending the same comment
                    // twice.
                    if (!ClickUtils.isFastDoubleClick()) {
                        ClickUtils.hideSoftInput(this, commentEdit);
                        if (NetworkUtils.isNetworkAvailable()) {
                            // TextUtils.isEmpty only rejects zero-length text, so a comment made
                            // of spaces is still sent.
                            if (TextUtils.isEmpty(commentEdit.getText())) {
                                ToastUtils.showToast(this, "请输入评论内容");
                            } else {
                                publishComment();
                            }
                        } else {
                            ToastUtils.showToast(this, getString(R.string.network_error));
                        }
                    }
                    break;
                case R.id.read_members_rl:
                    Intent intent2MeetingRead = new Intent(this, TeamMeetingReadActivity.class);
                    // The meeting id is passed under the TEAM_TEAM_ID key.
                    intent2MeetingRead.putExtra("TEAM_TEAM_ID", this.meetingId);
                    // The read-status line, if it has text, becomes the next screen's title;
                    // toString gives its plain text, so the HTML styling from the header is not
                    // carried over.
                    if (readStatusText != null && !readStatusText.getText().toString().isEmpty()) {
                        intent2MeetingRead.putExtra("title_bar_title", readStatusText.
                                getText().toString());
                    }
                    startActivity(intent2MeetingRead);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 功能说明：转成完整的图片的url
     *
     * @param shortUrls 缩略图
     * @return 完整图片的url，无图片时为null
     */
    private String[] toFullImageUrls(String[] shortUrls) {
        // Returns null, not an empty array, for null or empty input; otherwise two names give two
        // full-size URLs from ApiUrls.getImageUrl, in the same order.
        String[] fullUrls = null;
        if (shortUrls != null && shortUrls.length > 0) {
            int length = shortUrls.length;
            fullUrls = new String[length];
            for (int i = 0; i < length; i++) {
                fullUrls[i] = ApiUrls.getImageUrl(shortUrls[i]);
            }
        }
        return fullUrls;
    }

    /**
     * 功能说明：下拉刷新
     */
    @Override
    public void onRefresh() {
        // Going back to page 1 also resets the counter that onLoadMore advances, so the next
        // pull-up asks for page 2.
        isLoadingMore = false;
        currentPage = 1;
        loadPage(currentPage);
    }

    /**
     * 功能说明：上拉加载更多
     */
    @Override
    public void onLoadMore() {
        // Set before the request so the binders append this page rather than replace the list.
        isLoadingMore = true;
        // The page counter advances before the request and is rolled back on failure, e.g. a
        // failed page 2 makes the next pull-up ask for page 2 again.
        loadPage(++currentPage);
    }
}

/*
 * Shows one official account's details and lets the user follow or unfollow it, switch its message
 * notifications, open its chat or history, and forward it to contacts. onCreate shows a loading
 * state and requests the detail by the "id" intent extra. The response fills the views and sets
 * `account`, `following` and `notificationStatus`, which the click handlers then read. Follow,
 * unfollow and notification changes each send their own request and update that shared state and
 * the views only when the server reports success. Follow changes are also broadcast as a UI event.
 */
package com.neusoft.snap.activities.officialAccounts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.OfficialAccountsVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccountDetailActivity extends NmafFragmentActivity implements View.OnClickListener {
    /**
     * Read from the "id" intent extra at the start of loadDetail and sent as the account
     * identifier by every later request, so loadDetail must run before any of them.
     */
    private String accountId;
    private SnapTitleBar titleBar;
    private CircleImageView avatarView;
    private TextView introView;
    private TextView accountNameView;
    private TextView organizationView;
    private SnapColorButton cancelFollowButton;
    private SnapSwitchButton notificationSwitch;
    private LinearLayout rootLayout;
    private LinearLayout receiveMsgLayout;
    private SnapColorButton officialButton;
    private DisplayImageOptions displayOptions;
    /**
     * Stays null until a detail response with code "0" arrives, so the click handlers check it
     * before use. It is assigned before its fields are parsed, so a parse failure can leave it
     * partly filled.
     */
    private OfficialAccountsVO account;
    /**
     * Decides what the official button does: true opens the chat, false sends a follow request.
     * Set from the detail response and changed by follow and unfollow.
     */
    private boolean following;
    private View forwardView;
    private View historyView;

    /**
     * All four endpoints are built from the IM base URL once, when the class or instance is
     * initialised, and are called through ApiClient.getWithTenant.
     */
    public static final String DETAIL_URL = ApiUrls.getImUrl() + "publicaccount/detail";
    private final String UNFOLLOW_URL = ApiUrls.getImUrl() + "publicaccount/unfollow";
    public static final String FOLLOW_URL = ApiUrls.getImUrl() + "publicaccount/follow";
    public static final String NOTIFICATION_UPDATE_URL = ApiUrls.getImUrl() + "publicaccount/notification/update";

    /**
     * Local copy of the server's notification flag, "1" for on and "0" for off. toggleNotification
     * flips it before its request and restores it if the request does not succeed; follow resets
     * it to "1".
     */
    private String notificationStatus = "1";
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_account_detail);
        initViews();
        // Loading is shown before the request starts and hidden from each response path and from
        // onFinish.
        showLoading();
        loadDetail();
        // Listeners are attached after the request has started, so a click can arrive before the
        // response; the handlers that read `account` guard against null.
        setClickListeners();
    }

    private void setClickListeners() {
        cancelFollowButton.setOnClickListener(this);
        officialButton.setOnClickListener(this);
        notificationSwitch.setOnClickListener(this);
        historyView.setOnClickListener(this);
        forwardView.setOnClickListener(this);
    }

    private void loadDetail() {
        accountId = getIntent().getStringExtra("id");
        // Without a network the request is skipped, so the root layout stays in its layout state
        // and `account` stays null.
        if(!NetworkUtils.isNetworkAvailable()){
            hideLoading();
            ToastUtils.showToast(this,R.string.network_error);
        }else {
            RequestParams requestParams = new RequestParams();
            requestParams.add("publicAccountId", accountId);
            ApiClient.getWithTenant(DETAIL_URL, requestParams, new JsonResponseHandler() {
                @Override
                public void onSuccess(int i, JSONObject jsonObject) {
                    // Records the raw response JSON as a breadcrumb before any parsing, so a later
                    // parse failure still has the payload in the log.
                    com.xsj.crasheye.Crasheye.leaveBreadcrumb(jsonObject.toString());
                    try {
                        //判断是否获取成功
                        if ("0".equals(JsonUtils.getString(jsonObject, "code"))) {
                            //获取成功，解析返回参数存储在data里面
                            JSONObject data = new JSONObject(jsonObject.getString("data"));
                            account = new OfficialAccountsVO();
                            account.setId(data.getString("id"));
                            account.setType(data.getString("type"));
                            account.setAvatar(data.getString("avatar"));
                            account.setIntroduction(data.getString("introduction"));
                            account.setName(data.getString("name"));
                            account.setOrganization(data.getString("organization"));
                            account.setFollowStatus(data.getString("followStatus"));
                            account.setNotificationStatus(data.getString("notificationStatus"));
                            rootLayout.setVisibility(View.VISIBLE);
                            titleBar.setTitle(account.getName());
                            introView.setText(account.getIntroduction());
                            accountNameView.setText(account.getName());
                            organizationView.setText(account.getOrganization());

                            // The avatar field becomes a large-avatar URL; a blank result skips
                            // loading and leaves the view's current image.
                            String avatar = ApiUrls.getUserLargeAvatarUrl(account.getAvatar());
                            if(StringUtils.isNotBlank(avatar)){
                                // The tag remembers which URL this view expects. Both callbacks
                                // compare it with the callback's URI and apply their result only
                                // when the two match.
                                avatarView.setTag(R.id.tag_msg,avatar);
                                imageLoader.loadImage(avatar,displayOptions,new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingFailed(String uri, View arg1, FailReason fail) {
                                        Object imageViewUri = avatarView.getTag(R.id.tag_msg);
                                        if(uri.equals(imageViewUri)){
                                            // The failure callback sets the default person icon
                                            // itself, because loadImage is called without a target
                                            // view.
                                            avatarView.setImageResource(R.drawable.icon_default_person_small);
                                        }
                                    }

                                    @Override
                                    public void onLoadingComplete(String uri, View arg1, Bitmap bitmap) {
                                        Object imageViewUri = avatarView.getTag(R.id.tag_msg);
                                        if(uri.equals(imageViewUri)){
                                            avatarView.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                            }

                            // Only type "1" accounts can be followed or unfollowed. Any other type
                            // is treated as followed: the button opens the chat, and the
                            // cancel-follow button keeps its layout visibility.
                            if (account.getType().equals("1")) {
                                    if (account.getFollowStatus().equals("1")) {//已关注
                                        following = true;
                                        officialButton.setText(R.string.enter_official);
                                        officialButton.setVisibility(View.VISIBLE);
                                        receiveMsgLayout.setVisibility(View.VISIBLE);
                                        cancelFollowButton.setVisibility(View.VISIBLE);
                                        notificationStatus = account.getNotificationStatus();
                                        // The switch opens only for exactly "1"; "0", null or any
                                        // other value leaves it closed.
                                        notificationSwitch.setSwitchOpen(TextUtils.equals(account.getNotificationStatus(), "1"));
                                    } else {
                                        following = false;
                                        officialButton.setText(R.string.follow_official);
                                        officialButton.setVisibility(View.VISIBLE);
                                        receiveMsgLayout.setVisibility(View.GONE);
                                        cancelFollowButton.setVisibility(View.GONE);
                                    }
                            } else {
                                    following = true;
                                    officialButton.setText(R.string.enter_official);
                                    officialButton.setVisibility(View.VISIBLE);
                                    receiveMsgLayout.setVisibility(View.VISIBLE);
                                    notificationStatus = account.getNotificationStatus();
                                    notificationSwitch.setSwitchOpen(TextUtils.equals(account.getNotificationStatus(), "1"));
                            }
                        } else {
                            //获取失败
                            showTipDialog(JsonUtils.getString(jsonObject, "msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after both the success and the parse-failure paths; onFinish hides
                    // loading again.
                    hideLoading();
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    ToastUtils.showToast(OfficialAccountDetailActivity.this, R.string.request_error);
                    hideLoading();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    hideLoading();
                }
            });
        }
    }


    private void initViews() {
        // Casts assume the layout uses these custom view types for these ids; a mismatch throws
        // ClassCastException here.
        avatarView = (CircleImageView)findViewById(R.id.ivAvatar);
        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfficialAccountDetailActivity.this.finish();
            }
        });

        cancelFollowButton = (SnapColorButton)findViewById(R.id.btCancelFollow);
        officialButton =(SnapColorButton) findViewById(R.id.btnOfficial);
        rootLayout = (LinearLayout)findViewById(R.id.rootView);
        receiveMsgLayout = (LinearLayout)findViewById(R.id.llReceiveMsg);
        accountNameView = (TextView)findViewById(R.id.tvAccountName);
        introView = (TextView)findViewById(R.id.tvIntro);
        organizationView = (TextView)findViewById(R.id.tvOrganizationName);
        notificationSwitch = (SnapSwitchButton)findViewById(R.id.switchBtn);

        // No stub image while loading, and the default person icon for an empty URI or a failed
        // load. Results are cached in memory and on disk, downscaled by powers of two, and decoded
        // as RGB_565, which takes 2 bytes per pixel instead of ARGB_8888's 4.
        displayOptions = new DisplayImageOptions.Builder().showStubImage(0).showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small).cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        //抄送按钮
        forwardView=findViewById(R.id.account_detail_forward);
        //聊天历史按钮
        historyView=findViewById(R.id.account_detail_history);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids without a case are ignored.
        switch (v.getId()){
            case R.id.btCancelFollow:
                showCancelFollowDialog();
                break;
            case R.id.switchBtn:
                toggleNotification();
                break;
            case R.id.btnOfficial:
                // When following, the chat opens if details have loaded, and the activity finishes
                // either way. When not following, the button sends a follow request instead.
                if(following){
                    if (account != null) {//已关注进入公众号聊天
                        // The session id depends only on type: "1" gives "public_account_1", and
                        // anything else, including null, gives "public_account_0".
                        String sessionId =  TextUtils.equals(account.getType(),"1") ?
                                "public_account_1" : "public_account_0";
                        ContactHelper.openOfficialAccountChat(getActivity(),account.getId() , account.getName(),
                                sessionId, account.getAvatar(),false);
                    }
                    OfficialAccountDetailActivity.this.finish();
                } else {
                    follow();
                }
                break;
            case R.id.account_detail_forward:         //抄送按钮点击
                forwardToChat();
                break;
            case R.id.account_detail_history:          //聊天历史记录
                // Opens the same chat as the official button, but passes true as the last argument
                // where that button passes false, and keeps this activity open.
                if (account != null) {//进入公众号聊天
                    String sessionId =  TextUtils.equals(account.getType(),"1") ?
                            "public_account_1" : "public_account_0";
                    ContactHelper.openOfficialAccountChat(getActivity(), account.getId(), account.getName(), sessionId,
                            account.getAvatar(), true);
                }
                break;
        }
    }

    //点击抄送按钮
    private void forwardToChat(){
        // Does nothing before details have loaded.
        if(account!=null){
            ReceivedMessageBodyBean body=new ReceivedMessageBodyBean();
            ReceivedMessageBaseBean message=new ReceivedMessageBaseBean();
            ReceivedMessageFileBean fmfb=new ReceivedMessageFileBean();

            // The account is packed into a file-message bean. The id comes from the intent extra
            // rather than from the response, the uId slot carries the avatar value, and
            // "public_account" marks the source. The bean is then forwarded with null for both
            // middle arguments.
            fmfb.setId(accountId);
            fmfb.setuId(account.getAvatar());
            fmfb.setName(account.getName());
            fmfb.setFrom("public_account");
            message.setFmfb(fmfb);
            body.setMessage(message);

            ContactHelper.forwardMessageToContacts(getActivity(), null, null, body);
        }

    }

    private void toggleNotification(){
        if(!NetworkUtils.isNetworkAvailable()){
            ToastUtils.showToast(this,R.string.network_error);
        }else {
            RequestParams requestParams = new RequestParams();
            requestParams.add("publicAccountId", accountId);
            // Captured before the flip so each response path can roll back. Example: "1" is
            // flipped to "0" and sent; code "0" closes the switch, while any other code or a
            // failed request restores "1".
            final String previousStatus = notificationStatus;
            // A value other than "0" or "1" is sent unchanged, because neither branch matches.
            if (notificationStatus.equals("0")) {
                notificationStatus = "1";
            } else if (notificationStatus.equals("1")) {
                notificationStatus = "0";
            }
            requestParams.add("status", notificationStatus);
            ApiClient.getWithTenant(NOTIFICATION_UPDATE_URL, requestParams, new JsonResponseHandler() {
                @Override
                public void onSuccess(int i, JSONObject jsonObject) {
                    com.xsj.crasheye.Crasheye.leaveBreadcrumb(jsonObject.toString());
                    try {
                        //判断是否获取成功
                        if ("0".equals(JsonUtils.getString(jsonObject, "code"))) {
                            // The switch is updated only when "code" is "0". On any other result,
                            // notificationStatus goes back to its previous value.
                            notificationSwitch.setSwitchOpen(TextUtils.equals(notificationStatus, "1"));
                        } else {
                            // Only the field is restored; the switch is not redrawn on this path.
                            notificationStatus = previousStatus;
                        }
                    } catch (Exception e) {
                        // Catches any Exception, not only JSONException, so a failure here leaves
                        // notificationStatus at its flipped value without a rollback.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    // A transport failure also restores the previous value and shows a generic
                    // request error.
                    notificationStatus = previousStatus;
                    ToastUtils.showToast(OfficialAccountDetailActivity.this, R.string.request_error);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    private void follow(){
        if(!NetworkUtils.isNetworkAvailable()){
            // Without a network, loading is hidden and an error toast is shown; no request is
            // sent.
            hideLoading();
            ToastUtils.showToast(this,R.string.network_error);
        }else {
            RequestParams requestParams = new RequestParams();
            // Identifies the target by the intent-extra id and marks it as a public account from
            // an Android device; unfollow sends the same three parameters.
            requestParams.add("followedId", accountId);
            requestParams.add("followedType", "public_account");
            requestParams.add("deviceType", "android");
            ApiClient.getWithTenant(FOLLOW_URL, requestParams, new JsonResponseHandler() {
                @Override
                public void onSuccess(int i, JSONObject jsonObject) {
                    hideLoading();
                    com.xsj.crasheye.Crasheye.leaveBreadcrumb(jsonObject.toString());
                    try {
                        //判断是否获取成功
                        if ("0".equals(JsonUtils.getString(jsonObject, "code"))) {
                            //获取成功，解析返回参数存储在data里面
                            JSONObject data = new JSONObject(jsonObject.getString("data"));
                            // Only status "1" updates the screen. Any other status, a non-"0"
                            // code, or a parse error leaves the view unchanged with no message.
                            if(data.getString("status").equals("1")){//已关注
                                following = true;
                                officialButton.setText(R.string.enter_official);
                                receiveMsgLayout.setVisibility(View.VISIBLE);
                                cancelFollowButton.setVisibility(View.VISIBLE);
                                // A new follow always starts with notifications on, so both the
                                // field and the switch are set to on together.
                                notificationStatus = "1";
                                notificationSwitch.setSwitchOpen(true);
                                ToastUtils.showToast(OfficialAccountDetailActivity.this, R.string.follow_success);
                                // Passes the server's status string ("1" here) rather than a
                                // constant.
                                broadcastFollowStatus(data.getString("status"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    ToastUtils.showToast(OfficialAccountDetailActivity.this, R.string.request_error);
                    hideLoading();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    hideLoading();
                }
            });
        }
    }

    /**
     * Posts an OfficialAccountsFollowStatusMsg event carrying the account id and the status string
     * through the shared UIEventManager, so listeners elsewhere can update their own copy of this
     * account's follow state.
     */
    private void broadcastFollowStatus(String followStatus){
        //广播关注状态
        UIEvent uiEvent = new UIEvent();
        uiEvent.setType(UIEventType.OfficialAccountsFollowStatusMsg);
        uiEvent.putData("id",accountId);
        uiEvent.putData("OFFICIAL_ACCOUNT_FOLLOW_STATUS",followStatus);
        UIEventManager.getInstance().broadcast(uiEvent);
    }

    /**
     * Runs only from the confirm button of the cancel-follow dialog.
     */
    private void unfollow(){
        if(!NetworkUtils.isNetworkAvailable()){
            ToastUtils.showToast(this,R.string.network_error);
        }else {
            RequestParams requestParams = new RequestParams();
            requestParams.add("followedId", accountId);
            requestParams.add("followedType", "public_account");
            requestParams.add("deviceType", "android");
            ApiClient.getWithTenant(UNFOLLOW_URL, requestParams, new JsonResponseHandler() {
                @Override
                public void onSuccess(int i, JSONObject jsonObject) {
                    com.xsj.crasheye.Crasheye.leaveBreadcrumb(jsonObject.toString());
                    try {
                        //判断是否获取成功
                        if ("0".equals(JsonUtils.getString(jsonObject, "code"))) {
                            //获取成功，解析返回参数存储在data里面
                            JSONObject data = new JSONObject(jsonObject.getString("data"));
                            // Only status "0" switches the screen back to the not-following state.
                            // notificationStatus is left unchanged, and a later follow resets it
                            // to "1".
                            if(data.getString("status").equals("0")){//已取消关注
                                ToastUtils.showToast(OfficialAccountDetailActivity.this, R.string.unfollow_success);
                                following = false;
                                officialButton.setText(R.string.follow_official);
                                receiveMsgLayout.setVisibility(View.GONE);
                                cancelFollowButton.setVisibility(View.GONE);
                                broadcastFollowStatus(data.getString("status"));
                            }
                        } else {
                            //获取失败
                            ToastUtils.showToast(OfficialAccountDetailActivity.this, JsonUtils.getString(jsonObject, "msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    ToastUtils.showToast(OfficialAccountDetailActivity.this, R.string.request_error);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    /**
     * Entry point for callers: puts the account id under the "id" key that loadDetail reads back.
     */
    public static void start(Context context, String accountId) {
        Intent intent = new Intent(context, OfficialAccountDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", accountId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Unfollowing needs explicit confirmation; the cancel button only closes the dialog.
     */
    private void showCancelFollowDialog(){
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessage(getString(R.string.cancel_follow_tip));
        dialog.setConfirmText(getString(R.string.cancel_follow));
        dialog.setCancelText(getString(R.string.cancel_button));
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request starts from the dialog's confirm callback, so the dialog is shown
                // before any network call is made.
                OfficialAccountDetailActivity.this.unfollow();
            }
        });
        dialog.show();
    }
}

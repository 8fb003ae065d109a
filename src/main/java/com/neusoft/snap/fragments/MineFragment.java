/*
 * Builds the personal "mine" page: onCreateView inflates the layout, initViews stores each widget
 * in a field, bindClickListeners routes the menu rows to this fragment's single onClick, and
 * populateProfile fills in the name, avatar, certification label, version text and row visibility
 * from the current user held by UserConfigManager. onClick picks an action by view id, such as
 * starting an activity, showing a dialog or opening the QR scanner once camera permission is
 * granted. onActivityResult handles results by code, and the scanner and the generic result screen
 * can start each other again. The size of the external and internal cache directories is computed
 * on a worker thread at the first resume after each view creation, and the directories are deleted
 * after the user confirms. Methods annotated with UIEventHandler refresh the name and avatar, the
 * feed red dot and the certification label when matching UI events arrive.
 */
package com.neusoft.snap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.utils.DialogUtils;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.FileUtils;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.account.CollectionActivity;
import com.neusoft.snap.activities.account.UserInfoActivity;
import com.neusoft.snap.activities.account.WeChatQRActivity;
import com.neusoft.snap.activities.feed.FeedListActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskActivity;
import com.neusoft.snap.activities.qrcode.QrcodeCaptureActivity;
import com.neusoft.snap.activities.qrcode.QrcodeLoginResultActivity;
import com.neusoft.snap.activities.qrcode.QrcodeResultActivity;
import com.neusoft.snap.activities.webView.CommunityActivity;
import com.neusoft.snap.activities.webView.FeedbackActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.certify.WenLianCertifyActivity;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.QrCardUtils;
import com.neusoft.snap.utils.Analytics;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.permission.lib.core.AppPermission;
import com.permission.lib.core.PermissionUtil;
import com.permission.lib.core.PermissionUtil.PermissionListener;

import java.io.File;

/**
 * Registers itself as the click listener for every row, so adding a row means adding both a
 * setOnClickListener call in bindClickListeners and an id branch in onClick.
 */
public class MineFragment extends BaseFragment implements OnClickListener {

    private View backView;// 返回
    private RelativeLayout accountManageLayout; // 账户管理
    private CircleImageView avatarImage; // 头像
    private TextView userNameText; // 用户名
    private View readHistoryLayout; // 阅读历史
    private View personalHomeLayout; // 个人中心
    private View certifyLayout; // 文联认证
    private TextView certifyStateText; // 文联认证状态
    private View scanLayout; // 扫一扫
    private View fileLayout; // 企业网盘
    private RelativeLayout feedAppsLayout; // 文联圈
    private TextView friendCircleNameText; // 文联圈名称
    private View collectionLayout; // 收藏
    private View clearCacheLayout; // 清除缓存
    private TextView cacheSizeText; // 缓存大小
    private View asSnapLayout;
    private TextView snapVersionText; // 版本号
    private View shareLayout; // 分享给好友
    private View feedbackLayout; // 意见反馈
    private View settingLayout; // 系统设置
    private TextView redBlogText;
    /**
     * Built in populateProfile and reused by onActivityResult and eventOnUpdateUserInfo, so avatar
     * reloads in those methods rely on populateProfile having run first.
     */
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Created again with each new view in initViews; onClick checks isAdded before showing it.
     */
    private com.neusoft.snap.views.ShareDialogFragment shareDialog;// 分享给好友对话框

    private View bottomWebView;
    private View bottomWeiboView;
    private View bottomWechatView;
    /**
     * Reset to true by populateProfile on every view creation and cleared by onResume, so the
     * cache size is computed once per created view.
     */
    private boolean firstResume = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews must run before the other two calls because both dereference the widget fields
        // it assigns; reordering would throw NullPointerException.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        initViews(view);
        bindClickListeners();
        populateProfile(view);
        return view;
    }

    private void populateProfile(View view) {
        // RGB_565 decodes at 2 bytes per pixel instead of 4 for ARGB_8888, and power-of-two
        // sampling lets the decoder shrink large avatars; an empty URI shows the default person
        // icon, a failed load shows the transparent drawable.
        imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.tranparent).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) // 图片缩放类型，如果图片大小大于imageview大小，可以图片的解码类型来控制，
                // 让解码的bitmap小一些，免得给其限制大小
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // When no user is stored, the name, avatar and certification label keep their layout
        // defaults.
        PersonalInfoVO userInfo = UserConfigManager.getInstance().getCurrentUser();
        if (userInfo != null) {
            userNameText.setText(userInfo.getUserName());
            String imgUrl = ApiUrls.getAvatarUrl(userInfo.getUserId());
            imageLoader.displayImage(imgUrl, avatarImage, imageOptions);

            // The label stays hidden here while its text is still set from the state code: "0" and
            // "3" both give the pending text, "1" the certified text, "2" the under-review text,
            // and any other value leaves the layout text unchanged.
            certifyStateText.setVisibility(View.GONE);
            if (StringUtils.isEqual(userInfo.getAuthentication(), "0")) {
                certifyStateText.setText("待认证");
            } else if (StringUtils.isEqual(userInfo.getAuthentication(), "1")) {
                certifyStateText.setText("已认证");
            } else if (StringUtils.isEqual(userInfo.getAuthentication(), "2")) {
                certifyStateText.setText("待审核");
            } else if (StringUtils.isEqual(userInfo.getAuthentication(), "3")) {
                certifyStateText.setText("待认证");
            }
        }

        //文联圈 菜单项
        feedAppsLayout.setVisibility(View.VISIBLE);
        friendCircleNameText.setText(UserConfigManager.getInstance().getFriendCircleName(getActivity()));
        friendCircleNameText.setText("文联圈");
        view.findViewById(R.id.feed_view1).setVisibility(View.VISIBLE);

        // Shows or hides this row from a flag read from UserConfigManager.
        if (UserConfigManager.getInstance().isAsSnapEnabled()) {
            asSnapLayout.setVisibility(View.VISIBLE);
        } else {
            asSnapLayout.setVisibility(View.GONE);
        }
        // Left blank until the worker thread started in onResume posts the computed size.
        cacheSizeText.setText("");
        // Lets the next onResume compute the size again for this freshly created view.
        firstResume = true;
        snapVersionText.setText(ClickUtils.getVersionName(getActivity()));
    }



    private void bindClickListeners() {
        backView.setOnClickListener(this);
        personalHomeLayout.setOnClickListener(this);
        accountManageLayout.setOnClickListener(this);
        certifyLayout.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        fileLayout.setOnClickListener(this);
        feedAppsLayout.setOnClickListener(this);
        collectionLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        asSnapLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        readHistoryLayout.setOnClickListener(this);
        bottomWebView.setOnClickListener(this);
        bottomWeiboView.setOnClickListener(this);
        bottomWechatView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after the view is created starts the background size calculation. Later resumes keep
        // whatever the label shows, including "0B" after clearing.
        if (firstResume) {
            // Walking the cache directories can be slow, so it runs off the main thread and only
            // the setText is posted back.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final String cacheSize = calculateCacheSize();
                    // Read after the size is known: if the fragment has been detached in the
                    // meantime getActivity returns null and the result is dropped instead of
                    // touching the UI.
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Posted through runOnUiThread because a TextView may only be
                                // changed on the main thread.
                                cacheSizeText.setText(cacheSize);
                            }
                        });
                    }
                }
            }).start();
        }
        // Cleared on every resume, so returning from other screens never recomputes the size.
        firstResume = false;
    }

    private void initViews(View view) {

        ((SnapTitleBar) view.findViewById(R.id.more_title_bar)).setLeftLayoutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        backView = view.findViewById(R.id.mine_fragment_back);
        accountManageLayout = (RelativeLayout) view.findViewById(R.id.acount_manage);
        avatarImage = (CircleImageView) view.findViewById(R.id.acount_img);
        userNameText = (TextView) view.findViewById(R.id.tv_account);
        personalHomeLayout = view.findViewById(R.id.more_personal_home_layout);
        certifyLayout = view.findViewById(R.id.more_certify_layout);
        certifyStateText = (TextView) view.findViewById(R.id.more_certify_state);

        scanLayout = view.findViewById(R.id.more_scan_layout);
        fileLayout = view.findViewById(R.id.more_file_layout);
        feedAppsLayout = (RelativeLayout) view.findViewById(R.id.feed_apps);
        readHistoryLayout = view.findViewById(R.id.read_history_layout);
        friendCircleNameText = (TextView) view.findViewById(R.id.friendCircleName);
        collectionLayout = view.findViewById(R.id.more_collection_layout);
        clearCacheLayout = view.findViewById(R.id.clear_cache);
        cacheSizeText = (TextView) view.findViewById(R.id.cache_size);
        asSnapLayout = view.findViewById(R.id.as_snap);
        snapVersionText = (TextView) view.findViewById(R.id.tv_snap_version);
        shareLayout = view.findViewById(R.id.more_share);
        feedbackLayout = view.findViewById(R.id.more_feed_back);
        settingLayout = view.findViewById(R.id.setting);
        shareDialog = new com.neusoft.snap.views.ShareDialogFragment();
        // Set once here for the dialog reused by every share tap while this view lives.
        shareDialog.setForwardMode(true);
        redBlogText = (TextView) view.findViewById(R.id.redBlogTextView);

        bottomWebView = view.findViewById(R.id.mine_bottom_web);
        bottomWeiboView = view.findViewById(R.id.mine_bottom_weibo);
        bottomWechatView = view.findViewById(R.id.mine_bottom_wechat);

    }

    @Override
    public void onClick(View v) {
        // Each branch matches one id registered in bindClickListeners; ids not listed fall through
        // and do nothing.
        int id = v.getId();
        if (id == R.id.mine_fragment_back) {
            getActivity().finish();
        } else if (id == R.id.clear_cache) {
            // The size is computed synchronously here, once for the comparison and once for the
            // dialog text; only a formatted result of exactly "0B" gives the toast instead of the
            // dialog.
            if ("0B".equals(calculateCacheSize())) {
                Toast.makeText(getActivity(), R.string.cache_null, Toast.LENGTH_SHORT).show();
            } else {
                showClearCacheDialog(calculateCacheSize());
            }

        } else if (id == R.id.more_personal_home_layout) { // 个人中心（社区）
            // Only the community page checks connectivity before launching; when it is unavailable
            // a toast is shown and nothing starts.
            if (!NetworkUtils.isNetworkAvailable()) {
                ToastUtils.showToast(context, getString(R.string.network_error));
            } else {
                Intent intent = new Intent(getActivity(), CommunityActivity.class);
                intent.putExtra("isKnowledgeHome", true);
                // The community page receives the id from getUserId4 together with the
                // knowledge-home flag.
                intent.putExtra("id", UserConfigManager.getInstance().getUserId4());
                startActivity(intent);
            }
        } else if (id == R.id.more_certify_layout) { // 文联认证
            startActivity(new Intent(getActivity(), WenLianCertifyActivity.class));
        } else if (id == R.id.setting) { // 设置
            ContactHelper.openFragmentPage(getActivity(), SettingFragment.class, null);
        } else if (id == R.id.feed_apps) {// 跳转到feed流应用中心
            Intent microBlogListIntent = new Intent();
            microBlogListIntent.setClass(getActivity(), FeedListActivity.class);
            // Hides the local red dot and broadcasts DisMissMicroBlog so other handlers can clear
            // their indicators before the feed list opens.
            redBlogText.setVisibility(View.INVISIBLE);
            UIEvent uiEvent = new UIEvent();
            uiEvent.setType(UIEventType.DisMissMicroBlog);
            UIEventManager.getInstance().broadcast(uiEvent);
            startActivity(microBlogListIntent);
        } else if (id == R.id.more_collection_layout) {// 我的收藏
            startActivity(new Intent(getActivity(), CollectionActivity.class));

        } else if (id == R.id.acount_manage) {// 账户管理
            // Started with request code 0, but onActivityResult does not check the request code
            // for this screen; it reacts to result code -8.
            startActivityForResult(new Intent().setClass(getActivity(), UserInfoActivity.class), 0);
        } else if (id == R.id.as_snap) {
            Intent intent = new Intent();
            intent.setClass(context, H5AppActivity.class);
            intent.putExtra("H5_URL", ApiUrls.getAsSnapUrl());
            startActivity(intent);
        } else if (id == R.id.more_share) { // 分享给好友
            // Showing a dialog fragment that is already added would throw, so a repeated tap while
            // the dialog is open is ignored.
            if (!shareDialog.isAdded()) {
                shareDialog.show(getActivity().getSupportFragmentManager(), "share_dialog");
            }
        } else if (id == R.id.more_feed_back) {// 意见反馈
            startActivity(new Intent(getActivity(), FeedbackActivity.class));
            Analytics.recordEvent("FEEDBACK");
        } else if (id == R.id.more_scan_layout) {// 扫一扫
            // The scanner starts only after the camera permission is granted, with request code
            // 10; on denial a tip explaining the camera need is shown instead.
            PermissionUtil.getInstancePermission(getActivity())
                    .permission(AppPermission.CAMERA)
                    .request(new PermissionListener() {
                        @Override
                        public void onGranted(int requestCode) {
                            Intent targetIntent = new Intent(context, QrcodeCaptureActivity.class);
                            startActivityForResult(targetIntent, 10);
                        }

                        @Override
                        public void onDenied(int requestcode) {
                            DialogUtils.showPermissionTip(context, getString(R.string.permission_camera_des), false);
                        }
                    });
        } else if (id == R.id.more_file_layout) {// 企业网盘
            Intent intent = new Intent();
            // Opens the online disk at path id "0", titled with the app's disk name string.
            intent.putExtra(OnlineDiskUtils.currentPathId, "0");
            intent.putExtra(OnlineDiskUtils.currentPathName, getString(R.string.appname_pan));
            intent.setClass(getActivity(), OnlineDiskActivity.class);
            startActivity(intent);
        } else if (id == R.id.read_history_layout) {// 阅读历史统计
            Intent intent = new Intent();
            intent.putExtra("H5_URL", ApiUrls.getReadHistoryUrl());
            intent.putExtra("H5_TITLE", getActivity().getResources().getString(R.string.read_history));
            intent.putExtra("H5_TITLE_FIX_FLAG", true);
            // ContactHelper.openH5App receives the URL, the title and the fixed-title flag as
            // intent extras rather than a class to start.
            ContactHelper.openH5App(getActivity(), intent);
        } else if (id == R.id.mine_bottom_web) {// 进入官网地址
            Intent intent = new Intent(context, H5AppActivity.class);
            intent.putExtra("H5_URL", "http://www.artfederation.example");
            startActivity(intent);
        } else if (id == R.id.mine_bottom_weibo) {// 进入官微地址
            Intent intent = new Intent(context, H5AppActivity.class);
            intent.putExtra("H5_URL", "https://weibo.com/u/1234567890");
            startActivity(intent);
        } else if (id == R.id.mine_bottom_wechat) {
            startActivity(new Intent(context, WeChatQRActivity.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Tested before the request code, so any request whose result code is -8 takes this branch
        // when the avatars list is non-null; get(0) then also needs that list to be non-empty.
        if (resultCode == -8 && UserConfigManager.getInstance().getCurrentUser().getAvatars() != null) {// 返回并更新头像成功
            String imgUrl = UserConfigManager.getInstance().getCurrentUser().getAvatars().get(0);
            imageLoader.displayImage(imgUrl, avatarImage, imageOptions);

        } else if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                // For RESULT_OK the returned intent is used without a null check, so the scanner
                // must return one carrying a "result" extra.
                String result = intent.getStringExtra("result");
                FragmentActivity activity = getActivity();
                // Prefixes are tested in order: web-login codes, then http or https links ignoring
                // case, then personal or group card codes, and anything else goes to the generic
                // result screen.
                if (StringUtils.startsWithSafe(result, "WEBIM")) {
                    // 手机登陆WEB端
                    Intent targetIntent = new Intent(activity, QrcodeLoginResultActivity.class);
                    targetIntent.putExtra("qrCodeStr", result);
                    startActivity(targetIntent);
                } else if (StringUtils.startsWithSafe(result, "WEBIM,http")) {
                    // 手机登陆WEB端
                    Intent targetIntent = new Intent(activity, QrcodeLoginResultActivity.class);
                    targetIntent.putExtra("qrCodeStr", result);
                    startActivity(targetIntent);
                } else if (StringUtils.startsWithIgnoreCase(result, "http://") || StringUtils.startsWithIgnoreCase(result, "https://")) {
                    // Plain links are handed to ContactHelper.openUrl with the host activity.
                    ContactHelper.openUrl(activity, result);
                } else if (StringUtils.startsWithSafe(result, "QRCard") || StringUtils.startsWithSafe(result, "GroupQRCard")) {
                    QrCardUtils.handleQrCard(context, result);
                } else {
                    Intent targetIntent = new Intent(activity, QrcodeResultActivity.class);
                    targetIntent.putExtra("qrCodeStr", result);
                    // Started with request code 11 so that its answer returns to the branch below.
                    startActivityForResult(targetIntent, 11);
                }
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    // A cmd extra of 1 asks to scan again: for example, the result screen returns
                    // RESULT_OK with cmd=1, the scanner reopens with code 10, and its next result
                    // goes back through the prefix routing above.
                    if (intent.getIntExtra("cmd", -1) == 1) {
                        startActivityForResult(new Intent(getActivity(), QrcodeCaptureActivity.class), 10);
                    }
                }
            }
        }
    }

    /**
     * Returns the external and then the internal cache directory of the host activity, or an empty
     * array when the fragment is detached or a lookup throws.
     */
    private File[] getCacheDirs() {
        if (getActivity() != null) {
            try {
                // Android documents that getExternalCacheDir can return null when shared storage
                // is unavailable, so callers may receive a null element.
                return new File[]{getActivity().getExternalCacheDir()
                        , getActivity().getCacheDir()
                };
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return new File[]{};
    }

    /**
     * 计算缓存大小
     */
    private String calculateCacheSize() {
        // Totals every directory returned by getCacheDirs and formats the byte count as display
        // text, which onClick compares with "0B".
        long sizeByte = FileUtils.getTotalSize(getCacheDirs());
        return StringUtils.formatFileSize(sizeByte);
    }

    private void clearCacheFiles() {
        // Deletion runs on its own thread and nothing waits for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFiles(getCacheDirs());
            }
        }).start();
    }

    /**
     * 清除缓存
     *
     */
    public void showClearCacheDialog(final String cacheSize) {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        // The confirmation text comes from a resource string that takes the size as its format
        // argument and is parsed as HTML.
        dialog.setMessage(Html.fromHtml(getResources().getString(R.string.confirm_clear_cache, cacheSize)));
        dialog.setTitle(R.string.clear_cache_2);
        dialog.setConfirmText(getResources().getString(R.string.clear_cache_2));
        dialog.setOnConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog first, then starts deletion in the background.
                dialog.dismiss();
                clearCacheFiles();
                // Set right away, before deletion ends; because firstResume is already false,
                // later resumes keep showing this value.
                cacheSizeText.setText("0B");
            }
        });
        dialog.show();
    }

    /**
     * 个人中心修改推送<br/>
     * 收到推送，发起页面更新
     */
    @UIEventHandler(UIEventType.UpdateUserInfoMsg)
    public void eventOnUpdateUserInfo(UIEvent event) {
        // Both fields are null until onCreateView has run, so an early event updates nothing; a
        // current user is assumed to exist once the view does.
        if (userNameText != null) {
            userNameText.setText(UserConfigManager.getInstance().getCurrentUser().getUserName());
        }
        if (avatarImage != null) {
            // Reloads from the URL built from getUserId4, not from the avatars list that
            // onActivityResult reads.
            String imgUrl = ApiUrls.getAvatarUrl(UserConfigManager.getInstance().getUserId4());
            imageLoader.displayImage(imgUrl, avatarImage, imageOptions);
        }
    }

    @UIEventHandler(UIEventType.RefreshMicroBlog)
    public void showSettingRedPoint(UIEvent uiEvent) {
        // Shown on each RefreshMicroBlog event and hidden again only by a tap on the feed row.
        redBlogText.setVisibility(View.VISIBLE);
    }

    @UIEventHandler(UIEventType.WenLianAuthStateMsg)
    public void updateWenLianAuthState(final UIEvent event) {
        // The event may be delivered off the main thread, so the update is posted to the UI
        // thread; it is dropped when no activity is attached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (certifyStateText != null) {
                        // Maps the state code in the event the same way populateProfile does, and
                        // the label is hidden again before its text is set.
                        String state = event.getString("WEN_LIAN_AUTHEN_STATE");
                        certifyStateText.setVisibility(View.GONE);
                        if (StringUtils.isEqual(state, "0")) {
                            certifyStateText.setText("待认证");
                        } else if (StringUtils.isEqual(state, "1")) {
                            certifyStateText.setText("已认证");
                        } else if (StringUtils.isEqual(state, "2")) {
                            certifyStateText.setText("待审核");
                        } else if (StringUtils.isEqual(state, "3")) {
                            certifyStateText.setText("待认证");
                        }
                    }
                }
            });
        }
    }
}

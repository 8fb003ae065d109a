/*
 * Builds and publishes a feed post made of text (at most 140 characters), an optional image, an
 * optional place and an optional post type. The type is either a question or one of five commend
 * icons. The send path runs send, then uploadImage, then publishFeed. uploadImage first posts the
 * picked image file to image/upload when there is one. publishFeed then posts the text to a path
 * chosen by publishType. On success it returns a locally built FeedListVO with result code -10.
 * The place path runs inputPosition, then showPositionDialog and startLocating. LocationReceiver
 * and the reverse geocoder fill positionList, and a tapped row sets hasPosition and the
 * coordinates. publishType, imageFile, hasPosition, scopeId/groupId and the @-mention fields are
 * shared by the click handlers, the text watcher, onActivityResult and the publish callbacks.
 */
package com.neusoft.snap.activities.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.adapter.PositionAdapter;
import com.neusoft.snap.activities.contact.ContactsActivity;
import com.neusoft.snap.nanjingwenlian.commontab.TempImageConfig.PathCallback;
import com.neusoft.snap.utils.JsonParams;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.Analytics;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.utils.JsonBeanParser;
import com.neusoft.snap.utils.mention.MentionInputHelper;
import com.neusoft.snap.views.ImageSourceDialogFragment;
import com.neusoft.snap.vo.FeedListVO;
import com.neusoft.snap.vo.ImageVO;
import com.neusoft.snap.vo.PositionVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.permission.runtime.request.PermissionGroups;
import com.permission.runtime.request.PermissionRequester;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives reverse-geocode results from geoCoder through OnGetGeoCoderResultListener. Receives the
 * chosen image path from ImageSourceDialogFragment through PathCallback's onPathResult.
 */
public class ReleaseTrendsActivity extends NmafFragmentActivity implements OnGetGeoCoderResultListener,
        PathCallback {

    private EditText contentEditText;
    private TextView sizeTextView;
    private ImageView imageView;
    private LinearLayout panel;
    private RelativeLayout progressBar, positionProgressBar;
    private LinearLayout changePanel;
    private LinearLayout sayGoodPanel;
    private TextView positionTextView;
    private LinearLayout positionLayout;
    private TextView positionSummaryText;
    private Button publicButton;
    private SnapTitleBar titleBar;
    private ImageSourceDialogFragment changePhotoDialog;
    private ImageLoader imageLoader;
    /**
     * Set by changeImage and read when hidePhotoPanelAnim ends, to decide between opening the
     * image source dialog and showing the keyboard again. exit and onBackPressed clear it.
     */
    private boolean changingPhoto;
    private Dialog positionDialog;
    private ListView positionListView;
    private PositionAdapter positionAdapter;
    private Animation panelShowAnim, hidePanelAnim, hidePhotoPanelAnim;
    private LocationClient locationClient;
    private int imageMaxHeight, imageMaxWidth;
    /**
     * Stays empty for the "open" scope; otherwise it is taken from the scope picker's result and
     * copied into the returned FeedListVO.
     */
    private String scopeType = "";
    private GeoCoder geoCoder = null;

    private ImageView flagImage;
    /**
     * Holds 0 for ordinary, 1 for question and 2 to 6 for the commend icons. It indexes
     * publishPaths directly and typeIconResIds after subtracting one.
     */
    private int publishType = 0;

    private String scopeName;

    private File imageFile = null;
    private final int ordinaryType = 0;
    private final int questionType = 1;
    private final int goodType = 2;
    private final int starType = 3;
    private final int cupType = 4;
    private final int moneyType = 5;
    private final int soundType = 6;
    private LatLng currentLatLng;
    private PoiSearch poiSearch = null;
    private final int positionRequestCode = 7;
    /**
     * Indexed by type minus one, so questionType 1 maps to inputask and soundType 6 maps to
     * popsound.
     */
    private int[] typeIconResIds = new int[] { R.drawable.inputask, R.drawable.popgood, R.drawable.popstar,
            R.drawable.popcup, R.drawable.popmoney, R.drawable.popsound };

    /**
     * Points at the last entry of publishPaths, the path shared by all commend types.
     */
    private final int commendPathIndex = 7;
    private String scopeId = null;

    /**
     * Entries 0 and 1 are request paths for ordinary and question posts. Entries 2 to 6 are sent
     * as the commendLogo value together with the path at index 7. For example, cupType 4 sends
     * commendLogo "p2" to microblog/commend/publish.
     */
    private final String[] publishPaths = new String[] { "microblog/ordinary/publish",
            "microblog/question/publish", "p1", "p3", "p2", "p5", "p4", "microblog/commend/publish" };

    private final int contactsRequestCode = 8;
    private LocationReceiver locationListener = new LocationReceiver();
    /**
     * Becomes true only when a row in the position dialog is tapped, and clearPosition resets it.
     * It decides whether place fields are sent and whether the draft counts as empty.
     */
    private boolean hasPosition = false;
    private List<PositionVO> positionList = new ArrayList<PositionVO>();
    /**
     * While true, startLocating creates a new GeoCoder and LocationClient. The first location fix
     * or geocode result clears it, so later opens of the position dialog only restart the existing
     * client.
     */
    private boolean needsLocationRefresh = true;

    /**
     * Set from the contacts picker. The text watcher blanks both fields once the text no longer
     * contains the name. A non-empty id after a successful publish triggers an IM notification to
     * that user.
     */
    private String atUserId;
    private String atUserName;
    /**
     * Comes from the launching intent. When present it takes priority over scopeId as the post
     * scope, and a successful publish sets result 1.
     */
    private String groupId = null;

    //上传图片 拿到数据 再发布
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before the animations are built, because the animation-end handlers
        // use contentEditText and changePhotoDialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release_trends_activity);
        initViews();
        initAnimations();
    }

    public void initViews() {
        // Group mode shows the group name label and the feedeye view. Without a group, the
        // set-public button is hidden instead.
        Intent groupInfo = getIntent();
        if (groupInfo.hasExtra("groupId")) {
            groupId = groupInfo.getStringExtra("groupId");
            TextView goupNameTextView = (TextView) this.findViewById(R.id.setpublictextview);
            goupNameTextView.setVisibility(View.VISIBLE);
            goupNameTextView.setText(groupInfo.getStringExtra("groupName"));
            ((TextView) findViewById(R.id.feedeye)).setVisibility(View.VISIBLE);
        }
        else {
            Button publicSetting = (Button) findViewById(R.id.setpublicbutton);
            publicSetting.setVisibility(View.GONE);
        }

        flagImage = (ImageView) this.findViewById(R.id.releasetrendsflag);// 标志图
        sayGoodPanel = (LinearLayout) this.findViewById(R.id.saygoodpopwin);// 选择标志
        contentEditText = (EditText) this.findViewById(R.id.releasetrendsedittext);// 输入框
        sizeTextView = (TextView) this.findViewById(R.id.releasetrendssize);// 字数显示
        // The watcher shows the remaining characters out of 140 in sizeTextView. Its constructor
        // fills in the count straight away.
        contentEditText.addTextChangedListener(new TextLimitWatcher(contentEditText, 140, sizeTextView));
        imageView = (ImageView) this.findViewById(R.id.releasetrendsimage);// 发布动态上显示的图
        panel = (LinearLayout) this.findViewById(R.id.releasetrendspanel);// 大图
        changePanel = (LinearLayout) this.findViewById(R.id.releasetrendspanelchange);// 更换图片
        progressBar = (RelativeLayout) this.findViewById(R.id.progress_bar);// 发布中

        positionLayout = (LinearLayout) this.findViewById(R.id.fasongposition);// 公开范围 列表布局
        // 公开范围
        positionSummaryText = (TextView) this.findViewById(R.id.fasongweizhi);// 公开与否
        publicButton = (Button) this.findViewById(R.id.setpublicbutton);// 设置公开范围
        titleBar = (SnapTitleBar) this.findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exit(v);
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send(v);
            }
        });
        // Cropping is off, and this activity is the callback, so a chosen picture arrives in
        // onPathResult.
        changePhotoDialog = new ImageSourceDialogFragment();
        changePhotoDialog.setCallback(this);
        changePhotoDialog.setCropEnabled(false);

        // An unmounted external storage only triggers a warning toast; setup goes on.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            ToastUtils.showToast(ReleaseTrendsActivity.this, getResources().getString(R.string.sdcardfail));
        }
        // getDimension returns pixels as a float, so the cast truncates. These bounds limit the
        // decoded preview size in onPathResult.
        imageMaxHeight = (int) getResources().getDimension(R.dimen.release_tends_image_height);
        imageMaxWidth = (int) getResources().getDimension(R.dimen.release_tends_image_width);
    }

    private void initAnimations() {
        panelShowAnim = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel);
        hidePanelAnim = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel_disapear);// 消失的动画
        // Used whenever a panel closes back to typing (clearImage, etClick, closePanel, exit);
        // when it ends, the keyboard is shown for the editor.
        hidePanelAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The flag value 2 is InputMethodManager.SHOW_FORCED.
                imm.showSoftInput(contentEditText, 2);
            }
        });
        hidePhotoPanelAnim = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel_disapear);// 消失的动画
        // changeImage sets changingPhoto and then plays this animation, so the image source dialog
        // only opens after the change panel has finished sliding away.
        hidePhotoPanelAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (changingPhoto) {
                    // The isAdded check stops the same dialog fragment from being added twice.
                    if (!changePhotoDialog.isAdded()) {
                        changePhotoDialog.show(getSupportFragmentManager(), "change_photo");
                    }
                    changingPhoto = false;
                }
                else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(contentEditText, 2);
                }
            }
        });
    }

    /**
     * Content that is blank after trimming is rejected even when an image is attached. Otherwise
     * the editor is locked and the progress shown while uploadImage runs. etClick unlocks it on
     * failure.
     */
    public void send(View v) {
        // 发布动态
        if ("".equals(contentEditText.getText().toString().trim())) {
            ToastUtils.showToast(ReleaseTrendsActivity.this,
                    getResources().getString(R.string.sendcontentconnotbenull));
        }
        else {
            contentEditText.setEnabled(false);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            uploadImage(imageFile);
        }
    }

    /**
     * Picks the path from publishType. For example, type 0 posts to microblog/ordinary/publish,
     * and type 3 posts to microblog/commend/publish with commendLogo "p3".
     */
    public void publishFeed(final ImageVO image) {
        JsonParams params = new JsonParams();
        String path = null;
        if (publishType <= 1) {// 提问 或者 普通
            path = publishPaths[publishType];
        }
        else {// 赞的各种类型
            path = publishPaths[commendPathIndex];
            params.putString("commendLogo", publishPaths[publishType]);
        }
        // The request URL becomes the mobile base URL with the chosen path appended.
        params.replaceBuffer(ApiUrls.getMobileUrl()).append(path);
        final String content = contentEditText.getText().toString();
        params.putString("content", content);

        // Scope precedence is groupId, then scopeId, then "open". With no group and no scope
        // picked, "open" is sent.
        String tempScopeId = groupId == null ? scopeId == null ? "open" : scopeId : groupId;
        params.putString("scopeId", tempScopeId);// 是open 新的是空
        // Image fields are added only when uploadImage has produced an ImageVO; a text-only post
        // passes null.
        if (image != null) {
            params.putString("imageId", image.getImageId());
            params.putInt("imageWidth", image.getImageWidth());
            params.putInt("imageHeight", image.getImageHeight());
            params.putInt("mthumbnailWidth", image.getMthumbnailWidth());
            params.putInt("mthumbnailHeight", image.getMthumbnailHeight());
        }
        // positionName, longitude and latitude are the values stored when a row was tapped in the
        // position dialog.
        if (hasPosition) {
            params.putString("positionDes", positionName);
            params.putString("longitude", String.valueOf(longitude));
            params.putString("latitude", String.valueOf(latitude));
        }

        params.post(new JsonResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // Only code 0 counts as success. Any other code re-enables editing through
                    // etClick and shows the failure toast.
                    if (response.getInt("code") == 0) {
                        ToastUtils.showToast(ReleaseTrendsActivity.this,
                                getResources().getString(R.string.sendsuccess));
                        hideKeyboard();
                        if (ReleaseTrendsActivity.this.groupId != null) {
                            ReleaseTrendsActivity.this.setResult(1);
                            finish();
                        }
                        // 新建一个FeedListVO把数据塞到FeedListFragment里去
                        FeedListVO feedListVO = new FeedListVO();
                        // The feedId and resourceId are read from the response's result object. If
                        // either is missing, getString throws a JSONException that the catch below
                        // handles.
                        feedListVO.setFeedId(response.getJSONObject("result").getString(
                                "feedId"));
                        feedListVO.setResourceId(response.getJSONObject("result").getString(
                                "resourceId"));

                        feedListVO.setContent(content);
                        feedListVO.setCreateTime(getString(R.string.ganggang));
                        feedListVO.setCommentAmount("0");
                        feedListVO.setSupportAmount("0");
                        String tempScopeId = groupId == null ? scopeId == null ? "open" : scopeId : groupId;
                        feedListVO.setScopeId(tempScopeId);
                        feedListVO.setScopeName(scopeName);
                        feedListVO.setScopeType(scopeType);

                        // The avatar URL is read from the "neusoft-photo" preferences under the
                        // key "small", and is null when it was never stored.
                        String url = getSharedPreferences("neusoft-photo", MODE_PRIVATE).getString(
                                "small", null);
                        feedListVO.setUserAvatarUrl(url);
                        feedListVO.setUserId(UserConfigManager.getInstance().getCurrentUser().getUserId());
                        feedListVO.setUserName(UserConfigManager.getInstance().getCurrentUser().getUserName());

                        // Commend types store their logo code, a question sets the question feed
                        // type, and an ordinary post sets an empty commend type.
                        if (publishType > 1) {// 说明不是普通类型
                            feedListVO.setCommendType(publishPaths[publishType]);
                        }
                        else if (publishType == 1) {
                            feedListVO.setFeedType("Microblog_Published_Question");
                        }
                        else {
                            feedListVO.setCommendType("");
                        }

                        // 如果添加了位置
                        if (hasPosition) {
                            feedListVO.setPositionDes(positionName);
                            feedListVO.setLongitude(String.valueOf(longitude));
                            feedListVO.setLatitude(String.valueOf(latitude));
                        }
                        if (image != null) {
                            feedListVO.setImageId(image.getImageId());
                            feedListVO.setMthumbnailUrl(image.getUrl());
                            feedListVO.setImageWidth(String.valueOf(image.getImageWidth()));
                            feedListVO.setImageHeight(String.valueOf(image.getImageHeight()));
                            feedListVO.setMthumbnailWidth(String.valueOf(image.getMthumbnailWidth()));
                            feedListVO.setMthumbnailHeight(String.valueOf(image.getMthumbnailHeight()));
                        }
                        Intent result = new Intent();
                        Bundle data = new Bundle();
                        data.putSerializable("feedListVO", feedListVO);
                        result.putExtras(data);
                        // The caller reads the new post from the "feedListVO" extra under result
                        // code -10.
                        setResult(-10, result);
                        recordSendStatistics();
                        // atUserId is non-empty only when a contact was picked and the name is
                        // still in the text. A fixed text message is then sent to that user and
                        // the IM list is told to refresh.
                        if (!TextUtils.isEmpty(atUserId)) {
                            ReceivedMessageBodyBean textMessage = ImMessageHelper.getInstance()
                                    .createTextMessage(atUserId, atUserName, "user",
                                            "我在文联圈中@了你");
                            ImMessageHelper.getInstance().sendMessage(textMessage);
                            // 刷新消息列表
                            UIEvent uievent = new UIEvent(UIEventType.RefreshImList);
                            UIEventManager.getInstance().broadcast(uievent);
                        }
                        finish();
                    }
                    else {// 发布失败
                        etClick(null);
                        Toast.makeText(ReleaseTrendsActivity.this,
                                getResources().getString(R.string.sendunsuccess), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                Log.e("发布失败", arg1);
                Toast.makeText(ReleaseTrendsActivity.this,
                        getResources().getString(R.string.sendunsuccess), Toast.LENGTH_SHORT).show();
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                etClick(null);
            }

            @Override
            public void onFinish() {
                Log.e("发布动态", "onFinish");
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Records an analytics event only for ordinary, question and the first commend type (2). Types
     * 3 to 6 record nothing.
     */
    private void recordSendStatistics() {
        if (publishType == 1) {
            Analytics.recordEventWithValue("MEDIA_CIRCLE_SEND_MESSAGE_COUNT", "messageType", "提问");
        }
        else if (publishType == 2) {
            Analytics.recordEventWithValue("MEDIA_CIRCLE_SEND_MESSAGE_COUNT", "messageType", "赞");
        }
        else if (publishType == 0) {
            Analytics.recordEventWithValue("MEDIA_CIRCLE_SEND_MESSAGE_COUNT", "messageType", "动态");
        }
    }

    // 只允许输入指定长度 的字符串
    public class TextLimitWatcher implements TextWatcher {

        private EditText editText = null;
        private int maxLength = -1;
        private TextView countView = null;
        /**
         * Carries the over-limit decision from onTextChanged to afterTextChanged.
         */
        private boolean withinLimit = true;
        private int deleteStart = -1;
        private int deleteEnd = -1;

        public TextLimitWatcher(EditText editText, int maxLength, TextView countView) {
            this.editText = editText;
            this.maxLength = maxLength;
            this.countView = countView;
            updateCount(null);
        }

        /**
         * When s is null it reads the editor's current text instead. The constructor calls it with
         * null, which takes the empty branch and sets atUserId and atUserName to empty strings, so
         * atUserName is not null before any contact is picked.
         */
        public void updateCount(Editable s) {
            if (null == editText || null == countView) {
                return;
            }
            if (TextUtils.isEmpty(s) || !s.toString().contains(atUserName)) {
                atUserId = "";
                atUserName = "";
            }
            // A maxLength of -1 shows the characters used; otherwise it shows the characters left.
            // For example, 25 characters against 140 shows 115.
            if (-1 == maxLength) {
                countView.setText(String.valueOf(null == s ? editText.getEditableText().toString().length()
                        : s.toString().length()));
            }
            else {
                countView.setText(String.valueOf(null == s ? maxLength - editText.getEditableText().toString().length()
                        : maxLength - s.toString().length()));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no need implementation
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // deleteEnd is the inclusive index of the last inserted character, because count is
            // the number of characters inserted at start.
            if (s.length() > maxLength) {
                withinLimit = false;
                deleteStart = start;
                deleteEnd = start + count - 1;
            }
            else {
                withinLimit = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!withinLimit) {
                // A value of -1 means no range was recorded, so there is nothing to delete.
                if (-1 == deleteStart || -1 == deleteEnd) {
                    return;
                }
                s.delete(deleteStart, deleteEnd + 1);
                // setText runs the watcher callbacks again. That inner pass is within the limit,
                // so it refreshes the count before the fields below are reset.
                editText.setText(s);
                // The cursor returns to where the rejected insertion began.
                editText.setSelection(deleteStart);
                deleteStart = -1;
                deleteEnd = -1;
                withinLimit = true;
            }
            else {
                updateCount(s);
            }
        }
    }

    /**
     * Hides the type panel and the keyboard, then slides in the image change panel unless it is
     * already on screen.
     */
    public void showBigImage(View view) {// 显示更换按钮
        sayGoodPanel.setVisibility(View.INVISIBLE);
        hideKeyboard();
        if (!changePanel.isShown()) {
            changePanel.setVisibility(View.VISIBLE);
            changePanel.startAnimation(panelShowAnim);
        }
    }

    /**
     * On grant, the dialog is built before locating starts, so the adapter and the dialog's
     * progress view exist by the time a geocode result arrives.
     */
    public void inputPosition(View v) {
        // 打开GPS 定位
        PermissionRequester.with(this.getActivity()).permissions(PermissionGroups.LOCATION).request(new PermissionRequester.Callback() {
            @Override
            public void onGranted(int requestCode) {
                sayGoodPanel.setVisibility(View.INVISIBLE);
                showPositionDialog();
                startLocating();
            }
            @Override
            public void onDenied(int requestCode) {
                showPermissionDeniedDlg(getString(R.string.permission_location_des), false);
            }
        });
    }

    /**
     * The current scopeId goes to the picker as "positionFlag"; the answer comes back in
     * onActivityResult under positionRequestCode.
     */
    public void setPublic(View v) {
        sayGoodPanel.setVisibility(View.INVISIBLE);
        hideKeyboard();
        Intent intent = new Intent();
        intent.putExtra("positionFlag", scopeId);
        intent.setClass(ReleaseTrendsActivity.this, GetTrendsPositionActivity.class);
        startActivityForResult(intent, positionRequestCode);
    }

    /**
     * Images are allowed only for ordinary posts; selectPublishType also drops any image when
     * another type is chosen.
     */
    public void inputPhoto(View v) {
        sayGoodPanel.setVisibility(View.INVISIBLE);
        if (publishType != ordinaryType) {
            Toast.makeText(this, getString(R.string.photocannotinput), Toast.LENGTH_SHORT).show();
        }
        else {
            hideKeyboard();
            if (!changePhotoDialog.isAdded()) {
                changePhotoDialog.show(getSupportFragmentManager(), "change_photo");
            }
        }
    }

    public void atSomebody(View v) {
        hideKeyboard();
        sayGoodPanel.setVisibility(View.INVISIBLE);
        Intent intent = new Intent();
        intent.setClass(ReleaseTrendsActivity.this, ContactsActivity.class);
        startActivityForResult(intent, contactsRequestCode);
    }

    public void inputTopic(View v) {
        sayGoodPanel.setVisibility(View.INVISIBLE);
        // Inserts a topic marker through the mention helper using mode 1 with no name; contact
        // mentions use mode 0 with the contact's name.
        MentionInputHelper.insertMention(contentEditText, 1, null);
    }

    public void sayGood(View v) {
        if (sayGoodPanel.isShown()) {
            sayGoodPanel.setVisibility(View.INVISIBLE);
        }
        else {
            sayGoodPanel.setVisibility(View.VISIBLE);
        }
    }

    public void askClick(View v) {// 提问
        selectPublishType(questionType);
    }

    public void goodClick(View v) {
        selectPublishType(goodType);
    }

    public void starClick(View v) {
        selectPublishType(starType);
    }

    public void cupClick(View v) {
        selectPublishType(cupType);
    }

    public void moneyClick(View v) {
        selectPublishType(moneyType);
    }

    public void soundClick(View v) {
        selectPublishType(soundType);
    }

    /**
     * Choosing the type that is already active reverts to ordinary and hides the flag. Choosing a
     * new type drops any attached image and shows that type's icon. For example, goodType 2 shows
     * typeIconResIds[1], popgood. Every caller passes 1 to 6, which keeps type minus one inside
     * the array.
     */
    public void selectPublishType(int type) {
        sayGoodPanel.setVisibility(View.INVISIBLE);
        if (type == publishType) {// 去掉选项
            publishType = ordinaryType;
            flagImage.setBackgroundDrawable(null);
            flagImage.setVisibility(View.GONE);
        }
        else {// 添加选项
            publishType = type;
            if (publishType != ordinaryType) {
                showImage(null);
                imageFile = null;
                imageView.setVisibility(View.INVISIBLE);
            }
            flagImage.setBackgroundResource(typeIconResIds[type - 1]);
            flagImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 对ChangePhotoDialog的回调
        if (Activity.RESULT_OK == resultCode) {
            if (positionRequestCode == requestCode) {
                // A scope picker answer without "positionflag" leaves the scope unchanged.
                if (data.getStringExtra("positionflag") == null)
                    return;
                // Once a scope is chosen, the button is replaced by the summary row showing that
                // scope.
                publicButton.setVisibility(View.GONE);

                positionLayout.setVisibility(View.VISIBLE);
                scopeId = data.getStringExtra("positionflag");

                // "open" shows the public label and clears scopeType. Other scopes keep the
                // previous scopeName when no "positionName" comes back, and default scopeType to
                // empty.
                if (scopeId.equals("open")) {
                    positionSummaryText.setText(getResources().getString(R.string.publicall));
                    scopeType = "";
                }
                else {
                    String positionName = data.getStringExtra("positionName");
                    String tempScopeType = data.getStringExtra("scopeType");
                    scopeType = (tempScopeType == null) ? "" : tempScopeType;
                    if (positionName != null) {
                        scopeName = positionName;
                    }
                    positionSummaryText.setText(scopeName);
                }
                return;
            }
            else if (contactsRequestCode == requestCode) {
                // The picked id and name are stored before the mention is inserted, so the text
                // watcher finds the name in the text and keeps them.
                atUserId = data.getStringExtra("id");
                atUserName = data.getStringExtra("name");
                MentionInputHelper.insertMention(contentEditText, 0, atUserName);
                return;
            }
        }
        changePhotoDialog.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null path is passed on as an empty URI. Callers that pass null also reset imageFile and
     * hide the view.
     */
    private void showImage(Uri path) {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        imageLoader.displayImage(path == null ? "" : path.toString(), imageView);
        imageView.setVisibility(View.VISIBLE);
    }

    // 上传图片
    public void uploadImage(File imagePath) {
        // With no network, a dialog is shown and the progress is hidden before anything is sent.
        if (!NetworkUtils.isNetworkAvailable()) {
            CommonUtils.showConfirmDialog(this, getResources().getString(R.string.network_error));
            progressBar.setVisibility(View.GONE);
            return;
        }
        // Without an image, the post is published at once with no image fields.
        if (imagePath == null) {
            publishFeed(null);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("name", "image");
        try {
            // The file is sent as the "image" part; if the file is missing, editing is re-enabled
            // and the failure toast shown.
            params.put("image", imagePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            etClick(null);
            Toast.makeText(ReleaseTrendsActivity.this,
                    getResources().getString(R.string.sendunsuccess), Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.postTenantApi(this, "image/upload", params, new JsonResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // A code of 0 means the "data" object is parsed into an ImageVO and the post
                    // is published with its id and sizes. Parse errors are only printed.
                    if (response.getInt("code") == 0) {// 上传成功
                        ImageVO imageVO;
                        imageVO = JsonBeanParser.fromJsonObject(response.getJSONObject("data"),
                                ImageVO.class);
                        publishFeed(imageVO);// 上传成功发布动态
                    }
                    else {
                        etClick(null);
                        Toast.makeText(ReleaseTrendsActivity.this,
                                getResources().getString(R.string.sendunsuccess), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                etClick(null);
                Toast.makeText(ReleaseTrendsActivity.this,
                        getResources().getString(R.string.sendunsuccess), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Unwinds one layer per tap in this order: a pending photo change, then the image dialog, then
     * the change panel, then leaving. Leaving finishes directly with RESULT_CANCELED when the
     * draft is empty, and asks for confirmation otherwise.
     */
    public void exit(View v) {
        if (changingPhoto) {
            changingPhoto = false;
            changePanel.setVisibility(View.GONE);
            changePanel.startAnimation(hidePanelAnim);
        }
        else if (changePhotoDialog.isVisible()) {
            changePhotoDialog.dismissAllowingStateLoss();
        }
        else if (changePanel.isShown()) {
            changePanel.setVisibility(View.GONE);
            changePanel.startAnimation(hidePhotoPanelAnim);
        }
        else {
            if (isDraftEmpty()) {
                hideKeyboard();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            else {
                showCancelConfirm();
            }
        }
    }

    /**
     * Repeats exit's order after hiding the progress. super is not called, so the activity only
     * closes through the finish calls in these branches.
     */
    @Override
    public void onBackPressed() {
        progressBar.setVisibility(View.INVISIBLE);
        if (changingPhoto) {
            changingPhoto = false;
            changePanel.setVisibility(View.GONE);
            changePanel.startAnimation(hidePanelAnim);
        }
        else if (changePhotoDialog.isVisible()) {
            changePhotoDialog.dismissAllowingStateLoss();
        }
        else if (changePanel.isShown()) {
            changePanel.setVisibility(View.GONE);
            changePanel.startAnimation(hidePhotoPanelAnim);
        }
        else {
            if (isDraftEmpty()) {
                setResult(Activity.RESULT_CANCELED);
                hideKeyboard();
                finish();
            }
            else {
                hideKeyboard();
                showCancelConfirm();
            }
        }
    }

    /**
     * Returns the screen to editing: hides the progress, unlocks the editor, closes the type
     * panel, shows the keyboard, and closes the image dialog or the change panel. Publish and
     * upload failures use it, as does closing the position dialog.
     */
    public void etClick(View v) {
        if (progressBar != null) {
            progressBar.setVisibility(RelativeLayout.INVISIBLE);
        }
        contentEditText.setEnabled(true);
        sayGoodPanel.setVisibility(View.INVISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(contentEditText, 2);
        if (changePhotoDialog.isVisible()) {
            changePhotoDialog.dismissAllowingStateLoss();
        }
        else {
            if (changePanel.isShown()) {
                changePanel.setVisibility(View.GONE);
                changePanel.startAnimation(hidePanelAnim);
            }
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (null != imm) {
            // Hiding is requested with the decor view's window token and again with the editor's
            // token.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
        }
    }

    /**
     * Coming back with the image dialog visible only dismisses the dialog; otherwise the keyboard
     * is toggled, with hide flag 2 being InputMethodManager.HIDE_NOT_ALWAYS.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (changePhotoDialog.isVisible()) {
            changePhotoDialog.dismissAllowingStateLoss();
        }
        else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 2);
        }
    }

    /**
     * The previous preview bitmap is detached and recycled before a new one is decoded within
     * imageMaxWidth by imageMaxHeight. imageFile is set even if decoding returns null, so the
     * original file is still what gets uploaded.
     */
    @Override
    public void onPathResult(String path) {
        imageView.setVisibility(View.VISIBLE);
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && (drawable instanceof BitmapDrawable)) {
                Bitmap recycleBitmap = ((BitmapDrawable) drawable).getBitmap();
                if (recycleBitmap != null && !recycleBitmap.isRecycled()) {
                    imageView.setImageDrawable(null);
                    recycleBitmap.recycle();
                }
            }
        }
        Bitmap imageBitmap = ImageUtils2.decodeSampledBitmap(path, imageMaxWidth, imageMaxHeight);
        if (imageBitmap != null) {
            imageView.setImageBitmap(imageBitmap);
        }
        imageFile = new File(path);
        if (null != changePhotoDialog && changePhotoDialog.isVisible()) {
            changePhotoDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult arg0) {

    }

    // 定位
    @SuppressWarnings("deprecation")
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        if (reverseGeoCodeResult == null) {
            Toast.makeText(this, getString(R.string.neterrtogetposition), Toast.LENGTH_SHORT).show();
            if (positionDialog != null) {
                positionDialog.dismiss();
            }
            progressBar.setVisibility(View.GONE);
        }
        else {
            // Any non-null result means later opens of the dialog reuse the existing location
            // client and geocoder.
            needsLocationRefresh = false;
            if (positionList == null) {
                positionList = new ArrayList<PositionVO>();
            }
            else {
                // The list is cleared and refilled rather than replaced. showPositionDialog hands
                // this same object to PositionAdapter, and the row click reads from it by index.
                positionList.clear();
            }
            List<PoiInfo> infoList = reverseGeoCodeResult.getPoiList();

            if (infoList == null) {
                Toast.makeText(this, getString(R.string.neterrtogetposition), Toast.LENGTH_SHORT).show();
                if (positionDialog != null) {
                    positionDialog.dismiss();
                }
                progressBar.setVisibility(View.GONE);
                return;
            }

            for (int i = 0; i < infoList.size(); i++) {
                PoiInfo info = infoList.get(i);

                // POIs without a name entry or without coordinates are skipped, so list indexes
                // match only the kept entries.
                if (info == null) {
                    continue;
                }

                LatLng position = info.location;
                if (position == null) {
                    continue;
                }

                PositionVO positionVO = new PositionVO();
                positionVO.setAddress(info.name);
                positionVO.setLatitude(position.latitude);
                positionVO.setLongitude(position.longitude);
                positionList.add(positionVO);
            }
            if (positionList.size() == 0) {
                Toast.makeText(this, getString(R.string.neterrtogetposition), Toast.LENGTH_SHORT).show();
                if (positionDialog != null) {
                    positionDialog.dismiss();
                }
                progressBar.setVisibility(View.GONE);
            }
            // The client is stopped after each result, so the 90-second periodic scan ends;
            // startLocating starts it again the next time the dialog opens.
            if (locationClient != null) {
                locationClient.stop();
            }
            if (positionAdapter != null) {
                positionAdapter.notifyDataSetChanged();
            }
            if (positionProgressBar != null) {
                positionProgressBar.setVisibility(View.INVISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * These hold the tapped row's values and are sent or copied only while hasPosition is true.
     */
    private String positionName;
    private double latitude, longitude;

    /**
     * Drops the attached image, resets imageFile so uploadImage skips the upload, and closes the
     * change panel.
     */
    public void clearImage(View v) {
        showImage(null);
        imageFile = null;
        imageView.setVisibility(View.INVISIBLE);
        changePanel.setVisibility(View.GONE);
        changePanel.startAnimation(hidePanelAnim);
    }

    public void changeImage(View v) {
        // The flag must be set before the animation starts, because its end handler reads it to
        // open the image source dialog.
        changingPhoto = true;
        changePanel.setVisibility(View.GONE);
        changePanel.startAnimation(hidePhotoPanelAnim);
    }

    /**
     * Confirming finishes without setting a result of its own; the dialog is created anew on every
     * call.
     */
    public void showCancelConfirm() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getString(R.string.confirm_cancle_announcement));
        dialog.setTitle(R.string.confirm_tip);
        dialog.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                dialog.dismiss();
                finish();
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * A draft counts as empty when the text is blank, no image is attached and no place was
     * chosen; a scope or post type alone does not count.
     */
    public boolean isDraftEmpty() {
        return "".equals(contentEditText.getText().toString().trim()) && imageFile == null && !hasPosition;
    }

    /**
     * Closes whichever panel is showing, checking panel before changePanel.
     */
    public void closePanel(View v) {
        if (panel.isShown()) {
            panel.setVisibility(View.GONE);
            panel.startAnimation(hidePanelAnim);
        }
        else if (changePanel.isShown()) {
            changePanel.setVisibility(View.GONE);
            changePanel.startAnimation(hidePhotoPanelAnim);
        }
    }

    // 开始定位
    public void startLocating() {
        // Without a network, only a toast is shown and the position dialog stays open.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        try {
            // The first run builds the geocoder with this activity as its listener, and a client
            // using bd09ll coordinates with GPS on. Later runs only call start on the existing
            // client.
            if (needsLocationRefresh) {
                geoCoder = GeoCoder.newInstance();// 地理编码检索实例
                geoCoder.setOnGetGeoCodeResultListener(this);
                locationClient = new LocationClient(this);
                locationClient.registerLocationListener(locationListener);
                LocationClientOption option = new LocationClientOption();
                option.setOpenGps(true);
                option.setCoorType("bd09ll");
                // 90000 milliseconds is a 90-second interval between periodic fixes.
                option.setScanSpan(90000);
                locationClient.setLocOption(option);
                locationClient.requestLocation();
            }
            locationClient.start();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.neterrtogetposition), Toast.LENGTH_SHORT).show();
            if (positionDialog != null) {
                positionDialog.dismiss();
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each fix clears needsLocationRefresh and asks geoCoder to reverse-geocode it; the POI list
     * then arrives in onGetReverseGeoCodeResult.
     */
    private class LocationReceiver implements BDLocationListener {// 定位监听接口

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                Toast.makeText(ReleaseTrendsActivity.this, getString(R.string.neterrtogetposition),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            needsLocationRefresh = false;
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(currentLatLng));

            // Coordinates equal to Double.MIN_VALUE are treated as no real fix, and the location
            // permission dialog is shown. The reverse geocode request above has already been sent
            // by then. Denying there closes the position dialog.
            if (location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE) {
                PermissionUtils.showLocationPermissionDialog(ReleaseTrendsActivity.this,
                        new PermissionUtils.PermissionCallback() {

                            @Override
                            public void onDenied() {
                                positionDialog.dismiss();
                            }
                        });
            }
        }
    }

    /**
     * Stops the location client and destroys the geocoder and POI search if they exist. The
     * preview bitmap is recycled before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {

        // 释放资源
        if (poiSearch != null) {
            poiSearch.destroy();
        }
        if (locationClient != null) {
            locationClient.stop();
        }
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        // 清空布局背景图
        if (null != imageView) {
            Drawable drawable = imageView.getDrawable();
            if (null != drawable && drawable instanceof BitmapDrawable) {
                Bitmap recycleBitmap = ((BitmapDrawable) drawable).getBitmap();
                if (null != recycleBitmap && !recycleBitmap.isRecycled()) {
                    recycleBitmap.recycle();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 显示位置选择对话框
     */
    public void showPositionDialog() {
        // The place label is looked up in the activity layout, not in the dialog.
        positionTextView = (TextView) this.findViewById(R.id.releaseposition);
        // A new dialog and adapter are built each time, both bound to the shared positionList. The
        // dialog's own progress stays visible until a geocode result hides it.
        positionDialog = new Dialog(ReleaseTrendsActivity.this, R.style.TipDialog);
        positionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        positionDialog.setContentView(R.layout.selection_dialog);
        positionDialog.setCanceledOnTouchOutside(false);
        positionProgressBar = (RelativeLayout) positionDialog.findViewById(R.id.progress_barr);
        positionProgressBar.setVisibility(View.VISIBLE);
        TextView cancel = (TextView) positionDialog.findViewById(R.id.cancel_btn);
        TextView selectTitle = (TextView) positionDialog.findViewById(R.id.selecttitle);
        selectTitle.setText(getString(R.string.chooseposition));
        positionListView = (ListView) positionDialog.findViewById(R.id.positionlistview);
        positionAdapter = new PositionAdapter(ReleaseTrendsActivity.this, positionList);
        positionListView.setAdapter(positionAdapter);
        positionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The tapped row's coordinates and name are stored for publishFeed, hasPosition is
            // set, and the dialog is closed.
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                hasPosition = true;
                PositionVO position = positionList.get(arg2);
                latitude = position.getLatitude();
                longitude = position.getLongitude();
                positionName = position.getAddress();
                positionTextView.setText(positionName);
                positionDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                positionDialog.dismiss();
            }
        });
        positionDialog.show();
        // Every way the dialog closes (a row tap, cancel or an error path) hides the main progress
        // and runs etClick to restore editing.
        positionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressBar.setVisibility(View.INVISIBLE);
                etClick(null);
            }
        });

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the flag and the label are cleared. The stored coordinates remain but are ignored while
     * hasPosition is false.
     */
    public void clearPosition(View v) {
        hasPosition = false;
        positionTextView.setText("");
    }

}

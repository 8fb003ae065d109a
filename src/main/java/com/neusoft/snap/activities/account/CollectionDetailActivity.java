/*
 * Shows one collected item, passed in as the "COLLECTION_DETAIL" intent extra, and lets the user
 * act on it. In initData, collectType picks the layout: 0 text, 1 image, 3 file, 4 voice, 6 web
 * link, 7 article. It also binds the sender header, the collect date and the first remark. The
 * title-bar menu offers forward, edit remark and delete, and the voice type leaves out forward.
 * Editing goes through EditInfoActivity with request code 102, and onActivityResult writes the new
 * remark back. Deleting calls the server, broadcasts EditCollectRemark so the list screen reloads,
 * and then finishes. onCreate must run initViews, then initData, then initListeners, because the
 * listeners use the views and the voice player that the earlier steps create.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.ContextMenuDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageMsgJsonBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.officialAccounts.ArticleDetailActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.onlinedisk.detail.NetFileDetailActivity;
import com.neusoft.snap.reponse.CollectionResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ProximityVoicePlayer;
import com.neusoft.snap.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏详情页面
 */
public class CollectionDetailActivity extends NmafFragmentActivity implements View.OnClickListener {

    //  收藏信息
    private CollectionResponse collection;

    //  收藏消息类型
    private int collectType;

    private SnapTitleBar titleBar;

    /**
     * 收藏内容界面
     */
    private ImageView headImage;
    private TextView titleText, positionText, deptText, timeText, remarkText, contentText;

    private RelativeLayout fileLayout;
    private ImageView fileIcon;
    private TextView fileTopText, fileBottomText, webUrlText;
    private ImageView imageContent;

    /**
     * A shared loader instance. It loads the avatar, the link and article icons, and the image
     * thumbnail, all with displayOptions.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in initData before any image is loaded.
     */
    private DisplayImageOptions displayOptions;

    /**
     * 收藏消息类型-语音
     * 语音播放器
     */
    private ProximityVoicePlayer voicePlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_detail);
        initViews();
        initData();
        initListeners();
    }

    private void initData() {
        // An empty or failed image URL falls back to the web-link drawable. RGB_565 uses 2 bytes
        // per pixel instead of 4. Power-of-two sampling shrinks large images in memory.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.item_collection_web_url)
                .showImageOnFail(R.drawable.item_collection_web_url)
                .cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // When the extra is missing, nothing is bound and the layout keeps its default content.
        collection = (CollectionResponse) getIntent().getSerializableExtra("COLLECTION_DETAIL");
        if (collection != null) {
            // The player is prepared for every type, not only voice. Its directory is keyed by the
            // other party's id.
            voicePlayer = ProximityVoicePlayer.getInstance(CollectionDetailActivity.this);
            voicePlayer.setVoiceMessage(collection.msgFileBean);
            voicePlayer.setVoiceDir(getPeerId(collection));
            bindCollectionInfo(collection);

            collectType = collection.collectType;
            // Type 0 is plain text: only the text view stays visible. An empty textMsg leaves the
            // text view's default content.
            if (collectType == 0) {
                contentText.setVisibility(View.VISIBLE);
                fileLayout.setVisibility(View.GONE);
                imageContent.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(collection.textMsg)) {
                    contentText.setText(collection.textMsg);
                }
            } else if (collectType == 7) { //  文章
                fileLayout.setVisibility(View.VISIBLE);
                imageContent.setVisibility(View.GONE);

                // The article's avatar id is turned into an image URL for the icon. The title goes
                // in the top line and the brief in the bottom line.
                imageLoader.displayImage(ApiUrls.getImageUrlById(collection.articleVO.getAvatar()), fileIcon, displayOptions);
                fileTopText.setText(collection.articleVO.getTitle());
                fileBottomText.setText(collection.articleVO.getBrief());

            } else if (collectType == 6) {
                // Web link: the stored message JSON is parsed. If parsing returns null, the views
                // keep their defaults.
                fileLayout.setVisibility(View.VISIBLE);
                webUrlText.setVisibility(View.VISIBLE);
                imageContent.setVisibility(View.GONE);

                ReceivedMessageBaseBean messageBaseBean = JsonUtils.fromJson(collection.message, ReceivedMessageBaseBean.class);
                if (messageBaseBean != null) {
                    ReceivedMessageMsgJsonBean msgJson = messageBaseBean.getMsgJson();
                    fileTopText.setText(msgJson.title);
                    // This msg text is also what onClick later sends as the H5 URL for type 6.
                    fileBottomText.setText(messageBaseBean.getMsg());
                    webUrlText.setText(msgJson.description);
                    imageLoader.displayImage(msgJson.avatar, fileIcon, displayOptions);
                }

            } else {
                // Image, file and voice all need the attached file bean. Without it, the layout
                // keeps its defaults.
                ReceivedMessageFileBean fileBean = collection.msgFileBean;
                if (fileBean != null) {
                    contentText.setVisibility(View.GONE);

                    if (collectType == 1) {
                        fileLayout.setVisibility(View.GONE);
                        imageContent.setVisibility(View.VISIBLE);
                        // The tag holds the full-size path, which onClick opens, while the view
                        // itself shows only the thumbnail.
                        imageContent.setTag(fileBean.getRealPath());
                        imageLoader.displayImage(fileBean.getThumbnailPath(), imageContent, displayOptions);
                    } else if (collectType == 3) {
                        fileLayout.setVisibility(View.VISIBLE);
                        imageContent.setVisibility(View.GONE);

                        fileIcon.setImageResource(R.drawable.item_collection_file);
                        // The file name is wrapped in book-title brackets, and the bottom line
                        // shows the formatted size.
                        String filename = "《" + fileBean.getName() + "》";
                        fileTopText.setText(filename);
                        fileBottomText.setText(StringUtils.formatFileSize(fileBean.getSize().longValue()));
                    } else if (collectType == 4) {
                        fileLayout.setVisibility(View.VISIBLE);
                        imageContent.setVisibility(View.GONE);

                        fileIcon.setImageResource(R.drawable.item_collection_voice);
                        fileTopText.setText(R.string.voice);
                        // The duration gets a trailing double quote, so 12 seconds shows as 12".
                        String second = fileBean.getSecond() + "\"";
                        fileBottomText.setText(second);
                    }
                }
            }
        }
    }

    /**
     * 根据收藏对象获取语音消息会话对方standId
     */
    private String getPeerId(CollectionResponse collection) {
        // Whichever party is not the current user is the peer. For example, if the current user is
        // A, the recipient is A and the sender is B, the result is B. Otherwise the result is the
        // recipient.
        String peerId = collection.recipient;
        UserConfigManager configManager = UserConfigManager.getInstance();
        String myId = configManager.getUserId4();
        if (TextUtils.equals(myId, peerId)) {
            peerId = collection.sender;
        }
        return peerId;
    }

    private void bindCollectionInfo(CollectionResponse collection) {
        String avatar = null, name = "", introduce = "";
        // Public-account articles take the avatar from the article's account. Other items use the
        // sender's id for the avatar.
        if (TextUtils.equals(collection.type, "public_account_article")) {
            avatar = ApiUrls.getUserMiddleAvatarUrl(collection.articleVO.getPubAccountAvatar());
            name = collection.senderName;
            introduce = collection.introduce;
        } else {
            avatar = ApiUrls.getMiddleAvatarUrl(collection.sender);
            name = collection.senderName;
            // Joins the group name (or "" when empty), a space and the position. For example, no
            // group and position "Engineer" gives " Engineer".
            introduce = (TextUtils.isEmpty(collection.discussionGroupName) ? "" : collection.discussionGroupName) + " " + collection.senderPosition;
            if (!TextUtils.isEmpty(collection.senderDept)) {
                deptText.setText(collection.senderDept);
            }
        }

        imageLoader.displayImage(avatar, headImage, displayOptions);
        titleText.setText(name);
        positionText.setText(introduce);

        // Prefixes the collected-from label to the date, formatted as year, month and day in
        // Chinese.
        StringBuilder timeBuilder = new StringBuilder(getString(R.string.collectionFrom));
        timeBuilder.append(DateUtils.formatTime(collection.time, "yyyy年MM月dd日"));
        timeText.setText(timeBuilder.toString());

        // Only the first remark is shown, with a "备注：" prefix. With no remark, the text view keeps
        // its layout text.
        if (collection.remarks != null && collection.remarks.size() > 0) {
            if (!TextUtils.isEmpty(collection.remarks.get(0))) {
                remarkText.setTextColor(getResources().getColor(R.color.common_gray_txt_color));
                StringBuilder remarkBuilder = new StringBuilder("备注：");
                remarkBuilder.append(collection.remarks.get(0));
                remarkText.setText(remarkBuilder.toString());
            }
        }
    }

    private void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu();
            }
        });

        // All three views route to the onClick switch below, which dispatches on view id.
        remarkText.setOnClickListener(this);
        fileLayout.setOnClickListener(this);
        imageContent.setOnClickListener(this);

        // During playback the icon becomes the voice animation, and afterwards it goes back to the
        // static voice icon.
        voicePlayer.setPlayListener(new ProximityVoicePlayer.PlayListener() {

            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadFinish() {

            }

            @Override
            public void onPlayStart() {
                fileIcon.setImageResource(R.drawable.anim_chat_voice_left);
                AnimationDrawable animationDrawable = (AnimationDrawable) fileIcon.getDrawable();
                animationDrawable.start();
            }

            @Override
            public void onPlayStop() {
                // Expects the animated drawable that onPlayStart set, since it casts the icon's
                // current drawable.
                AnimationDrawable animationDrawable = (AnimationDrawable) fileIcon.getDrawable();
                animationDrawable.stop();
                fileIcon.setImageResource(R.drawable.item_collection_voice);
            }
        });
    }

    private void showMoreMenu() {
        // The voice menu has no forward item. Every other type gets the full menu.
        if (collectType == 4) {  //  语音收藏没有转发功能
            showVoiceMenu();
        } else {
            showMenu();
        }
    }

    /**
     * Rebuilds a message body from the stored message JSON so it can be forwarded. A JSONException
     * skips the forward, and the stack trace is printed.
     */
    private void forwardCollection() { //  转发收藏消息到会话列表，必须按照消息体的格式
        if (collection == null) {
            return;
        }
        JSONObject messageJson = null;
        try {
            messageJson = new JSONObject(collection.message);
            ReceivedMessageBodyBean messageBodyBean = new ReceivedMessageBodyBean();
            ReceivedMessageBaseBean messageBaseBean = new ReceivedMessageBaseBean();
            ReceivedMessageFileBean fileBean = null;
            // Text keeps only msg, with a blank file bean whose from is an empty string.
            if (collectType == 0) {  //  文本转发
                messageBaseBean.setMsg(messageJson.getString("msg"));
                fileBean = new ReceivedMessageFileBean();
                fileBean.setFrom("");
            } else if (collectType == 1
                    || collectType == 4
                    || collectType == 3) {
                // Image, voice and file rebuild the file bean from the message's "file" object.
                fileBean = JsonUtils.fromJson(messageJson.get("file").toString(), ReceivedMessageFileBean.class);
                messageBaseBean.setMsg(messageJson.getString("msg"));
            } else if (collectType == 7) {
                // An article is sent as a file bean marked "public_account_article" whose content
                // is the article serialized to JSON.
                fileBean = new ReceivedMessageFileBean();
                fileBean.setFrom("public_account_article");
                fileBean.setContent(JsonUtils.toJson(collection.articleVO));
            } else if (collectType == 6) {
                fileBean = new ReceivedMessageFileBean();
                // A web link reuses the whole parsed message. A parse result of null stops the
                // forward at the check below.
                messageBaseBean = JsonUtils.fromJson(collection.message, ReceivedMessageBaseBean.class);
            }

            // Types with no branch above, such as 2 or 5, leave fileBean null, so nothing is
            // forwarded.
            if (messageBaseBean != null && fileBean != null) {
                messageBaseBean.setFmfb(fileBean);
                messageBodyBean.setMessage(messageBaseBean);
                ContactHelper.forwardMessageToContacts(getActivity(), null, null, messageBodyBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showDeleteDialog() { //  删除当前收藏
        // The network is checked when the user confirms, not when the dialog opens. Cancel only
        // closes the dialog.
        if (collection != null) {
            ConfirmDialog confirmDialog = new ConfirmDialog(CollectionDetailActivity.this);
            confirmDialog.setTitle(getString(R.string.cancel_collect));
            confirmDialog.setMessage(getString(R.string.cancel_collection));
            confirmDialog.setCancelText(getString(R.string.cancel));
            confirmDialog.setConfirmText(getString(R.string.confirm_button));
            confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        deleteCollection(collection.id);
                    } else {
                        ToastUtils.showToast(CollectionDetailActivity.this, getString(R.string.network_error));
                    }
                }
            });
            confirmDialog.setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            confirmDialog.show();
        }
    }

    private void editRemark() { //  编辑收藏备注
        if (collection != null) {
            Intent intent = new Intent(CollectionDetailActivity.this, EditInfoActivity.class);
            intent.putExtra("COLLECTION_DETAIL_ID", collection.id);
            List<String> remarkStrs = collection.remarks;
            String remark = "";
            if (remarkStrs != null && !remarkStrs.isEmpty()) {
                // Strips the display prefix, so the editor gets only the user's own text.
                remark = remarkStrs.get(0).replaceAll("备注：", "");
            }
            intent.putExtra("COLLECTION_DETAIL_REMARK", remark);
            // Request code 102 is matched in onActivityResult.
            startActivityForResult(intent, 102);
        }
    }

    private void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.collection_detail_title_bar);
        headImage = (ImageView) findViewById(R.id.collect_detail_head);
        titleText = (TextView) findViewById(R.id.collect_detail_title);
        positionText = (TextView) findViewById(R.id.collect_detail_position);
        deptText = (TextView) findViewById(R.id.collect_detail_dept);
        contentText = (TextView) findViewById(R.id.collect_detail_text_content);
        fileLayout = (RelativeLayout) findViewById(R.id.collect_detail_file_layout);
        fileIcon = (ImageView) findViewById(R.id.collect_detail_file_icon);
        fileTopText = (TextView) findViewById(R.id.collect_detail_file_top);
        fileBottomText = (TextView) findViewById(R.id.collect_detail_file_bottom);
        webUrlText = (TextView) findViewById(R.id.collect_detail_web_url_content);
        imageContent = (ImageView) findViewById(R.id.collect_detail_img_content);
        timeText = (TextView) findViewById(R.id.collect_detail_time);
        remarkText = (TextView) findViewById(R.id.collect_detail_remark);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a 102 result with RESULT_OK that carries the remark extra changes anything.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("COLLECTION_DETAIL_REMARK")) {
                String newRemark = data.getStringExtra("COLLECTION_DETAIL_REMARK");
                if (collection.remarks == null) {
                    collection.remarks = new ArrayList<String>();
                }
                // The list is cleared so that only the new remark is kept as the first entry.
                collection.remarks.clear();
                StringBuilder sb = new StringBuilder("备注：");
                if (TextUtils.isEmpty(newRemark)) {
                    // An empty remark shows the "添加备注" prompt and leaves the remark list empty.
                    sb.delete(0, sb.length()).append("添加备注");
                    remarkText.setText(sb.toString());
                    remarkText.setTextColor(getResources().getColorStateList(R.color.collection_remark_txt_color));
                } else {
                    remarkText.setTextColor(getResources().getColorStateList(R.color.common_gray_txt_color));
                    sb.append(newRemark);
                    remarkText.setText(sb.toString());
                    // Stores the remark with its prefix. For example, "abc" is stored as "备注：abc",
                    // and the next edit sends "abc" again after editRemark strips the prefix.
                    collection.remarks.add(sb.toString());
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.collect_detail_file_layout: //   文件或语音或文章
                // The file layout is shared by file, voice, article and link, so the action
                // depends on collectType.
                if (collectType == 3) {  // 文件
                    if (collection != null) {
                        openFile(collection);
                    }
                } else if (collectType == 4) { //  语音
                    if (voicePlayer != null) {
                        // A tap toggles playback: it stops a playing voice and otherwise starts
                        // it.
                        if(voicePlayer.isPlaying()) {
                            voicePlayer.stopPlayback();
                        } else {
                            voicePlayer.play(CollectionDetailActivity.this);
                        }
                    }
                } else if (collectType == 7) { //  文章
                    if (collection != null) {
                        Intent intent = new Intent(CollectionDetailActivity.this, ArticleDetailActivity.class);
                        intent.putExtra("OFFCIAL_ACCOUNT_ARTICLE", collection.articleVO);
                        intent.putExtra("H5_TITLE_FIX_FLAG", true);
                        startActivity(intent);
                    }
                } else if (collectType == 6) { //  消息类型为web_url
                    if (collection != null) {
                        Intent intent = null;
                        intent = new Intent(CollectionDetailActivity.this, H5AppActivity.class);
                        // The URL comes from the bottom text line, which initData filled with the
                        // message's msg.
                        intent.putExtra("H5_URL", fileBottomText.getText());
                        intent.putExtra("H5_TITLE", "");
                        intent.putExtra("IS_FROM_IM", true);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.collect_detail_img_content: { //  图片
                // Only type 1 sets this tag, to the full-size path. A missing tag makes the tap do
                // nothing.
                String url = (String) view.getTag();
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(CollectionDetailActivity.this, ImagePagerActivity.class);
                    // Opens the pager with a single-image array, starting at index 0.
                    String[] images = new String[]{url};
                    intent.putExtra("image_urls", images);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
            }
            break;
            case R.id.collect_detail_remark: //  编辑收藏备注
                editRemark();
                break;
        }
    }

    /**
     * 打开收藏中的文件
     */
    private void openFile(CollectionResponse collection) {
        // Finds the peer the same way getPeerId does, then opens the file detail screen with the
        // file's ids, size, name and the item type.
        UserConfigManager configManager = UserConfigManager.getInstance();
        String userId = configManager.getUserId4();

        String peerId = collection.recipient;
        if (TextUtils.equals(userId, peerId)) {
            peerId = collection.sender;
        }

        ReceivedMessageFileBean fileBean = collection.msgFileBean;
        NetFileDetailActivity.start(CollectionDetailActivity.this,
                fileBean.getuId(),
                fileBean.getId(),
                fileBean.getSize().toString(),
                fileBean.getName(),
                collection.type,
                userId,
                peerId);
    }

    /**
     * 删除收藏
     */
    private void deleteCollection(final String collectId) {
        RequestParams params = new RequestParams();
        // Sends the collection id to the server as the "id" parameter.
        params.put("id", collectId);
        ApiClient.getClient().request(ApiUrls.getDeleteCollectionUrl(), params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                try {
                    // The server's msg is shown whatever the code is.
                    String msg = response.getString("msg");
                    ToastUtils.showToast(CollectionDetailActivity.this, msg);
                    String code = response.getString("code");
                    // On code "0" the list screen is told to reload, then this screen closes.
                    if (TextUtils.equals("0", code)) {
                        UIEvent event = new UIEvent();
                        event.setType(UIEventType.EditCollectRemark);
                        UIEventManager.getInstance().broadcast(event);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String content) {
                hideLoading();
                ToastUtils.showToast(CollectionDetailActivity.this, getString(R.string.collect_dele_fail));
            }
        });
    }

    @Override
    protected void onStop() {
        if (voicePlayer != null) {
            // Releases the player whenever the screen stops, which ends any playback in progress.
            voicePlayer.release();
        }
        super.onStop();
    }

    private void showVoiceMenu() {
        List<ContextMenuDialog.ContextMenuItem> menuItems = new ArrayList<ContextMenuDialog.ContextMenuItem>();
        menuItems.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.edit_remark), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRemark();
            }
        }));
        menuItems.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        }));
        // A null listener makes this the cancel item.
        menuItems.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.cancel_button), null));
        if (menuItems.size() > 0) {
            ContextMenuDialog contextMenuDialog = new ContextMenuDialog(getActivity());
            for (ContextMenuDialog.ContextMenuItem item : menuItems) {
                contextMenuDialog.addItem(item);
            }
            contextMenuDialog.layoutItems();
            contextMenuDialog.show();
        }
    }

    private void showMenu() {
        List<ContextMenuDialog.ContextMenuItem> menuItems = new ArrayList<ContextMenuDialog.ContextMenuItem>();
        menuItems.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.send_to_friend), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardCollection();
            }
        }));
        menuItems.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.edit_remark), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRemark();
            }
        }));
        menuItems.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        }));
        menuItems.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.cancel_button), null));
        if (menuItems.size() > 0) {
            ContextMenuDialog contextMenuDialog = new ContextMenuDialog(getActivity());
            for (ContextMenuDialog.ContextMenuItem item : menuItems) {
                contextMenuDialog.addItem(item);
            }
            contextMenuDialog.layoutItems();
            contextMenuDialog.show();
        }
    }
}

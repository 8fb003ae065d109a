/*
 * Abstract base for a chat screen. Subclasses supply the conversation id, title, message type and
 * data setup, and decide which messages the long-press menu may act on. Outgoing cards and images
 * are built through ImMessageHelper, added to chatAdapter, scrolled into view and then sent. A
 * long press stores the pressed message in selectedMessage, which the copy, delete and forward
 * actions read and then clear, while collect, recall and file checks go to the server through
 * ApiClient with a loading indicator. A proximity-sensor listener moves voice playback between
 * earpiece and speaker.
 */
package com.neusoft.snap.activities.im;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.ContextMenuDialog;
import com.neusoft.libuicustom.MessageDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.adapter.ChatMessageAdapter;
import com.neusoft.snap.adapter.PhotoAdapter;
import com.neusoft.snap.activities.map.LocationSelectActivity;
import com.neusoft.snap.activities.smallvideo.SmallVideoRecorderActivity;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.Analytics;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.AudioPlayerController;
import com.neusoft.snap.views.AudioRecorderButton;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.vo.CardVO;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.neusoft.snap.vo.PersonalSettingVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.belrorix.emoji.EmojiconEditText;
import com.permission.runtime.request.PermissionGroups;
import com.permission.runtime.request.PermissionRequester;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息会话类
 */
public abstract class BaseChatActivity extends NmafFragmentActivity implements SensorEventListener {
    protected ImManager imMessageManager;
    /**
     * Static, so one list is shared by every instance of every subclass. The delete and refresh
     * handlers below remove entries from it as well as from the adapter.
     */
    public static List<ReceivedMessageBodyBean> messageList = new ArrayList<>();
    /**
     * 长按消息框执行消息操作的消息集合体
     */
    protected ReceivedMessageBodyBean selectedMessage = null;
    protected Handler handler = null;
    protected String nowTag = "now";
    protected EmojiconEditText inputEditText = null;
    protected Button voiceToggleButton = null;
    protected Button voiceButton = null;
    protected LinearLayout emojiLayout = null;
    protected Button emojiButton = null;
    protected Button keyboardButton = null;
    protected LinearLayout moreLayout = null;
    protected Button moreButton = null;
    protected ListView messageListView = null;
    protected ChatMessageAdapter chatAdapter = null;
    protected long lastRefreshTime = 0;
    protected long lastSendTime = 0;
    protected boolean isLoading = false;
    protected boolean isInitialized = false;
    protected boolean isFriend = false;
    protected AudioRecorderButton audioButton = null;
    protected PtrFrameLayout refreshLayout = null;
    protected SnapDBManager dbManager = null;
    protected ClipboardManager clipboardManager = null;
    //语音播放消息使用听筒和扬声器
    protected SensorManager sensorManager;
    protected Sensor proximitySensor;
    /**
     * Created in onCreate as a proximity screen-off lock. Because it is private, only onDestroy
     * touches it afterwards, and it is released there only when held.
     */
    private PowerManager.WakeLock wakeLock = null;
    protected LinearLayout topLayout;
    protected LinearLayout bottomLayout;
    protected LinearLayout functionLayout;
    protected LinearLayout menuLayout;
    protected LinearLayout panelLayout;
    protected RecyclerView photoList;

    protected TextView statusText;
    /**
     * Assigned in onCreate. convertMessages parses with it, so that method must not run before
     * onCreate.
     */
    protected Gson gson = null;
    protected int pageIndex = 0;
    protected TextView titleTextA;
    protected TextView titleTextB;
    protected TextView locationText;
    protected TextView nameText;
    protected TextView timeText;
    protected TextView videoText;
    protected TextView hintText;
    protected TextView tipText;
    protected TextView labelText;
    protected TextView sendPicTwoText;
    protected TextView pictureText;
    protected TextView cameraText;
    protected TextView sendPicButton;
    protected LinearLayout sendTypeLayout;
    protected LinearLayout sendPicLayout;
    protected LinearLayout extraLayout;

    /**
     * Used together with getChatId and getChatTitle to stamp every message created here, and to
     * match incoming refresh events to this screen.
     */
    public abstract String getMessageType();

    public abstract String getChatId();

    public abstract String getChatTitle();

    /**
     * Called from onCreate before the clipboard, sensor, wake lock and Gson are set up, so an
     * implementation cannot rely on those fields yet.
     */
    protected abstract void initData();

    public PhotoAdapter chatHelper;
    /**
     * A field initializer, so it is read when the instance is constructed, before onCreate. A
     * current user must already exist at that point. The recall check compares senders against
     * this value.
     */
    protected String currentUserId = UserConfigManager.getInstance().getCurrentUser().getUserId();
    protected Integer newMessageCount = 0;
    protected List<ReceivedMessageBodyBean> messageBuffer = new ArrayList<ReceivedMessageBodyBean>();
    /**
     * Null-checked before every title change in this class, so screens without a title bar are
     * tolerated.
     */
    protected SnapTitleBar titleBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the services below are fetched. This order is the reason initData must not
        // use them.
        initData();
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // The lock is only created here. Nothing in onCreate acquires it.
        wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock (PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "BaseChatActivity");
        gson = new Gson();
    }



    /**
     * 当未连接时，点发送消息会提示连接中 标题栏显示连接中
     */
    protected void updateConnectionTitle() {
        // Changes the title only while disconnected and only if a title bar exists.
        // webSocketConnSuccess later puts the chat title back.
        if (!ImHelper.isConnected() && titleBar != null)
            titleBar.setTitle(getResources().getString(R.string.websocket_connectting));
    }

    /**
     * 打开图片选择器
     */
    public void openImageSelector() {
        ImageSelectorActivity.start(this,9,1,true,true,true,false);
    }

    /**
     * 打开获取位置信息
     */
    public void openLocationSelector() {
        // LocationSelectActivity starts with request code 4 only after location permission is
        // granted. A denial shows the permission explanation dialog instead.
        PermissionRequester.with(getActivity())
                .permissions(PermissionGroups.LOCATION)
                .request(new PermissionRequester.Callback() {
                    @Override
                    public void onGranted(int requestCode) {
                        startActivityForResult(new Intent(getActivity(), LocationSelectActivity.class), 4);
                    }

                    @Override
                    public void onDenied(int requestCode) {
                        showPermissionDeniedDlg(getString(R.string.permission_location_des), false);
                    }
                });
    }

    //发送名片消息
    public void pickContactToSend() {
        // Sets up the member picker for picking a single contact, with an empty exclusion list.
        Intent intent = new Intent();
        intent.setClass(getActivity(), SelectMembersActivity.class);
        SelectHelper.setSelectMode(intent);
        intent.putStringArrayListExtra("myExcludeUserIds", new ArrayList<String>());
        intent.putExtra("myMaxSelectMembers", 1);
        // The listener is registered before the picker starts, so it is already in place when the
        // user makes a selection. The callback reads result.get(0), which requires at least one
        // selected entry. It casts that entry to ContactsInfoVO, sends it as a card, then closes
        // the picker activities it was given.
        SelectHelper.setListener(new ImSelectCallback() {
            @Override
            public void onSelected(List<SelectBaseVO> result, List<Activity> activities) {
                ContactsInfoVO selected = (ContactsInfoVO) result.get(0);
                sendContactCard(selected);
                finishActivities(activities);
            }
        });
        startActivity(intent);
    }

    /**
     * 发送名片消息
     *
     * @param selected
     */
    public void sendContactCard(ContactsInfoVO selected) {
        // A null contact is ignored and nothing is sent.
        ReceivedMessageBodyBean msgBody = null;
        CardVO cardVO = null;
        if (selected != null) {
            cardVO = new CardVO(selected.getUserId(), selected.getUserName());
            //取名片信息
            List<PersonalInfoVO.DepInfo> depInfos = JsonUtils.fromJsonList(selected.getDeptInfos(), PersonalInfoVO.DepInfo.class);
            if (depInfos != null && depInfos.size() > 0) {
                for (PersonalInfoVO.DepInfo depInfo : depInfos) {
                    cardVO.setDepartName(depInfo.dept);
                    break;
                }
            } else {
                cardVO.setDepartName(getString(R.string.position_undefined));
            }
            msgBody = ImMessageHelper.getInstance().createCardMessage(getChatId(), getChatTitle(), getMessageType(), cardVO);
            // The message is added to the adapter and the list scrolled to its last row before
            // sending. The sent message therefore appears at once. Both image senders follow the
            // same order.
            chatAdapter.addMessage(msgBody);
            messageListView.setSelection(messageListView.getCount() - 1);
            ImMessageHelper.getInstance().sendMessage(msgBody);
        }
    }

    /**
     * 打开拍摄小视频界面
     */
    public void openVideoRecorder() {
        PermissionUtils.lastClickTime = System.currentTimeMillis();
        // The permission requests are nested. The recorder (request code 6) opens only when both
        // camera and microphone are granted, and each denial shows its own explanation text.
        PermissionRequester.with(getActivity())
                .permissions(PermissionGroups.CAMERA)
                .request(new PermissionRequester.Callback() {
                    @Override
                    public void onGranted(int requestCode) {
                        PermissionRequester.with(getActivity())
                                .permissions(PermissionGroups.MICROPHONE)
                                .request(new PermissionRequester.Callback() {
                                    @Override
                                    public void onGranted(int requestCode) {
                                        startActivityForResult(new Intent(getActivity(), SmallVideoRecorderActivity.class), 6);
                                    }

                                    @Override
                                    public void onDenied(int requestCode) {
                                        showPermissionDeniedDlg(getString(R.string.permission_microphone_des), false);
                                    }
                                });
                    }

                    @Override
                    public void onDenied(int requestCode) {
                        showPermissionDeniedDlg(getString(R.string.permission_camera_des), false);
                    }
                });
    }

    protected void deleteLocalSelectedMessage() {
        // Does nothing when no message is selected. Otherwise it passes the selection to
        // retryMessage and clears it.
        if (selectedMessage != null) {
            ImMessageHelper.getInstance().retryMessage(selectedMessage);
            selectedMessage = null;
        }
    }

    private ConfirmDialog confirmDialog = null;

    /**
     * Created once and reused. Each delete sets its message text and confirm listener again before
     * showing it.
     */
    public ConfirmDialog getConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
        }
        return confirmDialog;
    }

    /**
     * 删除消息
     */
    protected void deleteSelectedMessage() {
        if (selectedMessage != null) {
            // The selection is copied into a final local because selectedMessage is cleared below,
            // right after the request is issued and before any callback runs.
            final ReceivedMessageBodyBean msgBody = selectedMessage;
            showLoading();
            ImMessageHelper.getInstance().sendMessageWithCallback(msgBody, new ImCallback() {
                @Override
                public void onSuccess(Object params) {
                    //删除成功后 删除自己显示的界面
                    hideLoading();

                    // Removes the bean returned in the callback params, not the captured local,
                    // from both the static list and the adapter, then refreshes the view.
                    ReceivedMessageBodyBean b = (ReceivedMessageBodyBean) params;
                    messageList.remove(b);
                    chatAdapter.removeMessage(b);
                    chatAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int errCode, String errMsg) {
                    // On failure the message stays in the list and the server's error text is
                    // shown as a toast.
                    hideLoading();
                    ToastUtils.showToast(getActivity(), errMsg);
                }
            });
            selectedMessage = null;
        }
    }

    /**
     * 复制消息内容
     */
    protected void copySelectedMessage() {
        if (selectedMessage != null) {
            // The text comes from MessageUtils2.getMessageText. The selection is cleared after
            // copying.
            ClipData clipData = ClipData.newPlainText("text", MessageUtils2.getMessageText(selectedMessage));
            // With no selection, neither the toast nor the clipboard write happens.
            ToastUtils.showToast(getActivity(), R.string.copy_msg_success);
            clipboardManager.setPrimaryClip(clipData);
            selectedMessage = null;
        }
    }

    //消息内容是表情+文字时，表情处理
    protected List<ReceivedMessageBodyBean> convertMessages(List<MessageVO> messageVOList) {
        List<ReceivedMessageBodyBean> convertMsgList = new ArrayList<ReceivedMessageBodyBean>();
        List<Object> messageBodyStrs = new ArrayList<>();
        for (MessageVO message : messageVOList) {
            messageBodyStrs.add(message.getBody());
        }
        // Joins the bodies through List.toString, which yields "[a, b]". For example, bodies
        // {"id":"x"} and {"id":"y"} become [{"id":"x"}, {"id":"y"}], which Gson reads as an array
        // of beans. An empty input gives "[]" and therefore an empty list.
        convertMsgList = gson.fromJson(messageBodyStrs.toString(), new TypeToken<ArrayList<ReceivedMessageBodyBean>>() {
        }.getType());
        if (convertMsgList != null) {
            for (ReceivedMessageBodyBean msgBean : convertMsgList) {
                // A bean whose local status is 2 takes the status of the pending message with the
                // same id when ImManager holds one. Otherwise it is set to 1. Beans with any other
                // status are left unchanged.
                if (2 == msgBean.getLocalMsgStatus()) {
                    if (ImManager.getInstance().getPendingMessages().containsKey(msgBean.getId())) {
                        msgBean.setLocalMsgStatus(ImManager.getInstance().getPendingMessages().get(msgBean.getId()).getLocalMsgStatus());
                    } else {
                        msgBean.setLocalMsgStatus(1);
                    }
                }
            }

        }
        return convertMsgList;
    }

    /**
     * 开启发送压缩图片线程
     *
     * @param selectedImagePathMap
     */
    protected void sendCompressedImages(HashMap<Integer, String> selectedImagePathMap) {
        // Entries are sent in HashMap iteration order, which is not tied to insertion order. A
        // path equal to the text "null" shows a toast and returns at once. Later entries are then
        // skipped and selectedImagePaths is not cleared.
        Set<Map.Entry<Integer, String>> set = selectedImagePathMap.entrySet();
        for (Map.Entry<Integer, String> entry : set) {
            String imgPath = entry.getValue().toString();
            if (imgPath == null || imgPath.equals("null")) {
                Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                return;
            }
            sendCompressedImage(imgPath);
        }
        // Clears the selectedImagePaths field, whether or not that is the map that was passed in.
        selectedImagePaths.clear();
    }

    /**
     * 开启发送原图线程
     *
     * @param selectedImagePathMap
     */
    protected void sendImages(HashMap<Integer, String> selectedImagePathMap) {
        // Same flow as sendCompressedImages, but each path goes to sendImageMessage, which does
        // not compress.
        Set<Map.Entry<Integer, String>> set = selectedImagePathMap.entrySet();
        for (Map.Entry<Integer, String> entry : set) {
            String imgPath = entry.getValue().toString();
            if (imgPath == null || imgPath.equals("null")) {
                Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                return;
            }
            sendImageMessage(imgPath);
        }
        selectedImagePaths.clear();
    }

    /**
     * 发送图片消息
     *
     * @param imagePath
     */
    protected void sendImageMessage(String imagePath) {
        final String path = imagePath;
        // Message creation runs on a new thread. Adding to the adapter and sending are posted back
        // with runOnUiThread because the adapter and the ListView must be touched on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isBlank(path)) {
                    ToastUtils.showToast(getActivity(), "获取图片出错啦");
                } else {
                    final ReceivedMessageBodyBean messageBody = ImMessageHelper.getInstance().createImageMessage(getChatId(), getChatTitle(), getMessageType(), path, 1);
                    runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    chatAdapter.addMessage(messageBody);
                                    messageListView.setSelection(messageListView.getCount() - 1);
                                    ImMessageHelper.getInstance().sendMessage(messageBody);
                                }
                            }
                    );
                }
            }
        }).start();
    }

    /**
     * 发送图片消息 - 压缩图片
     *
     * @param imagePath
     */
    protected void sendCompressedImage(String imagePath) {
        final String path = imagePath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isBlank(path)) {
                    ToastUtils.showToast(getActivity(), "获取图片出错啦");
                } else {
                    // The image is first compressed into the app's compress directory. The message
                    // is then built from the returned compressed path, not the original.
                    String compressPath = ImageUtils2.compressImage(path, AppPaths.getCompressDir().getAbsolutePath());
                    final ReceivedMessageBodyBean messageBody = ImMessageHelper.getInstance().createImageMessage(getChatId(), getChatTitle(), getMessageType(), compressPath, 0);
                    runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    chatAdapter.addMessage(messageBody);
                                    messageListView.setSelection(messageListView.getCount() - 1);
                                    ImMessageHelper.getInstance().sendMessage(messageBody);
                                }
                            }
                    );
                }
            }
        }).start();
    }

    /**
     * The current image selection. It is cleared after a batch send completes without hitting a
     * "null" path.
     */
    protected HashMap<Integer, String> selectedImagePaths = new HashMap<>();

    //修改android语音消息播放扬声器和听筒声音
    //注册距离感应器
    public void registerProximitySensor(){
        // Registers this activity for proximity events at the normal delay. Nothing in this class
        // calls it, so callers decide when to start listening.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    //注销距离感应器
    public void unregisterProximitySensor(){
        // Removes this listener from every sensor it was registered for. onDestroy calls it.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float its[] = event.values;
        if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            Log.d("BaseChatActivity", "its[0]:" + its[0]);
            // A reading of exactly 0.0 is treated as near and anything else as far. Switching
            // happens only while audio is playing and the speaker setting is on. For example, with
            // playback running and speaker mode on, 0.0 routes sound to the earpiece and a later
            // non-zero reading routes it back to the speaker. With speaker mode off, neither
            // branch changes anything.
            if (its[0] == 0.0) { //贴近手机
                if(AudioPlayerController.playing && UserConfigManager.getInstance().getPersonalSetting().isModeVoicePlaySpaker()){
                        AudioPlayerController.useEarpiece();
                }

            } else {//远离手机
                Log.d("BaseChatActivity", "hands moved");
                if(AudioPlayerController.playing && UserConfigManager.getInstance().getPersonalSetting().isModeVoicePlaySpaker()){
                    AudioPlayerController.useSpeaker();
                }

            }
        }
    }

    /**
     * Required by SensorEventListener. Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 长按消息框弹框，并响应弹框内各回调操作
     *
     * @param event
     */
    @UIEventHandler(UIEventType.UIChatMessageBubbleLongClick)
    public void eventOnUIChatMessageBubbleLong(final UIEvent event) {
        // The pressed message comes from the event's "message" data. If canOperateMessage rejects
        // it, no items are added and no dialog appears.
        final ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) event.getData("message");
        //更新长按弹框item
        List<ContextMenuDialog.ContextMenuItem> items = new ArrayList<ContextMenuDialog.ContextMenuItem>();
        ContextMenuDialog.ContextMenuItem item;
        if (canOperateMessage(bean)) {
            selectedMessage = bean;
            if (MessageUtils2.isForwardable(bean)) {
            }

            // The "Collect" entry is offered for messages that are neither meeting nor discussion
            // types and are either plain text (empty category and not micro_app_msg) or of the
            // file, CloudFile, image or public_account_article category. Because && binds tighter
            // than ||, a message of type "url" also qualifies on its own.
            if (!TextUtils.equals("meeting", bean.getMessage().getType())&&
                    !TextUtils.equals("discussion", bean.getMessage().getType())&&
                (TextUtils.equals("", MessageUtils2.getMessageCategory(bean)) && !TextUtils.equals("micro_app_msg", bean.getType())
                    || (TextUtils.equals("file", MessageUtils2.getMessageCategory(bean))) || TextUtils.equals("CloudFile", MessageUtils2.getMessageCategory(bean))
                        || TextUtils.equals("image", MessageUtils2.getMessageCategory(bean))
                    || TextUtils.equals("public_account_article", MessageUtils2.getMessageCategory(bean)))
                        || TextUtils.equals("url", bean.getMessage().getType())){
                    item = new ContextMenuDialog.ContextMenuItem(getString(R.string.collect_msg), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 云文件需先确认文件仍存在
                            if (StringUtils.isEqual("CloudFile", MessageUtils2.getMessageCategory(bean))) {
                                // CloudFile messages first ask the server whether the file still
                                // exists. The action label is passed so checkMessageThenAct knows
                                // which step to run afterwards.
                                checkMessageThenAct(bean, getMessageType(), getString(R.string.collect_msg));
                            } else {
                                collectMessage(bean);
                            }
                        }
                    });
                    items.add(item);
                }
            //text类型消息复制
            if(!TextUtils.equals("meeting", bean.getMessage().getType())&&
                    !TextUtils.equals("discussion", bean.getMessage().getType())&&
                    !TextUtils.equals("url", bean.getMessage().getType())&&
                   !TextUtils.equals("micro_app_msg", bean.getType())&&
                    StringUtils.isEqual("",MessageUtils2.getMessageCategory(bean))){
                    item = new ContextMenuDialog.ContextMenuItem(getString(R.string.copy_msg), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            copySelectedMessage();
                        }
                    });
                    items.add(item);
                }else if (StringUtils.isEqual("file", MessageUtils2.getMessageCategory(bean))) {
                String voiceChoice = "";
                // The label names the mode the toggle will switch to, which is the opposite of the
                // current setting.
                if(UserConfigManager.getInstance().getPersonalSetting().isModeVoicePlaySpaker()){
                    //当前是扬声器
                    voiceChoice = getString(R.string.use_voice_msg_mode_earphone);// 切换为听筒播放
                }else{
                    voiceChoice = getString(R.string.use_voice_msg_mode_spaker);//切换为扬声器播放
                }
                item = new ContextMenuDialog.ContextMenuItem(voiceChoice, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips and saves the speaker setting. onSensorChanged reads that same
                        // setting, so the toggle also decides whether proximity switching applies.
                        PersonalSettingVO personalSettingVO = UserConfigManager.getInstance().getPersonalSetting();
                        personalSettingVO.setModeVoicePlaySpaker(!personalSettingVO.isModeVoicePlaySpaker());
                        UserConfigManager.getInstance().savePersonalSetting(personalSettingVO);
                    }
                });
                items.add(item);
            }

            // "Forward" follows rules close to those for Collect. It also accepts the
            // public_account category but not "file", and "url" type messages qualify regardless.
            if(!TextUtils.equals("meeting", bean.getMessage().getType())&&
                    !TextUtils.equals("discussion", bean.getMessage().getType())&&(StringUtils.isEqual("",MessageUtils2.getMessageCategory(bean)) && !TextUtils.equals("micro_app_msg", bean.getType())
                    || StringUtils.isEqual("image", MessageUtils2.getMessageCategory(bean))
                    || StringUtils.isEqual("CloudFile",MessageUtils2.getMessageCategory(bean)) || TextUtils.equals("public_account", MessageUtils2.getMessageCategory(bean))
                    || TextUtils.equals("public_account_article", MessageUtils2.getMessageCategory(bean))) || TextUtils.equals("url", bean.getMessage().getType()) ) {
                item = new ContextMenuDialog.ContextMenuItem(getString(R.string.forward_msg), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedMessage != null) {
                            // 云文件需先确认文件仍存在
                            if (StringUtils.isEqual("CloudFile",MessageUtils2.getMessageCategory(bean))) {
                                checkMessageThenAct(bean, getMessageType(), getString(R.string.forward_msg));
                            } else {
                                ContactHelper.forwardMessageToContacts(getActivity(), null, null, selectedMessage);
                            }
                        }
                    }
                });
                items.add(item);
            }


            // "Delete" is always offered for an operable message. The confirm listener checks
            // selectedMessage again, so a selection cleared in the meantime deletes nothing.
            item = new ContextMenuDialog.ContextMenuItem(getString(R.string.delete_msg), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialog dialog = getConfirmDialog();
                    dialog.setMessage(R.string.confirm_delete_message);
                    dialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (selectedMessage != null) {
                                deleteSelectedMessage();
                            }
                        }
                    });
                    dialog.show();
                }
            });
            items.add(item);
            //消息发送120秒内可撤回
            if (TextUtils.equals(bean.getSender(), currentUserId) &&
                    bean.getLocalMsgStatus() == 0 &&
                    (System.currentTimeMillis() - bean.getTime()) <= (120*1000)
                    &&!TextUtils.equals("meeting", bean.getMessage().getType())&&
                    !TextUtils.equals("discussion", bean.getMessage().getType())) {
                item = new ContextMenuDialog.ContextMenuItem(getString(R.string.recall_msg), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        recallMessage(bean);
                    }
                });
                items.add(item);
            }
        }

        // The dialog is built only when at least one entry exists. layoutItems runs after all
        // entries have been added.
        if (items.size() > 0) {
            ContextMenuDialog dlg = new ContextMenuDialog(getActivity());
            for (ContextMenuDialog.ContextMenuItem mitem : items) {
                dlg.addItem(mitem);
            }
            dlg.layoutItems();
            dlg.show();
        }
    }

    /**
     * Gates the whole long-press menu. Returning false means no menu opens and the selection stays
     * unchanged.
     */
    protected abstract boolean canOperateMessage(final ReceivedMessageBodyBean bean);

    /**
     * 消息撤回接口
     *
     * @param bean
     */
    private void recallMessage(final ReceivedMessageBodyBean bean) {
        // Without a network connection the request is skipped and a toast is shown.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(BaseChatActivity.this, getString(R.string.network_error));
            return;
        }
        String recallUrl = "";
        // A message of type "user" uses the single-chat recall URL with the recipient as the chat
        // object. Any other type uses the group URL with the discussion group id.
        recallUrl = TextUtils.equals(bean.getType(), "user") ? ApiUrls.getRecallSingleUrl() : ApiUrls.getRecallGroupUrl();
        RequestParams params = new RequestParams();
        params.put("chatObjectId", TextUtils.equals(bean.getType(), "user") ? bean.getRecipient() : bean.getDiscussionGroupId());
        params.put("recordId", bean.getId());
        params.put("deviceType", "android");
        ApiClient.postWithTenant(recallUrl, params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(final JSONObject json) {
                hideLoading();
                //界面修改在成功后修改，未做
            }

            @Override
            public void onFailure(Throwable throwable, String str) {
                hideLoading();
                ToastUtils.showToast(BaseChatActivity.this, getString(R.string.network_error));
            }
        });
    }

    /**
     * 收藏消息接口
     *
     * @param bean
     */
    private void collectMessage(final ReceivedMessageBodyBean bean) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(BaseChatActivity.this, getString(R.string.network_error));
            return;
        }

        // The COLLECT event is recorded before the request is sent, so it is logged even if the
        // request later fails.
        Analytics.recordEvent("COLLECT");

        RequestParams params = new RequestParams();
        params.put("id", bean.getId());
        params.put("type", bean.getType());
        ApiClient.postWithTenant(ApiUrls.getCollectionSaveUrl(), params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(final JSONObject json) {
                hideLoading();
                try {
                    // The server's "msg" text is shown as a toast. If that key is missing, the
                    // JSONException is only printed and no toast appears.
                    ToastUtils.showToast(BaseChatActivity.this, json.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String str) {
                hideLoading();
                ToastUtils.showToast(BaseChatActivity.this, getString(R.string.network_error));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the sensor listener first. The wake lock is released and set to null only
        // while it is held.
        unregisterProximitySensor();
        if (sensorManager != null && wakeLock.isHeld()) {
            // 回收锁
            wakeLock.release();
            wakeLock = null;
        }
    }


    /**
     * 若是文件，判断文件是否存在
     *
     * @param bean
     */
    private void checkMessageThenAct(final ReceivedMessageBodyBean bean, final String title, final String action) {
        String url = ApiUrls.getFileExistUrl();
        RequestParams requestParams = new RequestParams();
        // Asks the server about the file by the uId of the message's fmfb part. The title
        // parameter is not used in the request.
        requestParams.put("id", bean.getMessage().getFmfb().getuId());
        ApiClient.postWithTenant(url, requestParams, new JsonResponseHandler()  {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(final JSONObject json) {
                hideLoading();
                try {
                    // The action is chosen by comparing it with the forward_msg and collect_msg
                    // strings, so callers must pass exactly one of those labels. An "exist" value
                    // other than "1" or "0" does nothing.
                    if (json.getString("exist").equals("1")) { // 存在

                        if (action.equals(getString(R.string.forward_msg))) {
                            // Forwards selectedMessage as it stands when the response arrives, not
                            // the bean passed in.
                            ContactHelper.forwardMessageToContacts(getActivity(), null, null, selectedMessage);
                        }else if (action.equals(getString(R.string.collect_msg))) {
                            collectMessage(bean);
                        }
                    } else if (json.getString("exist").equals("0")) {
                        if (action.equals(getString(R.string.forward_msg))) {
                            ToastUtils.showToast(BaseChatActivity.this, getString(R.string.can_not_forward_for_delete));
                        }else if (action.equals(getString(R.string.collect_msg))) {
                            ToastUtils.showToast(BaseChatActivity.this, getString(R.string.can_not_forward_for_collect));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String str) {
                hideLoading();
                ToastUtils.showToast(BaseChatActivity.this, getString(R.string.network_error));
            }
        });
    }

    /**
     * Empty hook. refreshChatMessage calls it only for MicroAppChatActivity once the adapter has
     * no messages left.
     */
    protected void onChatMessagesEmpty() {

    }

    /**
     * 从当前会话中移除已删除的消息
     * @param event
     */
    @UIEventHandler(UIEventType.RefreshChatMessage)
    public void refreshChatMessage(UIEvent event) {
        // The event carries the deleted beans plus the target id and message type. It is applied
        // only when both match this screen, and a null list is ignored.
        List<ReceivedMessageBodyBean> bodyBeanList = (List<ReceivedMessageBodyBean>) event.getData("deletedMsgBodyBean");
        String chatId = event.getString("targetId");
        String messageType = event.getString("messageType");
        if (StringUtils.isEqual(chatId, getChatId()) && StringUtils.isEqual(messageType, getMessageType())) {
            if (bodyBeanList != null) {
                messageList.removeAll(bodyBeanList);
                chatAdapter.removeMessages(bodyBeanList);
                chatAdapter.notifyDataSetChanged();

                if (this instanceof MicroAppChatActivity && chatAdapter.getMessages().size() <= 0) {
                    onChatMessagesEmpty();
                }
            }
        }
    }

    @UIEventHandler(UIEventType.WebSocketStartConn)
    public void startConnWebSocket(UIEvent event) {
        // Returns early when there is no activity. Otherwise the title change is posted to the UI
        // thread, so the event may be delivered from another thread.
        if (getActivity()==null){
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleBar != null) {
                    titleBar.setTitle(getResources().getString(R.string.websocket_connectting));
                }
            }
        });

    }

    @UIEventHandler(UIEventType.WebSocketConnSuccess)
    public void webSocketConnSuccess(UIEvent event) {
        // Restores the chat title that updateConnectionTitle and startConnWebSocket replaced,
        // posting the change to the UI thread in the same way.
        if (getActivity()==null){
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleBar != null) {
                    titleBar.setTitle(getChatTitle());
                }
            }
        });

    }

    private MessageDialog messageDialog = null;

    /**
     * One dialog is created lazily and reused. Each call replaces its text and confirm listener,
     * and show is called only when it is not already visible, so repeated calls just update the
     * open dialog.
     */
    protected void showMessageDialog(String html) {
        if (messageDialog == null) {
            messageDialog = new MessageDialog(getActivity());
        }
        messageDialog.setMessage(html);
        messageDialog.setCancelable(true);
        messageDialog.setCanceledOnTouchOutside(true);

        messageDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageDialog.isShowing())
                    messageDialog.dismiss();
            }
        });

        if (!messageDialog.isShowing())
            messageDialog.show();
    }

    /**
     * 切换到语音输入
     */
    protected void switchToVoiceInput() {
        // On microphone grant, the text input, emoji panel and keyboard button are hidden and the
        // voice and record buttons are shown. Each view is null-checked because a subclass may not
        // provide it.
        PermissionRequester.with(getActivity())
                .permissions(PermissionGroups.MICROPHONE)
                .request(new PermissionRequester.Callback() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (inputEditText != null)
                            inputEditText.setVisibility(View.GONE);
                        if (emojiLayout != null)
                            emojiLayout.setVisibility(View.GONE);
                        if (keyboardButton != null)
                            keyboardButton.setVisibility(View.GONE);
                        if (voiceButton != null)
                            voiceButton.setVisibility(View.VISIBLE);
                        if (audioButton != null)
                            audioButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDenied(int requestCode) {
                        showPermissionDeniedDlg(getString(R.string.permission_microphone_des), false);
                    }
                });
    }

    /**
     * 启动相机程序取图片
     */
    public void openCamera(){
        PermissionUtils.lastClickTime = System.currentTimeMillis();
        PermissionRequester.with(getActivity()).permissions(PermissionGroups.CAMERA).request(new PermissionRequester.Callback() {
            @Override
            public void onGranted(int requestCode) {
                File tmpDir = AppPaths.getCameraDir();
                // The photo file is named after the current time in milliseconds inside the camera
                // directory. It is then passed with request code 1 to
                // IntentHelper.startCameraCapture.
                File takePhoto = new File(tmpDir, System.currentTimeMillis() + ".jpg");
                IntentHelper.startCameraCapture(getActivity(), takePhoto, 1);
            }

            @Override
            public void onDenied(int requestCode) {
                showPermissionDeniedDlg(getString(R.string.permission_camera_des), false);
            }
        });

    }

}

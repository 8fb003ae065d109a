/*
 * Runs a one-to-one chat in which messages are stored locally, shown once, then removed from the
 * list and the database when their time-to-live ends, or five seconds after a voice note has
 * played. Every UI change goes through MessageHandler, which takes numbered messages from the IM
 * topic listeners, the UI event handlers, the broadcast receiver, the Timer-driven countdown and
 * the send paths. Sending first saves a MessageVO, which posts a reload of the conversation. It
 * then uploads any image or voice file and, when the response code is 0, sends the IM message
 * under the same bean id. The chat bar only appears once the peer is reported online and, in
 * friend-only mode, is a friend. While the screen waits, a 60-second countdown runs and calls
 * back() at zero unless an online status resets it.
 */
package com.neusoft.snap.activities.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.google.gson.Gson;
import com.neusoft.libuicustom.utils.DisplayUtils;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.TipDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.MessageFileInfo;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.adapter.ChatMessageAdapter2;
import com.neusoft.snap.adapter.PhotoAdapter;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.fragments.ImListFragment;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.utils.ImageListLoader;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.AudioPlayerController;
import com.neusoft.snap.views.AudioRecorderButton;
import com.neusoft.snap.vo.MessageVO;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.belrorix.emoji.EmojiconEditText;
import com.belrorix.emoji.EmojiconListeners;
import com.belrorix.emoji.EmojiconsFragment;
import com.belrorix.emoji.emoji.Emojicon;
import com.permission.runtime.request.PermissionGroups;
import com.permission.runtime.request.PermissionRequester;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityChatActivity extends NmafFragmentActivity implements View.OnClickListener,
        EmojiconListeners.OnEmojiconClickListener, EmojiconsFragment.OnEmojiconBackspaceListener {

    /**
     * Peer user id from the userId extra. It keys the conversation, the topic string of each IM
     * listener, and the per-peer folder used when received voice files are deleted.
     */
    public String targetUserId = "";
    /**
     * Value of the from intent extra, default 0; initViews keeps the intro panel visible only when
     * it equals 4.
     */
    private int fromType;// 标志位,从无条件聊天进来的
    private ImageView backgroundView;

    private ListView messageList;
    private ChatMessageAdapter2 messageAdapter;
    private TextView inviteText;
    private TextView infoText;
    private Button sendButton;
    private Button addButton;
    private Button emoButton;
    private Button keyboardButton;
    private Button voiceButton;
    private AudioRecorderButton audioButton;
    private EmojiconEditText inputEdit;
    private LinearLayout chatBarContainer;
    private LinearLayout introLayout;
    private LinearLayout moreLayout;
    private LinearLayout addLayout;
    private LinearLayout emoLayout;
    private ScrollView scrollView;
    private TextView pictureText;
    private TextView cameraText;
    private TextView locationText;
    private RecyclerView photoList;
    private LinearLayout sendPicLayout, sendTypeLayout;
    private TextView sendPicButton;
    private TextView cancelPicButton;
    /**
     * Gallery-strip selection, mapping position to file path. It is rebuilt from the adapter's map
     * on each selection change and cleared once sendPhotos finishes its loop without an early
     * return.
     */
    private HashMap<Integer, String> selectedPhotos = new HashMap<>();// 存放已选中的Item position，如果未选中为null
    PhotoAdapter photoAdapter;
    /**
     * Captured when the activity object is constructed; used as the sender of every outgoing
     * message, as one half of the conversation key, and to tell own files from the peer's when
     * deleting.
     */
    private String currentUserId = UserConfigManager.getInstance().getCurrentUser().getUserId();
    private String friendName = "";
    /**
     * Sum of the byte lengths of the selected photos. It is recomputed from zero on every
     * selection change and shown on the send-original button.
     */
    private long picSizeTotal;// 图片总大小
    /**
     * Last known peer status, set by handler cases 3 and 15. The friend-accept handler reads it to
     * decide between opening the chat bar and showing the waiting text.
     */
    private boolean userOnline = false;
    private TextView waitUserComment;
    /**
     * Same list object handed to ChatMessageAdapter2; entries change here only through the
     * adapter's add and remove calls.
     */
    private List<ReceivedMessageBodyBean> messages = new ArrayList<>();
    private LinearLayout waitUserContainer;
    /**
     * Output folder for compressed photos written by saveBitmapToFile; it is created on first use.
     */
    private String imageDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/snap_im/images/";
    /**
     * Path of the latest camera shot, replaced by its compressed copy before the upload starts.
     */
    private String pendingImagePath = "";
    private String imageUploadUrl = "image/upload";
    private String voiceUploadUrl = "mobile/file/voice/upload";
    private String uploadedImageId = "";
    private String uploadedFileId = "";
    private RequestParams requestParams;
    /**
     * Root folder under external storage. deleteMessageFiles rebuilds a peer's received voice file
     * path from it as root + peer id + separator + file id + dot + extension.
     */
    private static String imRootDir = Environment.getExternalStorageDirectory().getAbsoluteFile()
            + "/snap_im/";
    /**
     * Rounds a recording length to one decimal, e.g. 3.46 seconds becomes "3.5". The US symbols
     * keep a dot as the separator, so Double.parseDouble can read the text back even in locales
     * that write a comma.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("######0.0", new DecimalFormatSymbols(Locale.US));
    private SnapDBManager dbManager;

    private ImManager imManager;
    /**
     * Oid of the last message added to the list. 0 means nothing is loaded yet, which makes
     * handler case 1 fetch unread messages instead of querying with this oid.
     */
    private long lastOid = 0;
    /**
     * Initialised from ContactHelper in onCreate and changed by the friend accept and delete
     * events; it only affects the UI when friend-only chat is enabled.
     */
    public boolean isFriend = false;// 本人与对方用户的朋友关系
    private Gson gson = null;
    private TextView sendPicTwoText;
    /**
     * A new receiver is created on every onStart and unregistered in onStop, so broadcasts are
     * only handled while the activity is started.
     */
    private SecReceiver receiver = null;

    protected void onStart() {
        super.onStart();
        IntentFilter intentFile = new IntentFilter();
        // SecReceiver reads the msg extra of this broadcast to choose between a list reload and a
        // delayed voice removal.
        intentFile.addAction("com.neusoft.snap.SEC_MESSAGE");
        receiver = new SecReceiver();
        registerReceiver(receiver, intentFile);
    }

    //**********************倒计时方法 start*************************
    private long getRemainingMillis(MessageVO messageVO) {
        // Time left before a message expires, clamped at zero. An endDate 10,000 ms after now
        // gives 10,000; an endDate already passed gives 0, as does a null message, so the delayed
        // removal then runs on the next loop turn.
        if (messageVO != null) {
            long now = new Date().getTime();
            long millis = messageVO.getEndDate() - now;
            return millis < 0 ? 0 : millis;
        }
        return 0;
    }

    /**
     * Message id to expiry time, filled as messages are listed in case 1 and emptied entry by
     * entry in deleteMessageFiles.
     */
    private Map<String, Long> messageExpireMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_security_chat);

        dbManager = SnapDBManager.getInstance(SnapApplication.getInstance());
        gson = new Gson();
        messageExpireMap = new HashMap<>();

        // FLAG_SECURE 能够防止设备截屏和录屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setBackgroundDrawableResource(android.R.color.white);
        // userId and name identify the peer; from defaults to 0 when the extra is absent.
        targetUserId = getIntent().getStringExtra("userId");
        friendName = getIntent().getStringExtra("name");
        fromType = getIntent().getIntExtra("from", 0);
        isFriend = ContactHelper.isFriendRelation(targetUserId);
        // The adapter must exist before initViews, which attaches it to the ListView.
        messageAdapter = new ChatMessageAdapter2(this, messages, targetUserId);
        //init views
        initViews();
        imManager = ImManager.getInstance();
        // Three IM hooks are set up here: the open app topic, a one-shot online-status query for
        // this peer whose answer reaches case 3, and status-change pushes that reach case 15.
        imManager.registerSubscriber(openListener);
        List<String> receivers = new ArrayList<String>();
        receivers.add(targetUserId);
        imManager
                .subscribe(Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr(), receivers,
                        onlineStatusListener);
        imManager.registerSubscriber(onlineChangeListener);

        // Starts handler case 1 after setup. It sends the invite if one is needed and loads the
        // stored messages, with all views already found.
        handler.sendEmptyMessage(1);
    }

    @UIEventHandler(UIEventType.WebSocketConnSuccess)
    public void eventOnSocketConnSuccess() {
        // Repeats the status query and the change subscription from onCreate whenever a WebSocket
        // connection succeeds, so a fresh status answer reaches case 3.
        List<String> receivers = new ArrayList<String>();
        receivers.add(targetUserId);
        imManager
                .subscribe(Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr(), receivers,
                        onlineStatusListener);

        imManager.registerSubscriber(onlineChangeListener);
    }

    /**
     * Main-thread dispatcher for every state change on this screen. It holds the activity weakly,
     * so delayed expiry messages queued for a whole message lifetime do not keep a finished
     * activity reachable. It ignores messages once the activity reports itself destroyed. Codes: 1
     * and 11 load messages, 3 handles the status-query answer, 15 a status change, 10 removes an
     * expired message, 17 delays a voice removal, and MSG_WHAT_COUNTDOWN shows a countdown tick.
     */
    static class MessageHandler extends Handler {
        WeakReference<SecurityChatActivity> activityRef;

        MessageHandler(SecurityChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SecurityChatActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.isDestoryedActivity()) {
                Log.e("snap_im_error", "SecurityChatActivity is destoryed");
                return;
            }
            Integer online_status = -1;
            switch (msg.what) {
                // 11 comes from saveMessageToDb after every send; 1 comes from onCreate,
                // incoming-message events and the reached broadcast. Both run the same invite
                // check and load.
                case 11:
                case 1:
                    //add security invite
                    if (null == MessageUtils2
                            .getCachedMessage("security", activity.targetUserId,
                                    ImListFragment.getRecentMessages()) && ImHelper.checkConnected(true)) {
                        ImManager.getInstance().sendSecurityInvite(activity.targetUserId);
                        Log.d("wwwww", "send invite msg");
                    }

                    // Both user ids are combined into the conversation key that the two database
                    // queries below take.
                    String conversationId = MessageUtils2
                            .makeSortedPairKey(activity.currentUserId, activity.targetUserId);
                    List<MessageVO> messageList;
                    // The first load, with lastOid still 0, asks for unread messages; later loads
                    // query the conversation with the last listed oid.
                    if (activity.lastOid > 0) {
                        messageList = activity.dbManager
                                .getSecurityMessages(conversationId, activity.lastOid);
                    } else {
                        messageList = activity.dbManager.getUnreadSecurityMessages(conversationId);
                    }
                    if (messageList != null && messageList.size() > 0) {
                        // The first messages to arrive hide the intro panel, but only while the
                        // invite text is still visible.
                        if (activity.inviteText.getVisibility() == View.VISIBLE) {
                            activity.introLayout.setVisibility(View.GONE);
                            activity.inviteText.setVisibility(View.GONE);
                            activity.infoText.setVisibility(View.GONE);
                        }
                        for (final MessageVO mvo : messageList) {
                            Log.d("SecurityChatActivity", " " + "Receive: " + mvo);
                            try {
                                ReceivedMessageBodyBean messageBody = activity.gson
                                        .fromJson(mvo.getBody(), ReceivedMessageBodyBean.class);

                                long now = new Date().getTime();
                                // Reading starts the clock. An unread row gets now as its date and
                                // now plus its ttl as endDate, e.g. ttl 30,000 read at time T
                                // expires at T + 30,000, and it is marked read. A self-sent row is
                                // therefore shown on the pass that marks it read; when it comes
                                // back already read on a later pass it is skipped.
                                if (0 == mvo.getReadState()) {
                                    //未读状态
                                    mvo.setDate(now);
                                    mvo.setEndDate(now + mvo.getTtl());
                                    mvo.setReadState(1);
                                } else if (MessageUtils2.isSentBySelf(messageBody)
                                        && 1 == mvo.getReadState()) {
                                    //自己发送且已读的消息不再显示
                                    continue;
                                }
                                activity.messageAdapter.addMessage(messageBody);
                                // Only messages that are actually listed update the expiry map and
                                // lastOid.
                                activity.messageExpireMap.put(mvo.getMid(), mvo.getEndDate());
                                activity.lastOid = mvo.getOid();

                                //文字与图片消息到期后从列表中删除
                                ReceivedMessageFileBean receivedMessageFileBean = messageBody
                                        .getMessage().getFmfb();
                                // Timed removal is scheduled only when the file bean has an empty
                                // id, as with text, or comes from image. Attachments with an id
                                // from any other source, such as voice notes marked file, wait for
                                // the playback broadcast and case 17 instead.
                                if (!(TextUtils.isEmpty(receivedMessageFileBean.getId()) || "image"
                                        .equals(receivedMessageFileBean.getFrom()))) {
                                    continue;
                                }
                                Message msgObj = new Message();
                                msgObj.what = 10;
                                msgObj.obj = messageBody;
                                // The delay is the remaining lifetime, or 0 if it has already
                                // passed, so an expired message is removed right after it is
                                // added.
                                this.sendMessageDelayed(msgObj, activity.getRemainingMillis(mvo));

                            } catch (Exception e) {
                                // A body that fails to parse, or lacks its message or file bean,
                                // is logged and skipped, and the loop goes on with the next row.
                                Log.e("SecurityChatActivity", "对象转换出现异常", e);
                            }
                        }
                        // Scrolls to the newest entry, then writes read state and dates back for
                        // every row fetched, including the ones that were skipped.
                        activity.messageList
                                .setSelection(activity.messageList.getCount() - 1);
                        activity.dbManager.updateMessages(messageList);
                    }
                    break;
                // Answer to the one-shot status query. The listener sends -2 when the reply lists
                // no users, and that value falls into the offline branch like 0.
                case 3:
                    //查询对方在线状态的结果
                    Integer onlineStatusType = (Integer) msg.obj;
                    Log.d("在不在线呢。。。mHandler", "User:" + activity.friendName + "--" + onlineStatusType);
                    // Values 1, 2 and 3 count as online. The bar opens unless friend-only mode is
                    // on and the peer is not a friend.
                    if (2 == onlineStatusType || 3 == onlineStatusType || 1 == onlineStatusType) {
                        //online
                        activity.resetCountdown();
                        activity.userOnline = true;
                        activity.backgroundView.setBackgroundDrawable(activity.getResources()
                                .getDrawable(R.drawable.security_chat_bg_online));
                        if (UserConfigManager.getInstance().isFriendChatOnly()) {
                            if (activity.isFriend) {
                                activity.waitUserContainer.setVisibility(View.GONE);
                                activity.chatBarContainer.setVisibility(View.VISIBLE);
                            } else {
                                activity.tipText = activity.getResources()
                                        .getString(R.string.not_friend);
                                activity.tipText = String
                                        .format(activity.tipText, activity.friendName);
                                activity.waitUserComment.setText(activity.tipText);
                                activity.waitUserContainer.setVisibility(View.VISIBLE);
                                activity.chatBarContainer.setVisibility(View.GONE);
                            }
                        } else {
                            activity.waitUserContainer.setVisibility(View.GONE);
                            activity.chatBarContainer.setVisibility(View.VISIBLE);
                        }

                    } else {
                        //offline
                        activity.userOnline = false;
                        // Unlike case 15, this offline branch does not restart the countdown; the
                        // one started in initChatBar keeps running unless something reset it.
                        activity.backgroundView.setBackgroundDrawable(activity.getResources()
                                .getDrawable(R.drawable.security_chat_bg_offline));
                        if (UserConfigManager.getInstance().isFriendChatOnly()) {
                            if (activity.isFriend) {
                                activity.tipText = activity.getResources().getString(
                                        R.string.private_chat_wait_person_and_have_noticed);
                            } else {
                                activity.tipText = activity.getResources()
                                        .getString(R.string.not_friend);
                            }
                            activity.tipText = String.format(activity.tipText, activity.friendName);
                            activity.waitUserComment.setText(activity.tipText);
                            activity.waitUserContainer.setVisibility(View.VISIBLE);
                            activity.chatBarContainer.setVisibility(View.GONE);
                        } else {
                            activity.tipText = activity.getResources().getString(
                                    R.string.private_chat_wait_person_and_have_noticed);
                            activity.tipText = String.format(activity.tipText, activity.friendName);
                            activity.waitUserComment.setText(activity.tipText);
                            activity.waitUserContainer.setVisibility(View.VISIBLE);
                            activity.chatBarContainer.setVisibility(View.GONE);
                        }
                    }
                    break;
                // Pushed status change parsed in onlineChangeListener. 1 to 3 mean online and 0
                // means offline; any other value leaves the screen unchanged.
                case 15:
                    //对方上下线的时候调用这个方法
                    Integer onlineType = (Integer) msg.obj;
                    switch (onlineType) {
                        case 1:
                        case 2:
                        case 3:
                            activity.userOnline = true;
                            activity.backgroundView.setBackgroundDrawable(activity.getResources()
                                    .getDrawable(R.drawable.security_chat_bg_online));
                            // Going online cancels the countdown and restores the normal title
                            // before the bar is shown.
                            activity.resetCountdown();
                            activity.titleBar.setTitle(activity.getResources().getString(
                                    R.string.online_msg));
                            if (UserConfigManager.getInstance().isFriendChatOnly()) {
                                if (activity.isFriend) {
                                    activity.waitUserContainer.setVisibility(View.GONE);
                                    activity.chatBarContainer.setVisibility(View.VISIBLE);
                                    Toast.makeText(activity, activity.friendName + "已经上线",
                                            Toast.LENGTH_SHORT).show();
                                    ;
                                } else {
                                    activity.tipText = activity.getResources()
                                            .getString(R.string.not_friend);
                                    activity.tipText = String
                                            .format(activity.tipText, activity.friendName);
                                    activity.waitUserComment.setText(activity.tipText);
                                    activity.waitUserContainer.setVisibility(View.VISIBLE);
                                    activity.chatBarContainer.setVisibility(View.GONE);
                                }
                            } else {
                                activity.waitUserContainer.setVisibility(View.GONE);
                                activity.chatBarContainer.setVisibility(View.VISIBLE);
                                Toast.makeText(activity, activity.friendName + "已经上线",
                                        Toast.LENGTH_SHORT).show();
                                ;
                            }

                            break;
                        case 0: {
                            activity.userOnline = false;
                            activity.backgroundView.setBackgroundDrawable(activity.getResources()
                                    .getDrawable(R.drawable.security_chat_bg_offline));
                            // The countdown restarts for a friend, or for anyone when friend-only
                            // mode is off. A non-friend in friend-only mode only gets the
                            // not-friend text.
                            if (UserConfigManager.getInstance().isFriendChatOnly()) {
                                if (activity.isFriend) {
                                    activity.tipText = activity.getResources().getString(
                                            R.string.private_chat_person_offline_and_wait);
                                    activity.startCountdown();
                                } else {
                                    activity.tipText = activity.getResources()
                                            .getString(R.string.not_friend);
                                }
                                activity.tipText = String.format(activity.tipText,
                                        activity.friendName);
                                activity.waitUserComment.setText(activity.tipText);
                                activity.waitUserContainer.setVisibility(View.VISIBLE);
                                activity.chatBarContainer.setVisibility(View.GONE);
                            } else {
                                activity.tipText = activity.getResources().getString(
                                        R.string.private_chat_person_offline_and_wait);
                                activity.startCountdown();
                                activity.tipText = String.format(activity.tipText,
                                        activity.friendName);
                                activity.waitUserComment.setText(activity.tipText);
                                activity.waitUserContainer.setVisibility(View.VISIBLE);
                                activity.chatBarContainer.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                    break;

                // Removes an expired message from the adapter and keeps the list scrolled to the
                // end. It then deletes the message's local file, if any, and its database row.
                case 10:
                    try {
                        ReceivedMessageBodyBean messageBody = (ReceivedMessageBodyBean) msg.obj;

                        activity.messageAdapter.removeMessage(messageBody);
                        activity.messageList
                                .setSelection(activity.messageList.getCount() - 1);
                        activity.deleteMessageFiles(messageBody);
                    } catch (Exception e) {
                        Log.e("SecurityChatActivity", "对象转换出现异常", e);
                    }
                    break;

                // Turns the playback notice into a case 10 message for the same body object,
                // delivered after a 5000 ms delay.
                case 17:
                    //语音播放完5秒钟之后删除
                    Message msgObj = new Message();
                    msgObj.what = 10;
                    msgObj.obj = msg.obj;
                    this.sendMessageDelayed(msgObj,
                            5000L);
                    break;
                // Timer ticks land here on the main thread. While seconds remain, the title shows
                // them through the offline_please_wait format, e.g. 42. At zero the countdown is
                // cleared, the title is restored, a no-response toast is shown and back() is
                // called.
                case MSG_WHAT_COUNTDOWN:
                    if (activity.countdownSeconds > 0) {
                        String countdownText = String.format(activity.getResources().getString(R.string.offline_please_wait),
                                activity.countdownSeconds);
                        activity.titleBar.setTitle(countdownText);
                    } else {
                        //time's run out
                        activity.resetCountdown();
                        activity.titleBar.setTitle(activity.getString(R.string.online_msg));
                        ToastUtils.showToast(activity, "对方无响应，请稍后重试");
                        // 返回前页
                        activity.back();
                    }
                    break;
            }
        }
    }

    private void deleteMessageFiles(ReceivedMessageBodyBean message) {
        // The expiry entry is removed first, keyed by message id as in case 1. The method ends by
        // deleting the database row by message id in every case, even when no file was touched.
        if (messageExpireMap.containsKey(message.getId())) {
            messageExpireMap.remove(message.getId());
        }
        // Only attachments from file that have an id get a local file deleted; text and images
        // only lose their database row here.
        ReceivedMessageFileBean receivedMessageFileBean = message.getMessage().getFmfb();
        //删除本地文件
        if (!TextUtils.isEmpty(receivedMessageFileBean.getId())
                && "file".equals(receivedMessageFileBean.getFrom())) {
            // For the user's own messages, the file named by thumbnailPath is deleted. For the
            // peer's, the path is rebuilt under imRootDir from the peer id, the file id and the
            // extension.
            if (message.getSender().equals(currentUserId)) {
                File myFile = new File(receivedMessageFileBean.getThumbnailPath());
                if (myFile.exists()) {
                    myFile.delete();
                }
            } else {
                File userDir = new File(imRootDir + targetUserId);
                String filePath = imRootDir + targetUserId + File.separator
                        + receivedMessageFileBean.getId() + "." + receivedMessageFileBean.getExt();
                File myFile = new File(filePath);
                // The rebuilt file is deleted only if its canonical path stays inside the peer's
                // folder; an id or extension that resolves elsewhere leaves the file alone.
                if (isInsideDir(userDir, myFile) && myFile.exists()) {
                    myFile.delete();
                }
            }
        }
        //删除数据库
        dbManager.deleteMessage(message.getId());
    }

    /**
     * Compares canonical paths, which resolves dot segments and symbolic links, and appends a
     * separator to the folder so a sibling that shares its prefix fails. With dir /x/snap_im/u1,
     * the file /x/snap_im/u1/a.amr passes, but /x/snap_im/u10/a.amr and /x/snap_im/u1/../b.amr do
     * not. An IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Created with the activity object; every post and delayed expiry on this screen goes through
     * it.
     */
    MessageHandler handler = new MessageHandler(this);

    @Override
    protected void onPause() {
        super.onPause();
        // audioButton stays null until initChatBar has run, so the check covers a pause before
        // setup; otherwise the recorder's finishRecording is called when the activity pauses.
        if (audioButton != null) {
            audioButton.finishRecording();
        }
    }

    //倒计时 消息类型
    private final static int MSG_WHAT_COUNTDOWN = 19;

    //titleBar
    private SnapTitleBar titleBar = null;
    /**
     * Recreated for each countdown, because a cancelled java.util.Timer rejects new tasks.
     * resetCountdown sets it to null so getCountdownTimer builds a fresh one.
     */
    private Timer countdownTimer;
    /**
     * Volatile because the Timer thread decrements it while the main thread reads it in the
     * handler. Starting at 60 gives about a minute of waiting.
     */
    private volatile int countdownSeconds = 60;

    /**
     * Synchronized like the decrement in CountdownTask, so a reset and a tick's read-modify-write
     * cannot interleave. It is called on status changes, friend acceptance, timeout and onDestroy,
     * and from the timer thread when a tick throws.
     */
    public synchronized void resetCountdown() {
        countdownSeconds = 60;
        titleBar.setTitle(getResources().getString(R.string.online_msg));
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
    }

    private void startCountdown() {
        // Resetting first cancels any running timer, so a second start never leaves two tasks
        // ticking. The first tick runs at once and shows 59; the sixtieth, about 59 seconds later,
        // reaches 0 and triggers the timeout.
        resetCountdown();
        getCountdownTimer().scheduleAtFixedRate(new CountdownTask(), 0,
                1000L);
    }

    private Timer getCountdownTimer() {
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        return countdownTimer;
    }

    /**
     * Runs on the Timer's own thread. It only decrements under the activity lock and leaves all
     * view work to the handler.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            try {
                synchronized (SecurityChatActivity.this) {
                    countdownSeconds--;
                }
                handler.sendEmptyMessage(MSG_WHAT_COUNTDOWN);
            } catch (Exception e) {
                e.printStackTrace();
                resetCountdown();
            }
        }

    }

//************************倒计时方法 end

    private void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        // The title starts as online_msg; countdown ticks later replace it with the remaining
        // seconds.
        titleBar.setTitle(getString(R.string.online_msg));

        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        introLayout = (LinearLayout) findViewById(R.id.private_introduce);
        inviteText = (TextView) findViewById(R.id.privateInvite);
        infoText = (TextView) findViewById(R.id.privateInfo);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The scroll view is pulled up by the status bar height only when that height is reported
        // as positive.
        int statusBarHeight = DisplayUtils.getStatusBarHeight(this);
        if (statusBarHeight > 0) {
            DisplayUtils.setMargins(scrollView, 0, 0 - statusBarHeight, 0, 0);
        }
        backgroundView = (ImageView) findViewById(R.id.security_background_imageView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(lp);
        // The invite line fills the peer name into the private_invite format; the info line is
        // fixed text.
        String invite = getResources().getString(R.string.private_invite);
        String private_text = getResources().getString(R.string.private_text);
        String inviteCom = String.format(invite, friendName);
        inviteText.setText(inviteCom);
        infoText.setText(private_text);
        messageList = (ListView) findViewById(R.id.mListView);

        messageList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        messageList.setAdapter(messageAdapter);

        // Only the entry point with from 4 shows the intro; case 1 hides it again once messages
        // arrive.
        if (4 != fromType) {
            introLayout.setVisibility(View.GONE);
            inviteText.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
        }
        // initChatBar finds moreLayout and addLayout, which the touch listener from initListTouch
        // hides on every touch of the list.
        initChatBar();
        initListTouch();

    }

    //添加页面
    private void initAddPanel() {
        pictureText = (TextView) findViewById(R.id.tv_picture);
        cameraText = (TextView) findViewById(R.id.tv_camera);
        locationText = (TextView) findViewById(R.id.tv_location);
        // Of the panel's entries, only picture and camera stay visible; the others are hidden
        // below.
        pictureText.setOnClickListener(this);
        locationText.setOnClickListener(this);
        cameraText.setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_pan)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_card)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_video)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_location)).setVisibility(View.GONE);

        sendPicButton = (TextView) findViewById(R.id.chat_add_pic_send);
        cancelPicButton = (TextView) findViewById(R.id.chat_add_pic_cancle);
        sendPicTwoText = (TextView) findViewById(R.id.chat_add_pic_sendtwo);
        sendTypeLayout = (LinearLayout) findViewById(R.id.layout_send_type);
        sendPicLayout = (LinearLayout) findViewById(R.id.layout_send_pic);
        photoList = (RecyclerView) findViewById(R.id.id_list_chat_photo);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoList.setLayoutManager(linearLayoutManager);

        // Sends the current selection compressed; the send-original button below passes true,
        // which skips compression.
        sendPicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendPhotos(selectedPhotos, false);
                moreLayout.setVisibility(View.GONE);
            }
        });

        cancelPicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moreLayout.setVisibility(View.GONE);
            }
        });

        //发送原图
        sendPicTwoText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendPhotos(selectedPhotos, true);
                moreLayout.setVisibility(View.GONE);
            }
        });

    }

    // 加载图片
    private void loadLocalImages() {
        // Fills the horizontal strip with device images. Until something is selected, the footer
        // shows the send-type row.
        new ImageListLoader(this).loadImages(new ImageListLoader.ImageLoadCallback() {
            @Override
            public void onImagesLoaded(ArrayList<String> photos) {
                sendTypeLayout.setVisibility(View.VISIBLE);
                sendPicLayout.setVisibility(View.GONE);

                photoAdapter = new PhotoAdapter(SecurityChatActivity.this, photos);
                photoList.setAdapter(photoAdapter);

                photoAdapter
                        .setSelectionListener(new PhotoAdapter.OnPhotoSelectListener() {

                            @Override
                            public void onSelectionChanged(HashMap<Integer, String> positions) {
                                // The adapter's map is copied into selectedPhotos, keeping the
                                // first path seen for any repeated position, and the size total
                                // restarts from zero.
                                Set<Entry<Integer, String>> set = positions.entrySet();
                                Iterator<Entry<Integer, String>> iter = set.iterator();
                                selectedPhotos.clear();
                                picSizeTotal = 0;

                                while (iter.hasNext()) {
                                    Map.Entry entry = iter.next();
                                    int position = Integer.parseInt(entry.getKey().toString());
                                    String path = entry.getValue().toString();
                                    if (!selectedPhotos.containsKey(position)) {
                                        selectedPhotos.put(position, path);
                                    }
                                }
                                // With any selection, the footer switches to the two send buttons,
                                // both labelled with the count; an empty selection switches it
                                // back.
                                if (positions.size() != 0

                                        ) {
                                    sendTypeLayout.setVisibility(View.GONE);
                                    sendPicLayout.setVisibility(View.VISIBLE);
                                    String send_content = getResources()
                                            .getString(R.string.local_pic_send);
                                    String sendTwo_content = getResources()
                                            .getString(R.string.local_pic_send_two);
                                    send_content = String.format(send_content,
                                            positions.size() + "");
                                    sendPicButton.setText(send_content);
                                    sendTwo_content = String.format(sendTwo_content,
                                            positions.size() + "");

                                    // Sizes come from File.length, which is 0 for a missing file.
                                    // Photos of 1,200,000 and 800,000 bytes give 2,000,000, which
                                    // formatSizeShort turns into the send-original label.
                                    for (Map.Entry<Integer, String> entry : selectedPhotos
                                            .entrySet()) {
                                        File file = new File(selectedPhotos.get(entry.getKey()));
                                        long length = file.length();
                                        picSizeTotal = picSizeTotal + length;
                                    }
                                    sendPicTwoText.setText(sendTwo_content + "(共"
                                            + CommonUtils.formatSizeShort(picSizeTotal) + ")");
                                } else {
                                    sendTypeLayout.setVisibility(View.VISIBLE);
                                    sendPicLayout.setVisibility(View.GONE);
                                }
                            }
                        });
            }
        });
    }

    //表情页面
    private void initEmojiFragment() {
        // Puts the emoji grid into the emojicons container; its clicks and backspace come back
        // through onEmojiconClicked and onEmojiconBackspaceClicked.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.emojicons, EmojiconsFragment.newInstance(false)).commit();
    }

    //聊天工具栏
    private void initChatBar() {
        // 连接用户或私密聊天
        waitUserContainer = (LinearLayout) findViewById(R.id.wait_user_container);
        chatBarContainer = (LinearLayout) findViewById(R.id.security_chat_bar_container);
        waitUserComment = (TextView) findViewById(R.id.wait_user_comment);

        // The screen always starts on the waiting panel with the countdown running. The text
        // depends on friend-only mode and friendship, and the bar stays hidden until case 3 or 15
        // reports the peer online.
        if (UserConfigManager.getInstance().isFriendChatOnly()) {
            if (isFriend) {
                tipText = getResources().getString(R.string.private_chat_wait_person_and_have_noticed);
            } else {
                tipText = getResources().getString(R.string.not_friend);
            }
        } else {
            tipText = getResources().getString(R.string.private_chat_wait_person_and_have_noticed);
        }
        tipText = String.format(tipText, friendName);
        waitUserComment.setText(tipText);
        waitUserContainer.setVisibility(View.VISIBLE);
        chatBarContainer.setVisibility(View.GONE);

        //start countdowning
        startCountdown();

        emoButton = (Button) findViewById(R.id.btn_chat_emo);
        emoButton.setOnClickListener(this);
        addButton = (Button) findViewById(R.id.btn_chat_add);
        addButton.setOnClickListener(this);

        keyboardButton = (Button) findViewById(R.id.btn_chat_keyboard);
        voiceButton = (Button) findViewById(R.id.btn_chat_voice);
        voiceButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.btn_chat_send);
        sendButton.setOnClickListener(this);

        moreLayout = (LinearLayout) findViewById(R.id.layout_more);
        addLayout = (LinearLayout) findViewById(R.id.layout_add);
        emoLayout = (LinearLayout) findViewById(R.id.layout_emo);

        initAddPanel();
        initEmojiFragment();

        audioButton = (AudioRecorderButton) findViewById(R.id.btn_speak);
        audioButton.setFlag(3);

        audioButton

                //设置Parent提供的用与监听录制声音长短的监听器
                .setAudioFinshRecoderListener(new AudioRecorderButton.RecordFinishListener() {

                    @Override
                    public void onRecordFinished(double audioTime, String filePath) {
                        // Builds the local copy of the voice note: a new bean id, messageType 0,
                        // and a file bean with the recording path, a fresh mark id, extension amr
                        // and the rounded length. Saving posts a reload before the upload begins.
                        // uploadVoice later finds the listed copy by mark id and sends the IM
                        // message under the same bean id.
                        ReceivedMessageBodyBean messageBody = new ReceivedMessageBodyBean();
                        String beanId = UUID.randomUUID().toString();
                        messageBody.setId(beanId);
                        messageBody.setRecipient(targetUserId);
                        messageBody.setSender(currentUserId);
                        messageBody.setMessageType(0);
                        messageBody.setTime(System.currentTimeMillis());
                        messageBody.setType("security");
                        messageBody.setName(friendName);
                        messageBody.setUserId(currentUserId);
                        messageBody.setOnline(0);
                        ReceivedMessageFileBean receivedMessageFileBean = messageBody.getMessage()
                                .getFmfb();
                        receivedMessageFileBean.setRealPath(filePath);
                        String Markid = UUID.randomUUID().toString();
                        receivedMessageFileBean.setMarkId(Markid);
                        // The name is the part after the last slash, e.g. /a/b/v1.amr gives
                        // v1.amr.
                        receivedMessageFileBean.setName(filePath
                                .substring(filePath.lastIndexOf("/") + 1, filePath.length()));
                        receivedMessageFileBean.setFrom("file");
                        receivedMessageFileBean
                                .setSecond(Double.parseDouble(decimalFormat.format(audioTime)));

                        receivedMessageFileBean.setExt("amr");
                        receivedMessageFileBean.setSelfFlag(true);
                        saveMessageToDb(messageBody);
                        uploadVoice(new File(filePath), currentUserId,
                                Double.parseDouble(decimalFormat.format(audioTime)), Markid, beanId);

                    }
                });

        inputEdit = (EmojiconEditText) findViewById(R.id.edit_user_comment);
        inputEdit.setOnClickListener(this);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Send and add swap places: any text shows send, and empty input shows add.
                if (!TextUtils.isEmpty(charSequence)) {
                    sendButton.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    //列表的触摸事件
    private void initListTouch() {
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                hideKeyboard();
                moreLayout.setVisibility(View.GONE);
                addLayout.setVisibility(View.GONE);
                // Returning false lets the ListView still scroll and handle the touch after the
                // panels are hidden.
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops shared audio playback if it is running and marks this peer's security conversation
        // read before finishing.
        if (AudioPlayerController.playing) {
            AudioPlayerController.instance.stop();
        }
        MessageUtils2.markConversationRead(targetUserId, "security");
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the input hides the intro and both panels, then scrolls to the last item after a
        // 100 ms delay.
        if (id ==R.id.edit_user_comment) {
            introLayout.setVisibility(View.GONE);
            inputEdit.postDelayed(new Runnable() {

                @Override
                public void run() {
                    messageList.setSelection(messageList.getCount() - 1);
                }
            }, 100);
            if (moreLayout.getVisibility() == View.VISIBLE) {
                addLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
            }
            addLayout.setVisibility(View.GONE);
        } else if (id == R.id.btn_chat_emo) {
            // Three cases: with the panel closed, it opens on the emoji page; open on the add
            // page, it switches to emoji; open on emoji, it closes.
            if (moreLayout.getVisibility() == View.GONE) {
                setInputMode(true);
                addLayout.setVisibility(View.GONE);
                emoLayout.setVisibility(View.VISIBLE);
                moreLayout.setVisibility(View.VISIBLE);

            } else {
                if (addLayout.getVisibility() == View.VISIBLE) {
                    addLayout.setVisibility(View.GONE);
                    emoLayout.setVisibility(View.VISIBLE);
                } else {
                    moreLayout.setVisibility(View.GONE);
                }
            }
        } else if (id==R.id.btn_chat_add) {

            // Images are reloaded only when the panel was closed. The panel itself is shown 50 ms
            // later, after the keyboard was asked to hide.
            hideKeyboard();
            if (moreLayout.getVisibility() == View.GONE) {
                loadLocalImages();
            }

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    moreLayout.setVisibility(View.VISIBLE);
                    addLayout.setVisibility(View.VISIBLE);
                    emoLayout.setVisibility(View.GONE);
                }
            }, 50);
        } else if (id ==R.id.btn_chat_voice) {
            hideKeyboard();
            inputEdit.setVisibility(View.GONE);
            moreLayout.setVisibility(View.GONE);
            voiceButton.setVisibility(View.GONE);
            keyboardButton.setVisibility(View.VISIBLE);
            audioButton.setVisibility(View.VISIBLE);
        } else if (id ==R.id.btn_chat_keyboard) {
            setInputMode(false);
        } else if (id == R.id.btn_chat_send) {
            // Checks run in order: empty text, length over Constant.MAX_MSG_LENGTH, then network.
            // Only the network failure clears the input. On success the message is stored first
            // and then sent under the same bean id.
            String content = inputEdit.getText().toString();
            if (content.equals("")) {
                Toast.makeText(this, "发送内容不能为空!", Toast.LENGTH_SHORT).show();
            } else if (content.length() > Constant.MAX_MSG_LENGTH) {
                showTip(getString(R.string.tip_msg_max_length));
            } else if (!NetworkUtils.isNetworkAvailable()) {
                Toast.makeText(this, "网络未连接!", Toast.LENGTH_SHORT).show();
                inputEdit.setText("");
            } else {
                String beanId = UUID.randomUUID().toString();
                ReceivedMessageBodyBean message = new ReceivedMessageBodyBean(beanId,
                        currentUserId, targetUserId, new Date().getTime(), content, null);
                message.setType("security");
                message.setName(friendName);
                message.setUserId(message.getSender());
                message.setOnline(0);
                saveMessageToDb(message);
                sendTextMessage(targetUserId, content, message.getId());
                inputEdit.setText("");
            }
        } else if (id ==R.id.tv_camera) {
            // A capture needs a live IM connection and the camera permission. On grant, the
            // capture starts with request code 1, which onActivityResult handles.
            if (!ImHelper.checkConnected(true)) {
                Toast.makeText(this, "您已经与服务器断开连接！", Toast.LENGTH_SHORT).show();
                return;
            }
            PermissionUtils.lastClickTime = System.currentTimeMillis();
            // 拍照时需要相机权限
            PermissionRequester.with(getActivity()).permissions(PermissionGroups.CAMERA)
                    .request(new PermissionRequester.Callback() {
                        @Override
                        public void onGranted(int requestCode) {
                            File imageDir = AppPaths.getImageDir();
                            File file = new File(imageDir, String
                                    .valueOf(System.currentTimeMillis())
                                    + ".jpg");
                            IntentHelper.startCameraCapture(getActivity(), file, 1);
                        }

                        @Override
                        public void onDenied(int requestCode) {
                            showPermissionDeniedDlg(getString(R.string.permission_camera_des), false);
                        }
                    });
        } else if (id ==R.id.tv_picture) {
            //图库不需要权限,使用跳转图库的方式
            if (!ImHelper.checkConnected(true)) {
                Toast.makeText(this, "您已经与服务器断开连接！", Toast.LENGTH_SHORT).show();
                return;
            }
            openImageSelector();
        }
    }

    //选择图片
    public void openImageSelector() {
        ImageSelectorActivity.start(this, 9, 1, true, true, true, false);
    }

    //保存消息到数据库
    private void saveMessageToDb(ReceivedMessageBodyBean message) {
        // Stores the message with the current time, then posts handler code 11. Every send path
        // therefore reloads the list from the database rather than adding to the adapter directly.
        MessageVO mvo = new MessageVO(message);
        mvo.setDate(new Date().getTime());
        dbManager.saveMessage(mvo);
        Message msg = new Message();
        msg.what = 11;
        handler.sendMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 2 reads a content URI through the MediaStore DATA column, request 1 reads the
        // camera path from AppPreferences, and request 66 takes the outputList extra. Each picture
        // becomes a local message that is saved and then uploaded.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    if (intent == null) {
                        break;
                    }
                    Uri uri = intent.getData();
                    if (uri == null) {
                        break;
                    }
                    String picture = null;
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    cursor.moveToFirst();
                    picture = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    cursor.close();
                    // The text "null" is treated like a missing path.
                    if (picture == null || picture.equals("null")) {
                        Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                    } else {
                        ReceivedMessageBodyBean messageBody = new ReceivedMessageBodyBean();
                        String beanId = UUID.randomUUID().toString();
                        messageBody.setId(beanId);
                        messageBody.setRecipient(targetUserId);
                        messageBody.setSender(currentUserId);
                        messageBody.setTime(System.currentTimeMillis());
                        messageBody.setMessageType(0);
                        messageBody.setType("security");
                        messageBody.setName(friendName);
                        messageBody.setUserId(currentUserId);
                        messageBody.setOnline(0);
                        ReceivedMessageFileBean receivedMessageFileBean = messageBody.getMessage()
                                .getFmfb();
                        // The compressed copy replaces the picked path for both display, wrapped
                        // as a file URI for the image loader, and upload.
                        picture = compressImage(picture);
                        receivedMessageFileBean.setRealPath(ImageDownloader.Scheme.FILE.wrap(picture));
                        receivedMessageFileBean.setFrom("image");
                        String Markid = UUID.randomUUID().toString();
                        receivedMessageFileBean.setMarkId(Markid);
                        receivedMessageFileBean.setSelfFlag(true);
                        saveMessageToDb(messageBody);
                        uploadImage(new File(picture), Markid, beanId, 0);
                    }
                    break;
                case 1:
                    ReceivedMessageBodyBean messageBody = new ReceivedMessageBodyBean();
                    String beanId = UUID.randomUUID().toString();
                    messageBody.setId(beanId);
                    messageBody.setRecipient(targetUserId);
                    messageBody.setSender(currentUserId);
                    messageBody.setMessageType(0);
                    messageBody.setTime(System.currentTimeMillis());
                    messageBody.setType("security");
                    messageBody.setName(friendName);
                    messageBody.setUserId(currentUserId);
                    messageBody.setOnline(0);
                    ReceivedMessageFileBean receivedMessageFileBean = messageBody.getMessage()
                            .getFmfb();
                    pendingImagePath = AppPreferences.getInstance().getChatCameraPicPath();
                    pendingImagePath = compressImage(pendingImagePath);
                    receivedMessageFileBean
                            .setRealPath(ImageDownloader.Scheme.FILE.wrap(pendingImagePath));
                    receivedMessageFileBean.setFrom("image");
                    String Markid = UUID.randomUUID().toString();
                    receivedMessageFileBean.setMarkId(Markid);
                    receivedMessageFileBean.setSelfFlag(true);
                    saveMessageToDb(messageBody);
                    uploadImage(new File(pendingImagePath), Markid, beanId, 0);
                    break;
                case 66:
                    ArrayList<String> picArray = (ArrayList<String>) intent.getSerializableExtra("outputList");
                    if (picArray != null && picArray.size() > 0) {
                        sendPhotos(toIndexMap(picArray), false);
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled camera capture, request 1, leads to the camera-permission dialog.
            switch (requestCode) {
                case 1:
                    PermissionUtils.showCameraPermissionDialog(this);
                    break;
            }
        } else if (resultCode == 7) {
            ArrayList<String> picArray = (ArrayList<String>) intent.getSerializableExtra("outputList");
            if (picArray != null && picArray.size() > 0) {
                sendPhotos(toIndexMap(picArray), true);
            }
        }
    }

    private void sendPhotos(HashMap<Integer, String> photos, boolean isOriginal) {
        // Each entry becomes its own message with fresh bean and mark ids. A null or "null" path
        // shows a toast and returns at once, so later entries are not sent and selectedPhotos is
        // not cleared, while entries already handled stay sent.
        Set<Entry<Integer, String>> set = photos.entrySet();
        Iterator<Entry<Integer, String>> iter = set.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            String picture = entry.getValue().toString();
            if (picture == null || picture.equals("null")) {
                Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                return;
            }

            ReceivedMessageBodyBean messageBody = new ReceivedMessageBodyBean();
            String beanId = UUID.randomUUID().toString();
            messageBody.setId(beanId);
            messageBody.setRecipient(targetUserId);
            messageBody.setSender(currentUserId);
            messageBody.setTime(System.currentTimeMillis());
            messageBody.setMessageType(0);
            messageBody.setType("security");
            messageBody.setName(friendName);
            messageBody.setUserId(currentUserId);
            messageBody.setOnline(0);
            ReceivedMessageFileBean receivedMessageFileBean = messageBody.getMessage().getFmfb();

            // Without the original flag the picture is recompressed and the smaller copy is
            // uploaded; haveOriginal records which was sent.
            if (!isOriginal) {
                picture = compressImage(picture);
            }

            receivedMessageFileBean.setRealPath(ImageDownloader.Scheme.FILE.wrap(picture));
            receivedMessageFileBean.setFrom("image");
            String Markid = UUID.randomUUID().toString();
            receivedMessageFileBean.setMarkId(Markid);
            receivedMessageFileBean.setSelfFlag(true);
            receivedMessageFileBean.setHaveOriginal(isOriginal ? 1 : 0);
            saveMessageToDb(messageBody);
            uploadImage(new File(picture), Markid, beanId, 1);
        }
        selectedPhotos.clear();
    }

    /**
     * Gives picker results the position-keyed shape sendPhotos takes: ["a.jpg", "b.jpg"] becomes
     * {0=a.jpg, 1=b.jpg}.
     */
    private HashMap<Integer, String> toIndexMap(ArrayList<String> list) {
        HashMap<Integer, String> result = new HashMap<>();
        for (int i = 0, size = list.size(); i < size; i++) {
            result.put(i, list.get(i));
        }
        return result;
    }

    // 压缩图片，返回保存后的路径
    private String compressImage(String filePath) {
        // The first pass decodes bounds only, giving the size without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);

        options.inJustDecodeBounds = false;

        int w = options.outWidth;
        int h = options.outHeight;
        float hh = 800f;
        float ww = 480f;
        int be = 1;
        // The sample factor aims at 480 wide for landscape and 800 high for portrait. 1920x1080
        // gives 1920/480 = 4; 1080x1920 gives 1920/800 = 2 after truncation; a square image, or
        // one already within the limits, keeps 1. BitmapFactory rounds a factor that is not a
        // power of two down, so 3 acts as 2.
        if (w > h && w > ww) {
            be = (int) (options.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (options.outHeight / hh);
        }
        // Guard that keeps the sample size at least 1.
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // The decoded bitmap goes through ImageUtils2.rotateBitmap before saving. If the result is
        // null or saving fails, the original path is returned, so the caller always gets a path
        // back.
        bitmap = ImageUtils2.rotateBitmap(filePath, bitmap);
        if (bitmap != null) {
            String savedPath = saveBitmapToFile(bitmap);
            if (savedPath != null) {
                return savedPath;
            }
        }
        return filePath;
    }

    /**
     * Writes a quality-100 JPEG named by the current millisecond into imageDir and returns its
     * path. It returns null only when the file cannot be opened; flush or close errors are logged
     * and the path is still returned.
     */
    private String saveBitmapToFile(Bitmap bitmap) {
        File dir = new File(imageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File bitmapFile = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(bitmapFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmapFile.getPath();
    }

    /**
     * Common exit for text, image and voice. It refuses with a toast when the connection check
     * fails; otherwise it sends with type security and the caller's bean id, the same id used for
     * the row saved before any upload.
     */
    private void sendMessageWithInfo(String to, String text, MessageFileInfo attach,
            String messageBeanId) {
        if (!ImHelper.checkConnected(true)) {
            Toast.makeText(this, "您已经与服务器断开连接！", Toast.LENGTH_SHORT).show();
            return;
        }

        imManager
                .sendChatMessage(to, text, attach, "security", messageBeanId);
    }

    private void sendTextMessage(String to, String text, String messageBeanId) {
        sendMessageWithInfo(to, text, null, messageBeanId);
    }

    private void sendImageMessage(String to, String text, MessageFileInfo attach,
            String messageBeanId) {
        sendMessageWithInfo(to, text, attach, messageBeanId);
    }

    private void sendVoiceMessage(String to, String text, MessageFileInfo attach,
            String messageBeanId) {
        sendMessageWithInfo(to, text, attach, messageBeanId);
    }

    private String uploadImage(final File image, final String mark, final String beanId,
            final int haveOriginal) {
        // Multipart request with name, the image file, creator and imgType. A missing file is only
        // logged, and the request is still posted without the image part.
        requestParams = new RequestParams();
        requestParams.put("name", "image");
        try {
            requestParams.put("image", image);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        requestParams.put("creator", UserConfigManager.getInstance().getCurrentUser().getUserId());
        requestParams.put("imgType", haveOriginal);
        ApiClient
                .postTenantApi(this, imageUploadUrl, requestParams,
                        new JsonResponseHandler() {

                            public void onStart() {
                            }

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onSuccess(int statusCode, JSONObject data) {
                                try {
                                    int i = data.getInt("code");
                                    // Only code 0 counts as success. The listed copy with the
                                    // matching mark id is set to messageType 1 and redrawn; then
                                    // an attachment is built from the returned image id, original
                                    // and thumbnail sizes, and sent with the picture placeholder
                                    // text. Other codes, or a reply missing these keys, end
                                    // without a message.
                                    if (i == 0) {
                                        for (ReceivedMessageBodyBean msg : messageAdapter
                                                .getMessages()) {
                                            if (msg.getMessage().getFmfb().getMarkId().equals(mark)) {
                                                msg.setMessageType(1);
                                                messageAdapter.notifyDataSetChanged();
                                                messageList.setSelection(messageList.getCount() - 1);
                                                break;
                                            }
                                        }
                                        uploadedImageId = data.getJSONObject("data").getString(
                                                "imageId");
                                        int imageWidth = data.getJSONObject("data")
                                                .getInt("imageWidth");
                                        int imageHeight = data.getJSONObject("data").getInt(
                                                "imageHeight");
                                        //原图缩略图
                                        int thumbnailWidth = data.getJSONObject("data").getInt(
                                                "mthumbnailWidth");
                                        int thumbnailHeight = data.getJSONObject("data").getInt(
                                                "mthumbnailHeight");
                                        MessageFileInfo attach = new MessageFileInfo();
                                        attach.setId(uploadedImageId);
                                        attach.setName(image.getName());
                                        attach.setSize(image.length());
                                        // The extension is the text after the last dot of the
                                        // path, e.g. 123.jpg gives jpg.
                                        attach.setExt(image.getPath().substring(
                                                image.getPath().lastIndexOf(".") + 1));
                                        attach.setFrom("image");

                                        //原图尺寸
                                        attach.setImageHeight(imageHeight);
                                        attach.setImageWidth(imageWidth);
                                        //原图缩略图尺寸
                                        attach.setMthumbnailHeight(thumbnailHeight);
                                        attach.setMthumbnailWidth(thumbnailWidth);
                                        //设置标志位
                                        attach.setHaveOriginal(haveOriginal);

                                        sendImageMessage(targetUserId,
                                                "[图片]", attach,
                                                beanId);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                // A failed request shows the handler's content text in a toast;
                                // the local copy stays at messageType 0.
                                Toast.makeText(SecurityChatActivity.this, content,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
        // Callers ignore this value, which is always null.
        return null;
    }

    private String uploadVoice(final File file, String creator, final Double second, final String mark,
            final String beanId) {
        // Same flow as uploadImage, with the fields creator and mfile. On code 0, fileId comes
        // back, and the attachment is marked from file with the rounded length and sent under the
        // same bean id.
        requestParams = new RequestParams();
        requestParams.put("creator", creator);
        try {
            requestParams.put("mfile", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ApiClient
                .postTenantApi(this, voiceUploadUrl, requestParams,
                        new JsonResponseHandler() {

                            public void onStart() {
                            }

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onSuccess(int statusCode, JSONObject data) {
                                try {
                                    int i = data.getInt("code");
                                    if (i == 0) {
                                        for (ReceivedMessageBodyBean msg : messageAdapter
                                                .getMessages()) {
                                            if (msg.getMessage().getFmfb().getMarkId().equals(mark)) {
                                                msg.setMessageType(1);
                                                messageAdapter.notifyDataSetChanged();
                                                messageList.setSelection(messageList.getCount() - 1);
                                                break;
                                            }
                                        }
                                        uploadedFileId = data.getJSONObject("data").getString(
                                                "fileId");
                                        MessageFileInfo attach = new MessageFileInfo();
                                        attach.setId(uploadedFileId);
                                        attach.setName(file.getName());
                                        attach.setSize(file.length());
                                        attach.setExt(file.getPath().substring(
                                                file.getPath().lastIndexOf(".") + 1));
                                        attach.setFrom("file");
                                        attach.setSecond(second);
                                        sendVoiceMessage(targetUserId,
                                                "[语音]", attach,
                                                beanId);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                Toast.makeText(SecurityChatActivity.this, content,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
        return null;
    }

    /**
     * Switches the bar back to text input. With true, from the emoji button, the keyboard is
     * hidden and the add page is hidden 50 ms later so only the emoji page shows; with false, from
     * the keyboard button, the keyboard is requested.
     */
    private void setInputMode(boolean addVisible) {
        inputEdit.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.GONE);
        voiceButton.setVisibility(View.VISIBLE);
        audioButton.setVisibility(View.GONE);
        inputEdit.requestFocus();
        if (addVisible) {
            hideKeyboard();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    addLayout.setVisibility(View.GONE);
                }
            }, 50);

        } else {
            showKeyboard();
        }
    }

    public void showKeyboard() {
        // Asks for the soft keyboard only when the window's soft input mode equals
        // SOFT_INPUT_STATE_HIDDEN and some view has focus; otherwise it does nothing.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null) {
            InputMethodManager inputManger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManger.showSoftInput(inputEdit, 0);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);// 强制隐藏键盘
    }

    protected void onStop() {
        super.onStop();
        // Pairs with the registration made in onStart.
        unregisterReceiver(receiver);
    }

    protected void onDestroy() {
        super.onDestroy();
        hideKeyboard();
        // Cancels the countdown timer, so no tick is posted after the screen is gone.
        resetCountdown();
        // Clears the current-chat markers held in ImHelper.
        ImHelper.chatId = "";
        ImHelper.chatType = "";
        // Drops the peer's security queue topic, its subscription and the status-change listener,
        // then registers closeListener, which removes the close app topic when its message
        // arrives.
        imManager
                .removeQueueTopic(Constant.Queue.SECURITY_CHAT_RECEIVEMSG, "/" + targetUserId);
        List<String> receivers = new ArrayList<String>();
        receivers.add(targetUserId);
        imManager.unsubscribeQueue(Constant.Queue.SECURITY_CHAT_RECEIVEMSG, targetUserId);
        imManager.unregisterSubscriber(onlineChangeListener);
        imManager.registerSubscriber(closeListener);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(inputEdit);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(inputEdit, emojicon);
    }

    @UIEventHandler(UIEventType.ReceivedSecurityMsg)
    public void eventOnReceivedSecurityMsg(UIEvent evt) {
        // A received security message for this peer only triggers a reload through case 1, where
        // the body is read from the database. An event without a message is ignored.
        String targetId = (String) evt.getData("targetUserId");
        ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) evt.getData("message");
        if (data == null) {
            return;
        }
        if (TextUtils.equals(targetId, targetUserId) && TextUtils
                .equals("security", "security")) {
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    @UIEventHandler(UIEventType.FriendMsgAccept)
    public void eventOnFriendMsgAccept(UIEvent event) {
        ReceivedMessageBodyBean messageVO = (ReceivedMessageBodyBean) event
                .getData("data");
        // The event concerns this chat when the peer sent it, or when the current user, read here
        // through getUserId4, sent it to the peer.
        String currentUserId = UserConfigManager.getInstance().getUserId4();
        if (StringUtils.isEqual(messageVO.getSender(), targetUserId) || (StringUtils
                .isEqual(messageVO.getSender(), currentUserId) && StringUtils
                .isEqual(messageVO.getRecipient(), targetUserId))) {
            isFriend = true;
            // In friend-only mode the bar opens at once if the peer is online; otherwise the
            // countdown is cancelled and the waiting text is shown. Outside that mode, only
            // isFriend changes.
            if (UserConfigManager.getInstance().isFriendChatOnly()) {
                if (userOnline) {
                    waitUserContainer.setVisibility(View.GONE);
                    chatBarContainer.setVisibility(View.VISIBLE);
                } else {
                    resetCountdown();
                    String tipText = String
                            .format(getResources().getString(
                                    R.string.private_chat_wait_person_and_have_noticed), friendName);
                    waitUserComment.setText(tipText);
                    waitUserContainer.setVisibility(View.VISIBLE);
                    chatBarContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @UIEventHandler(UIEventType.FriendMsgDelete)
    public void eventOnFriendMsgDelete(UIEvent event) {
        ReceivedMessageBodyBean messageVO = (ReceivedMessageBodyBean) event
                .getData("data");
        String currentUserId = UserConfigManager.getInstance().getUserId4();

        // Same matching as the accept handler. In friend-only mode the bar closes and the
        // not-friend text shows, and the countdown is left as it was.
        if (StringUtils.isEqual(messageVO.getSender(), targetUserId) || (StringUtils
                .isEqual(messageVO.getSender(), currentUserId) && StringUtils
                .isEqual(messageVO.getRecipient(), targetUserId))) {
            isFriend = false;
            if (UserConfigManager.getInstance().isFriendChatOnly()) {
                String tipText = String
                        .format(getResources().getString(R.string.not_friend), friendName);
                waitUserComment.setText(tipText);
                waitUserContainer.setVisibility(View.VISIBLE);
                chatBarContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Working text for the waiting panel, shared by initChatBar and the handler cases. The
     * friend-event handlers use a local variable of the same name instead.
     */
    private String tipText = "";
    private TipDialog tipDialog = null;

    protected void showTip(String msg) {
        // One dialog is created on first use and reused. Each call replaces the message and
        // confirm listener and shows the dialog only if it is not already showing.
        if (tipDialog == null) {
            tipDialog = new TipDialog(getActivity());
        }
        tipDialog.setMessage(msg);

        tipDialog.setCancelable(true);
        tipDialog.setCanceledOnTouchOutside(true);
        tipDialog.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
            }
        });
        if (!tipDialog.isShowing()) {
            tipDialog.show();
        }
    }


    /**
     * Acts on the broadcast's msg extra: Sec_Message_Reached reloads the list through case 1, and
     * Sec_Audio_Played hands the played body to case 17 for a delayed removal. Any other value is
     * ignored.
     */
    class SecReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.e("SecurityChatActivity", "收到广播消息");
            String msgActionType = intent.getStringExtra("msg");
            if ("Sec_Message_Reached".equals(msgActionType)) {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
            //语音播放完之后延时删除
            if ("Sec_Audio_Played".equals(msgActionType)) {
                ReceivedMessageBodyBean messageBody = (ReceivedMessageBodyBean) intent
                        .getSerializableExtra("data");
                Message msgObj = new Message();
                msgObj.what = 17;
                msgObj.obj = messageBody;
                handler.sendMessage(msgObj);
            }
        }
    }

    /**
     * Listens on the open app topic for this peer and removes that topic from the manager once a
     * message arrives on it.
     */
    private ImTopicListener openListener = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.App.SECURITY_CHAT_OPEN.getAppStr()
                    + targetUserId;
        }

        @Override
        public void onStringMessage(String message) {
        }

        @Override
        public void onMessage(ImMessage message) {
            if (message.getTopic().equals(getTopic())) {
                imManager.removeAppTopic(Constant.App.SECURITY_CHAT_OPEN, targetUserId);
            }
        }
    };

    /**
     * Registered only in onDestroy; it does the same topic removal for the close topic.
     */
    private ImTopicListener closeListener = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.App.SECURITY_CHAT_CLOSE.getAppStr()
                    + targetUserId;
        }

        @Override
        public void onStringMessage(String message) {
        }

        @Override
        public void onMessage(ImMessage message) {
            if (message.getTopic().equals(getTopic())) {
                imManager.removeAppTopic(Constant.App.SECURITY_CHAT_CLOSE, targetUserId);
            }
        }
    };

    /**
     * Status pushes arrive as text. A number goes to case 15; text that does not parse is dropped
     * without notice.
     */
    private ImTopicListener onlineChangeListener = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.TOPIC_ONLINE_CHANGE.getTopicStr() + targetUserId;
        }

        @Override
        public void onStringMessage(String message) {
            try {
                Integer onlineStatusType = Integer.parseInt(message);
                Message msg = new Message();
                msg.what = 15;
                msg.obj = onlineStatusType;
                handler.sendMessage(msg);
            } catch (Exception e) {
            }
        }

        @Override
        public void onMessage(ImMessage message) {

        }
    };

    private ImTopicListener onlineStatusListener = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr()
                    + targetUserId;
        }

        @Override
        public void onStringMessage(String message) {
        }

        @Override
        public void onMessage(ImMessage message) {
            // -2 is sent when the reply lists no users; otherwise the first listed user's online
            // value is sent, and case 3 decides.
            Integer onlineStatusType = -2;
            String topic = Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr()
                    + targetUserId;
            if (message.getTopic().equals(topic)) {
                List<ReceivedMessageBodyBean> messages = message.getBody().getDatas();
                if (messages.size() > 0) {
                    onlineStatusType = messages.get(0).getOnline();
                }
                Message msg = new Message();
                msg.what = 3;
                msg.obj = onlineStatusType;
                handler.sendMessage(msg);
                // Removing the topic after the first matching reply makes the query one-shot;
                // eventOnSocketConnSuccess subscribes again after a reconnect.
                imManager.removeTopicWithSuffix(Constant.Topic.GET_USERS_ONLINE_STATUS, targetUserId);
            }
        }
    };

}

/*
 * Runs a quick-question screen whose chat target depends on a role the server returns. onCreate
 * first posts for ad and role data. Role 2 then loads one expert for one-to-one chat. Role 3 (role
 * 4 is mapped to it) reads or creates a service group for group chat. The screen also connects to
 * the IM service and registers topic listeners. Those listeners store incoming single and group
 * messages in SnapDBManager, keep a static per-contact cache of unread counters, and broadcast
 * intents. Text, voice, picture and file input go out through ImMessageHelper, and a send
 * acknowledgement or failure event moves to the matching chat screen and closes this one.
 */
package com.neusoft.snap.pingan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.Dialog;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ConnectionListener;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.FileUtils;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.im.BaseChatActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskSelectCallback;
import com.neusoft.snap.adapter.ChatMessageAdapter;
import com.neusoft.snap.adapter.PhotoAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.utils.ImageListLoader;
import com.neusoft.snap.views.AudioRecorderButton;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.belrorix.emoji.EmojiconEditText;
import com.belrorix.emoji.EmojiconListeners;
import com.belrorix.emoji.emoji.Emojicon;
import com.belrorix.emoji.EmojiconsFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键问答页面
 *
 */
public class ExpertActivity extends BaseChatActivity implements
        View.OnClickListener, EmojiconListeners.OnEmojiconClickListener,
        EmojiconsFragment.OnEmojiconBackspaceListener {

    /**
     * Per-contact beans keyed by the other user's id plus "user", holding the latest message,
     * unread counter, avatar and online flag; collectMessage reads and fills it. It is static, and
     * initHeader assigns a new map each time a screen is created, so a new screen drops the
     * previous screen's entries.
     */
    private static ConcurrentHashMap<String, ReceivedMessageBodyBean> userBeanCache;
    /**
     * Compared with a message's sender, recipient and type in collectMessage and updateCachedBean
     * to decide whether the message counts as unread; this class only reads it, so while it stays
     * empty any message from a non-empty sender counts as outside the open chat.
     */
    public static String currentChatId = "";
    public static String currentChatType = "";

    private View expertOne, expertTwo, expertThree, expertFour, expertFive,
            expertSix, expertSeven;
    /**
     * Set in onCreate to the screen being created, giving other code a static handle to the latest
     * instance.
     */
    public static ExpertActivity instance = null;

    /**
     * Endpoint URLs are built by prefixing CommonUtils.sessionKey, so each one uses the value that
     * field holds when this screen is constructed.
     */
    private String quickQaUrl = CommonUtils.sessionKey
            + "mobile/quickQA/getquickaqInfo";
    String maxUpdTimeUrl = CommonUtils.sessionKey
            + "AdInfo/adInfo/getMaxUpdTimeAdInfo";
    String createGroupUrl = CommonUtils.sessionKey + "AdInfo/adInfo/creategroup";

    private String orgName = "";
    /**
     * Group flag from the role response; for role 3, a value of 0 means no service group exists
     * yet and triggers createGroup.
     */
    private int existTeam = 1;
    /**
     * Stays empty until loadExpertInfo succeeds for role 2; it is the recipient of text, voice and
     * file messages for that role and the value returned by getChatId.
     */
    public String expertUserId = "";
    private String expertName = "";
    private String expertAvatar = "";
    private String expertPhone = "";

    /**
     * Filled from the server's groupInfo or from a createGroup reply; recallMessage and role 3
     * sending compare against or send to it.
     */
    public String groupId = "";
    private String groupCreatorId = "";
    private String groupName = "";

    protected LinearLayout panelLayout;// 显示 图片和 add区域
    protected LinearLayout addLayout;// 显示图片
    protected LinearLayout emoLayout;// 显示表情

    private LinearLayout showLayout;// 整个展示区域

    private boolean audioFinished = true;

    /**
     * Group beans gathered from the group-list reply and new-group notices; additions are
     * synchronized on the list itself, and contains relies on ReceivedMessageBodyBean equality to
     * skip duplicates. MessageUtils2.getCreatorId reads it to find a group's creator.
     */
    private final List<ReceivedMessageBodyBean> pendingBeans = new ArrayList<ReceivedMessageBodyBean>();

    /**
     * A message whose what is 1 opens the chat screen; both the send-acknowledgement and
     * send-failure handlers post here, so openChat runs on the thread this handler is bound to
     * rather than inside the event callback.
     */
    private Handler navigateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    openChat();
                    break;
                default:
                    break;
            }
        }
    };

    // 用户的角色
    private int userRole = 0;

    // The group's message and change listeners, taken off again when the screen is destroyed.
    private final List<ImTopicListener> groupTopicListeners = new ArrayList<>();

    /**
     * IM 连接监听器
     */
    private ConnectionListener imConnectListener = new ConnectionListener() {
        @Override
        public void onConnected(String connId) {
            // 注册回调
            imMessageManager.registerSubscriber(singleMsgListener); // 单点消息回执（群组和个人默认都有）
            imMessageManager.registerSubscriber(groupListListener); // 群组列表
            imMessageManager.registerSubscriber(offlineListener); // 下线通知
            imMessageManager.registerSubscriber(newGroupListener); // 建群消息
        }

        @Override
        public void onClose(int code, String errMsg, boolean reconnect) {
            // A closed connection stops the loading indicator and shows the network error toast.
            hideLoading();
            ToastUtils.showToast(getActivity(), getActivity().getString(R.string.network_error));

        }

        @Override
        public void onError(Exception exception) {
            // Unlike onClose, this path checks getActivity for null before building the toast.
            hideLoading();
            if (getActivity() != null) {
                ToastUtils.showToast(getActivity(),
                        getActivity().getString(R.string.network_error));
            }
        }
    };

    /**
     * 建群消息监听器
     */
    private ImTopicListener newGroupListener = new ImTopicListener() {
        // Listens for group-creation notices and turns each one that includes the current user
        // into a recent-chat entry and new group subscriptions.
        @Override
        public String getTopic() {
            return Constant.Topic.GET_NEW_GROUPS.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage message) {
            // The topic is checked again inside onMessage, so a message delivered under another
            // topic is ignored.
            if (message.getTopic().equals(Constant.Topic.GET_NEW_GROUPS.getTopicStr())) {
                String userId = UserConfigManager.getInstance().getCurrentUser().getUserId();
                List<String> userIdList = message.getBody().getUserIdList();
                // Only groups whose member list contains the current user are recorded; notices
                // for other users' groups fall through without effect.
                if(userIdList.contains(userId)) {
                    String discussionGroupId = message.getBody().getId();
                    String discussionGroupName = message.getBody().getName();
                    String creatorId = message.getBody().getCreatorId();
                    final ReceivedMessageBodyBean bean = new ReceivedMessageBodyBean();
                    bean.setTime(System.currentTimeMillis());
                    bean.setDiscussionGroupId(discussionGroupId);
                    bean.setName(discussionGroupName);
                    bean.setRecipientName(discussionGroupName);
                    bean.setCreatorId(creatorId);
                    bean.setId(discussionGroupId);
                    bean.setType("group");
                    bean.setRecipient(bean.getId());
                    // The first name before the "、" separator becomes the name in the creation
                    // notice; for a group named "A、B、C" the stored message is "A 创建了群组".
                    String[] realGroupName = discussionGroupName.split("、");
                    // The creator sees the new group with 0 unread, every other member with 1.
                    if(StringUtils.isEqual(creatorId, userId)) {
                        bean.setNewMsgCtr(0);
                    } else {
                        bean.setNewMsgCtr(1);
                    }
                    bean.getMessage().setMsg(realGroupName[0] + " 创建了群组");
                    // Adding under the list's lock keeps this listener and the group-list listener
                    // from adding at the same time; an equal bean already in the list is not added
                    // twice.
                    synchronized (pendingBeans) {
                        if (!pendingBeans.contains(bean)) {
                            pendingBeans.add(bean);
                        }
                    }
                    String key = discussionGroupId+"group";
                    RecentChatVO vo = new RecentChatVO(bean.getRecipient(),bean.getRecipientName(),bean.getMessage().getMsg(),bean.getTime(),bean.getType(),bean.getNewMsgCtr(),discussionGroupId,bean.getDept(),bean.getCreatorId(), 0, bean.getAvatar());
                    // Saves the group into recent chats with its counter applied and no at-me
                    // flag, before subscribing so the entry exists when the first group message
                    // arrives.
                    dbManager.saveRecent(vo,true,false);
                    // Subscribes the new group's message and change topics, which is what lets
                    // later messages for this group reach checkMessageThenAct.
                    subscribeGroupTopics(discussionGroupId);
                    requestRefresh();
                    TalkGroupManager.getInstance().saveReceivedGroup(bean);
                }
            }
        }

        @Override
        public void onStringMessage(String content) {

        }
    };

    /**
     * 即时消息监听器
     */
    private ImTopicListener singleMsgListener = new ImTopicListener() {
        // Receives one-to-one messages addressed to the current user.
        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage message) {
            // Messages whose ack field is "0" are skipped; all others are acknowledged and stored.
            if (message.getTopic().equals(Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr())
                    && !message.getAck().equals("0")) {
                final ReceivedMessageBodyBean bean = message.getBody();
                // Registers a receipt subscription for this record before storing the message; see
                // confirmSingleMsg for how that subscription removes itself.
                confirmSingleMsg("single", bean.getId());

                // 保存消息
                collectMessage(bean);
            }
        }

        @Override
        public void onStringMessage(String content) {

        }
    };

    private Dialog offlineDialog = null;

    /**
     * 挤号下线通知监听器
     */
    private ImTopicListener offlineListener = new ImTopicListener() {
        // Listens for the notice that this account has been signed in elsewhere.
        @Override
        public String getTopic() {
            return Constant.Topic.MOBILE_OFFLINE.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage message) {
            if (message.getTopic().equals(Constant.Topic.MOBILE_OFFLINE.getTopicStr())
                    && !message.getAck().equals("0")) {
                message.getBody();

                // The notice is turned into an OfflineMsg UI event; handleOfflineMsg receives it
                // through its UIEventHandler annotation and decides whether to show the dialog.
                UIEvent event = new UIEvent();
                event.setType(UIEventType.OfflineMsg);
                UIEventManager.getInstance().broadcast(event);
            }
        }

        @Override
        public void onStringMessage(String content) {

        }
    };

    /**
     * 群组列表监听器
     */
    private ImTopicListener groupListListener = new ImTopicListener() {
        // Receives the group list once after connecting and uses it to subscribe every known group
        // and prune stale recent chats.
        @Override
        public String getTopic() {
            return Constant.Topic.GET_GROUP_LIST.getTopicStr();
        }

        @Override
        public void onStringMessage(String jsonMessage) {
        }

        @Override
        public void onMessage(ImMessage message) {
            if (message.getTopic().equals(Constant.Topic.GET_GROUP_LIST.getTopicStr())) {
                // The reply's groups are merged into pendingBeans, so groups already added by
                // new-group notices are kept and duplicates are skipped.
                synchronized (pendingBeans) {
                    List<ReceivedMessageBodyBean> recipients = message.getBody().getDatas();
                    if (recipients != null) {
                        for (ReceivedMessageBodyBean bean : recipients) {
                            if (!pendingBeans.contains(bean)) {
                                pendingBeans.add(bean);
                            }
                        }
                    }
                }

                // Collects the ids of every pending group and subscribes each group's message and
                // change topics along the way.
                Set<String> onScreenRecipients = new HashSet<String>();
                for (Iterator<ReceivedMessageBodyBean> iterator = pendingBeans.iterator(); iterator.hasNext(); ) {
                    final ReceivedMessageBodyBean bean = iterator.next();
                    String discussionGroupId = bean.getId();

                    onScreenRecipients.add(discussionGroupId);
                    /* 订阅群组聊天相关事件 */
                    subscribeGroupTopics(discussionGroupId);
                }

                SnapDBManager dbManager = SnapDBManager.getInstance(SnapApplication.getInstance());
                // Recent chats whose id is not in the set are deleted; with pending g1 and g2 and
                // stored recents g1 and g3, g3 is removed, the count is 1 and a refresh is
                // requested.
                int deleteCount = dbManager.deleteRecentsNotIn(onScreenRecipients);
                if (deleteCount > 0) {
                    requestRefresh();
                }
                /*** 取消订阅，保证只接收一次。**/
                imMessageManager.unregisterSubscriber(this);
            }
        }
    };

    /**
     * Logs key actions and returns false so the event still reaches the view's own handling; an up
     * event has no break, so it also logs the key-down line.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_UP:
                    Log.e("一键问答a", "键盘松开");
                case KeyEvent.ACTION_DOWN:
                    Log.e("一键问答a", "键盘按下");
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * True only for "user" messages exchanged with the expert, in either direction; with
     * expertUserId "e1", a user message from "e1" or addressed to "e1" qualifies, while a group
     * message or one between other users does not.
     */
    @Override
    protected boolean canOperateMessage(ReceivedMessageBodyBean bean) {
        return (StringUtils.isEqual(bean.getType(), getMessageType())
                && (StringUtils.isEqual(expertUserId, bean.getSender())
                || StringUtils.isEqual(bean.getRecipient(), expertUserId)));
    }

    /**
     * Order matters: the layout must exist before any findViewById, dbManager must be set before
     * listeners can store messages, and initHeader creates userBeanCache before initIm can
     * register the listeners that use it, since initIm may register them at once when IM is
     * already connected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_expert);

        loadAdInfo();

        instance = this;

        dbManager = SnapDBManager.getInstance(SnapApplication.getInstance());
        initViews();

        initHeader();
        initInput();
        initIm();
    }

    /****
     * 获取广告数据
     *
     */
    private void loadAdInfo() {
        RequestParams params = new RequestParams();
        ApiClient.postWithTenant(maxUpdTimeUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(response);
                try {
                    Log.e("广告的数据", response.toString());
                    String errcode;
                    // Only a response whose code CommonUtils.isZero accepts is handled; any other
                    // code leaves the role at 0 with no message shown.
                    errcode = response.getString("code");
                    if (CommonUtils.isZero(errcode)) {
                        JSONObject data = response.getJSONObject("data");
                        // 包括最大时间和角色等信息
                         JSONObject adInfo = data.getJSONObject("adinfo");
                        String role = data.getString("role");
                        // The role arrives as a string and is parsed to an int; roles 2 and 3 have
                        // behavior here, and every later branch sees role 4 already turned into 3.
                        userRole = Integer.parseInt(role);

                        // 角色4按3处理
                        if (userRole == 4) {
                            userRole = 3;
                        }
                        // The recorder flag depends on the role, known only now: 1 for role 2, 2
                        // for role 3, unchanged for others.
                        if (userRole == 2) {
                            audioButton.setFlag(1);
                        } else if (userRole == 3) {
                            audioButton.setFlag(2);
                        }
                        // orgName is read only for roles above 2, which after the mapping means
                        // role 3; createGroup uses it as the group-name prefix.
                        if (userRole > 1) {
                            if (userRole > 2) {
                                orgName = data.getString("orgName");
                            }
                        }
                        // Role 4 has already become 3 above, so this branch handles both;
                        // existTeam arrives as a string and is parsed before the test.
                        if (userRole == 3 || userRole == 4) {
                            String existTeam = data.getString("existTeam");
                            ExpertActivity.this.existTeam = Integer
                                    .parseInt(existTeam);
                            // Zero means no service group exists, so one is created from the
                            // product managers listed in the reply.
                            if (ExpertActivity.this.existTeam == 0) {
                                //创建群组
                                if (userRole == 3) {
                                    //获取产品经理
                                    JSONArray productMgr = data.getJSONArray("productMgrs");
                                    // Each product-manager entry is turned into text and followed
                                    // by a comma.
                                    StringBuffer ids = new StringBuffer();
                                    for (int i = 0; i < productMgr.length(); i++) {
                                        ids.append(productMgr.get(i).toString() + ",");
                                    }
                                    // Drops the trailing comma. For productMgrs ["u1","u2"] the
                                    // buffer is "u1,u2," and the result is "u1,u2". An empty array
                                    // gives an empty string.
                                    String idsStr = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : "";
                                    createGroup(idsStr);
                                }
                            } else {
                                //从群信息表中获取群信息
                                JSONObject group = data.getJSONObject("groupInfo");
                                groupId = group.isNull("groupid") ? "" : group.getString("groupid");
                                groupName = group.getString("groupname");
                                groupCreatorId = group.getString("creatorid");
                                if (TextUtils.isEmpty(groupId)) {
                                    Toast.makeText(getApplicationContext(), "对不起，您的客户经理群为空", Toast.LENGTH_SHORT).show();
                                    onBackPressed();
                                }
                            }
                        } else if (userRole == 2) {
                            loadExpertInfo(userRole);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 利用公共的http接口创建群组
     * @param productMgrs
     */
    private void createGroup(String productMgrs) {
        // Creates the service group through the IM server's HTTP API with the current user as
        // creator; for orgName "X" the group is named "X-服务群".
        RequestParams params = new RequestParams();
        params.put("creatorId", UserConfigManager.getInstance().getCurrentUser().getUserId().toString().trim());
        params.put("ids", productMgrs);
        params.put("type", "1");
        params.put("groupName", orgName+"-服务群");
        ApiClient.postWithTenant(ApiUrls.getImUrl() + "api/group/create", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                Log.e("利用http接口创建群组", "返回:" + response);
                try {
                    if (CommonUtils.isZero(response.getString("code"))) {
                        JSONObject data = response.getJSONObject("data");
                        // The group fields are set before uploadGroupInfo runs because it reads
                        // them to report the new group.
                        groupId = data.getString("discussionGroupId");
                        groupName = data.getString("discussionGroupName");
                        groupCreatorId = UserConfigManager.getInstance().getCurrentUser().getUserId().toString().trim();
                        //上传群组信息
                        uploadGroupInfo();
                    }
                } catch (JSONException e) {
                    // Any missing field in the reply lands here with the same failure toast as a
                    // network failure.
                    Toast.makeText(getApplicationContext(), "创建群组信息失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(final Throwable error, final String responseString) {
                super.onFailure(error, responseString);
                Toast.makeText(getApplicationContext(), "创建群组信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 上传群信息
     */
    private void uploadGroupInfo() {
        // Reports the newly created group's id, name and creator to the ad-info service; a
        // non-zero code or a malformed reply only shows a toast, with no retry.
        RequestParams params = new RequestParams();
        params.put("groupid", groupId);
        params.put("groupname", groupName);
        params.put("creatorid", groupCreatorId);
        Log.e("上传群组信息", createGroupUrl);
        ApiClient.postWithTenant(createGroupUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    if (!CommonUtils.isZero(response.getString("code"))) {
                        Toast.makeText(getApplicationContext(), "上传群组信息失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "上传群组信息失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 初始化IM服务
     */
    private void initIm() {
        // Already connected: registering the listeners through onConnected is enough. Otherwise
        // the reconnect and login flags are set, the connection listener is added, and connectIm
        // is started so onConnected runs once the socket is up.
        imMessageManager = ImManager.getInstance();
        if(ImHelper.isConnected()) {
            Log.e("jw", "im is connected");
            imConnectListener.onConnected("");
        } else {
            Log.e("expertActivity", "初始化IM服务");
            ImHelper.setCanReconnect(true);
            ImHelper.setWebSocketConnecting(false);
            ImHelper.setImLogined(true);
            ImManager.getInstance().addConnectionListener(imConnectListener);
            ImHelper.connectIm(false);
        }
    }

    /**
     * Skips posting when a refresh with the same object is already queued; hasMessages compares
     * the object by identity, and autoboxed true is always the shared Boolean.TRUE, so repeated
     * requests collapse into one queued message.
     */
    private void postRefresh(Boolean needUnregister) {
        if (!handler.hasMessages(1, needUnregister)) {
            Message msg = handler.obtainMessage(1, needUnregister);
            handler.sendMessage(msg);
        }
    }

    /**
     * The refresh requests in this class all pass true.
     */
    private void requestRefresh() {
        postRefresh(true);
    }

    /**
     * Creates and registers two listeners for one group, its messages and its membership changes,
     * both topics suffixed with the group id; both are kept in groupTopicListeners so onDestroy
     * can unregister them.
     */
    private void subscribeGroupTopics(final String chatId) {
        ImTopicListener msgListener = new ImTopicListener() {
            @Override
            public String getTopic() {
                return Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr()
                        + chatId;
            }

            @Override
            public void onStringMessage(String topicMessage) {
            }

            @Override
            public void onMessage(ImMessage message) {
                // Every group message is acknowledged, then routed: messages from other users or
                // with a blank sender are stored as recent chat and broadcast, while the current
                // user's own messages are only stored.
                if (message.getTopic().equals(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + chatId)) {
                    ReceivedMessageBodyBean receivedMessage = message.getBody();
                    String currentUserId = UserConfigManager.getInstance().getCurrentUser().getUserId();
                    confirmSingleMsg("group", receivedMessage.getId());

                    String key = null;
                    if ("null".equals(receivedMessage.getRecipient()) || receivedMessage.getRecipient().isEmpty()) {
                        key = chatId + "group";
                    } else {
                        key = receivedMessage.getRecipient() + "group";
                    }

                    if (StringUtils.isNotBlank(receivedMessage.getSender())) {
                        if (!receivedMessage.getSender().equals(currentUserId)) {
                            checkMessageThenAct(receivedMessage, currentUserId, chatId);
                        } else {
                            //自己的发送消息，接收到后只加入消息列表
                            receivedMessage.setMessageType(1);
                            dbManager.saveOrUpdateMessage(0, receivedMessage.getRecipient(), receivedMessage.getId(),
                                    receivedMessage.getTime(), new com.google.gson.Gson().toJson(receivedMessage));
                        }
                    } else {
                        checkMessageThenAct(receivedMessage, currentUserId, chatId);
                    }

                }
            }
        };
        ImTopicListener groupChangeListener = new ImTopicListener() {

            @Override
            public String getTopic() {
                return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr()
                        + chatId;
            }

            @Override
            public void onStringMessage(String topicMessage) {
            }

            @Override
            public void onMessage(ImMessage message) {
                // A "dissolved" change, or a "user" change whose value is the current user, ends
                // the group for this user; any other "user" change only refreshes the avatar.
                if (message.getTopic().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + chatId)) {
                    String type = message.getBody().getType();
                    String value = message.getBody().getValue();

                    String key = null;
                    key = chatId + "group";
                    // 群组解散，从近期会话以及群组列表中移除，停止消息接收（停止订阅昵称变化和群组名称变化，群组信息变化，群组解散）
                    if ((type.equals("dissolved"))
                            || (type.equals("user") &&
                            currentUserId.equals(value))) {
                        // Removal path: the cached avatar is dropped, both group topics are
                        // removed and unsubscribed, and the recent chat is deleted before a
                        // refresh is requested.
                        ClickUtils.refreshImageCache(ApiUrls.getDiscussionGroupAvatarUrl(chatId));
                        imMessageManager.removeTopicWithSuffix(Constant.Topic.RECEIVE_GROUP_CHANGE, chatId);
                        imMessageManager.removeTopicWithSuffix(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP, chatId);
                        imMessageManager.unsubscribe(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP, chatId);  // 移除群组消息相关订阅
                        imMessageManager.unsubscribe(Constant.Topic.RECEIVE_GROUP_CHANGE, chatId);  // 移除群组关联信息订阅
                        dbManager.deleteRecent(chatId, "group");
                        postRefresh(true);
                    } else // 群组人员有变化，刷新群组头像
                    if (type.equals("user")) {
                        // A member change alters the composite group avatar, so its cached image
                        // is dropped before the refresh.
                        ClickUtils.refreshImageCache(ApiUrls.getDiscussionGroupAvatarUrl(chatId)); // 群组头像释放缓存，重新获取。
                        requestRefresh();
                    }
                }

            }
        };

        imMessageManager.registerSubscriber(msgListener);
        // 增加群组关联信息变化的订阅
        imMessageManager.registerSubscriber(groupChangeListener);
        groupTopicListeners.add(msgListener);
        groupTopicListeners.add(groupChangeListener);
    }

    /**
     * 保存群消息并发送群消息广播.
     *
     * @param receivedMessage
     * @param currentUserId
     * @param chatId
     */
    private void checkMessageThenAct(ReceivedMessageBodyBean receivedMessage,
                                     String currentUserId, String chatId) {
        // The message is marked as a group message and given the creator found in pendingBeans
        // before saving, so the stored recent entry carries both; the broadcast then tells other
        // screens which message arrived for which group.
        receivedMessage.setType("group");
        receivedMessage.setCreatorId(MessageUtils2.getCreatorId(chatId, pendingBeans));
        saveRecentChat(receivedMessage, "group", true);
        Intent intent = new Intent();
        intent.setAction("com.neusoft.snap.GROUP_MESSAGE");
        intent.putExtra("userId", currentUserId);
        intent.putExtra("targetId", receivedMessage.getRecipient());
        intent.putExtra("msgId", receivedMessage.getId());
        Log.e("广告页面群消息发送广播", "msgId:" + receivedMessage.getId() + " targetId:" + receivedMessage.getRecipient() + " userId:" + currentUserId);
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }

    }

    /**
     * 保存近期会话
     */
    public void saveRecentChat(ReceivedMessageBodyBean singleBean, String type,
                               boolean updateNewMsgCtr) {
        String chatId = "";
        String targetId = "";
        String targetName = "";
        // This local variable hides the groupId field, which this method never changes.
        String groupId = "";
        MessageVO message = new MessageVO(singleBean);
        if (type.equals("user") || type.equals("security")) {
            // One-to-one chats are keyed by MessageUtils2.makeSortedPairKey of recipient and
            // sender, and the recent entry is named after the sender.
            chatId = MessageUtils2.makeSortedPairKey(singleBean.getRecipient(), singleBean.getSender());
            targetId = singleBean.getSender();
            targetName = singleBean.getSenderName();
        } else if (type.equals("group")) {
            // For groups the recipient id serves as chat id, target id and group id, and the
            // recipient name titles the recent entry.
            chatId = singleBean.getRecipient();
            targetId = singleBean.getRecipient();
            targetName = singleBean.getRecipientName();
            groupId = singleBean.getRecipient();
        }
        message.setBothId(chatId);
        dbManager.saveMessage(message);
        RecentChatVO recentChat = new RecentChatVO(targetId, targetName,
                singleBean.getMessage().getMsg(), singleBean.getTime(),
                singleBean.getType(), singleBean.getNewMsgCtr(), groupId,
                singleBean.getDept(), singleBean.getCreatorId(), 0, singleBean.getAvatar());
        // 保存群组的@我信息
        boolean recentAtMeFlag = false;
        // Only group messages that mention the current user set the at-me flag and record who sent
        // them.
        if (type.equals("group") && singleBean.isAtMe()) {
            recentAtMeFlag = true;
            recentChat.setRecentAtMeInfos(singleBean.getSenderName());
        }
        dbManager.saveRecent(recentChat, updateNewMsgCtr, recentAtMeFlag);
    }

    /**
     * 消息回执订阅，接收消息后可以接收此回执通知
     *
     * @param type
     * @param recordId
     */
    private void confirmSingleMsg(String type, String recordId) {
        // Subscribes a receipt topic built from record id and type; when the receipt arrives, the
        // listener removes that topic, so each confirmation is handled once.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("recordId", recordId);
        params.put("type", type);
        ImTopicListener confirmListener = new ImTopicListener() {

            @Override
            public String getTopic() {
                return RandomUtils.buildTopicKey(Constant.Topic.CONFIRM_SINGLE_MSG.getTopicStr(), params);
            }

            @Override
            public void onMessage(ImMessage message) {
                // The topic string is rebuilt from the same params map, so a receipt for a
                // different record does not match and is ignored.
                if (message.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.CONFIRM_SINGLE_MSG.getTopicStr(), params))) {
                    imMessageManager.removeTopicWithParams(Constant.Topic.CONFIRM_SINGLE_MSG, params);
                }
            }

            @Override
            public void onStringMessage(String jsonbody) {
            }
        };

        // The listener is registered before the subscription is sent, so a receipt that arrives
        // quickly still finds a handler.
        imMessageManager.registerSubscriber(confirmListener);
        imMessageManager.subscribeWithParams(
                Constant.Topic.CONFIRM_SINGLE_MSG.getTopicStr(), params,
                confirmListener);

    }

    /**
     * 收集单聊消息.
     *
     * @param receivedMessage
     */
    private void collectMessage(ReceivedMessageBodyBean receivedMessage) {
        // Works out the other party: for a message the current user sent it is the recipient,
        // otherwise the sender; the name is chosen the same way.
        final String currentUserId = UserConfigManager.getInstance().getCurrentUser().getUserId();
        String id = "";
        if (receivedMessage.getSender().equals(currentUserId)) {
            id = receivedMessage.getRecipient();
        } else {
            id = receivedMessage.getSender();
        }
        final String userId = id;
        String tempName = "";
        if (receivedMessage.getSender().equals(currentUserId)) {
            tempName = receivedMessage.getRecipientName();
        } else {
            tempName = receivedMessage.getSenderName();
        }
        final String name = tempName;

        /**
         * 检查是否是好友消息.
         */
        if (MessageUtils2.isFriendMessage(receivedMessage)) {
            String friendId = receivedMessage.getMessage().getFriendId();
            if (friendId.equals(currentUserId)) {
            }
        } else // 不是好友消息
        {
            final String key = userId + "user";
            // First message from this contact: a bean is built, its unread counter computed, and
            // the online status requested; the bean enters the cache only when that status reply
            // arrives.
            if (!userBeanCache.containsKey(key)) {

                Log.e("snap_number", "not exist");
                final ReceivedMessageBodyBean userBean = new ReceivedMessageBodyBean();
                userBean.setSecurityFlag(receivedMessage.getSecurityFlag());
                userBean.setType("user");
                userBean.setUserId(userId);
                userBean.setName(name);
                userBean.setMessage(receivedMessage.getMessage());
                userBean.setTime(receivedMessage.getTime());

                List<String> userIds = new ArrayList<String>();
                final String targetUserId = userBean.getUserId();
                userIds.add(targetUserId);

                // 上线订阅回执时才知道是否在线。
                if (!MessageUtils2.isSentBySelf(receivedMessage)) {
                    if (!(currentChatId.equals(receivedMessage.getSender()) && currentChatType
                            .equals(receivedMessage.getType()))) {
                        userBean.setNewMsgCtr(1);
                    } else {
                        userBean.setNewMsgCtr(0);
                    }
                } else {
                    userBean.setNewMsgCtr(1);
                }
                // 来自非当前会话
                if (!currentChatId.equals(receivedMessage.getSender())
                        && !currentChatType.equals("user")
                        && !currentChatId.equals(receivedMessage.getRecipient())
                        && receivedMessage.getState().equals("close")) {
                    userBean.setNewMsgCtr(receivedMessage.getNewMsgCtr() + 1);
                } else if ((!currentChatId.equals(receivedMessage.getSender())
                        && !currentChatType.equals("user")
                        && currentChatId.equals(receivedMessage.getRecipient()) && receivedMessage
                        .getState().equals("close"))) {
                    userBean.setName(receivedMessage.getRecipientName());
                    userBean.setNewMsgCtr(0);
                } else {
                    userBean.setNewMsgCtr(0);
                }
                // The received message carries the computed counter into saveRecentChat below.
                receivedMessage.setNewMsgCtr(userBean.getNewMsgCtr());

                // Asks the IM server for the contact's avatar, department and online flag; the
                // first entry of the reply fills the bean, the bean is cached, and the one-shot
                // topic is removed.
                imMessageManager.subscribe(Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr(), userIds,
                        new ImTopicListener() {
                            @Override
                            public String getTopic() {
                                return Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr()
                                        + targetUserId;
                            }

                            @Override
                            public void onStringMessage(String topicMessage) {
                            }

                            @Override
                            public void onMessage(ImMessage message) {
                                if (message.getTopic().equals(
                                        Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr()
                                                + targetUserId)) {
                                    List<ReceivedMessageBodyBean> recipients = message.getBody().getDatas();
                                    if (recipients.size() > 0) {
                                        for (ReceivedMessageBodyBean bean : recipients) {
                                            String avatar = bean.getAvatar();
                                            Integer online = bean.getOnline();
                                            String dept = bean.getDept();

                                            userBean.setDept(dept);
                                            userBean.setAvatar(avatar);
                                            userBean.setOnline(online);
                                            userBeanCache.put(key, userBean);
                                            requestRefresh();

                                            imMessageManager.removeTopicWithSuffix(
                                                    Constant.Topic.GET_USERS_ONLINE_STATUS,
                                                    targetUserId);
                                            break;
                                        }
                                    }
                                }
                            }
                        });
            } else {
                // Known contact: the cached bean takes the new message and counter, and the
                // message copies that counter before it is saved.
                final ReceivedMessageBodyBean cacheBean = userBeanCache.get(key);
                Log.e("snap_number", "exist");
                updateCachedBean(currentUserId, receivedMessage, cacheBean);
                receivedMessage.setNewMsgCtr(cacheBean.getNewMsgCtr());
                postRefresh(true);
            }
            // Messages from the other party become a "user" recent chat with online 0 and are
            // broadcast as SINGLE_MESSAGE; the current user's own messages are stored as
            // messageType 1 under the pair key of current user and recipient.
            if (!receivedMessage.getSender().equals(currentUserId)) {
                receivedMessage.setType("user");
                receivedMessage.setOnline(0);
                saveRecentChat(receivedMessage, "user", true);
                Intent intent = new Intent();
                intent.setAction("com.neusoft.snap.SINGLE_MESSAGE");
                intent.putExtra("userId", currentUserId);
                intent.putExtra("targetId", receivedMessage.getSender());
                intent.putExtra("msgId", receivedMessage.getId());
                intent.putExtra("msg", "Single_Message_Reached");
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
            } else {
                receivedMessage.setMessageType(1);
                String chatId = MessageUtils2.makeSortedPairKey(currentUserId, receivedMessage.getRecipient());
                dbManager.saveOrUpdateMessage(0, chatId, receivedMessage.getId(),
                        receivedMessage.getTime(), new com.google.gson.Gson().toJson(receivedMessage));
            }
        }
    }

    /**
     * Copies the latest message and time into the cached bean and resets its local status; the
     * received message takes the cached type so the open-chat test compares like with like. A
     * message from someone else raises the counter, say from 2 to 3, unless it belongs to the open
     * chat, which resets it to 0.
     */
    private void updateCachedBean(final String currentUserId,
                                  ReceivedMessageBodyBean receivedMessage,
                                  final ReceivedMessageBodyBean cacheBean) {
        cacheBean.setMessage(receivedMessage.getMessage());
        cacheBean.setTime(receivedMessage.getTime());
        cacheBean.setLocalMsgStatus(0);

        // 如果不是自己发送的消息，更新未读数
        receivedMessage.setType(cacheBean.getType());
        if (!MessageUtils2.isSentBySelf(receivedMessage)) {
            if (!(currentChatId.equals(receivedMessage.getSender()) && currentChatType
                    .equals(receivedMessage.getType()))) {
                cacheBean.setNewMsgCtr(cacheBean.getNewMsgCtr() + 1);
            } else {
                cacheBean.setNewMsgCtr(0);
            }

        }
    }

    /**
     * 下线通知处理.
     */
    @Override
    @UIEventHandler(UIEventType.OfflineMsg)
    public void handleOfflineMsg(UIEvent event) {
        Log.e("一件问答页", "接收下线通知");
        // Acts only when this screen is on top and the user is logged in, so a background instance
        // does not show a second dialog.
        if (ActivityStack.getInstance().getTopActivity() == getActivity()
                && ImHelper.isLoggedIn() == true) {
            ImSessionManager.getInstance().releaseSession();
            // Local messages are deleted on a new thread so the database work stays off the UI
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SnapDBManager dbManager = SnapDBManager.getInstance(getApplicationContext());
                    dbManager.deleteAllMessages();
                }
            }).start();
            // The dialog is created once and reused; it cannot be cancelled by back or by touching
            // outside, so confirming is the only way out.
            if (offlineDialog == null) {
                offlineDialog = new Dialog(getActivity());
            }
            offlineDialog.setCancelable(false);
            offlineDialog.setCanceledOnTouchOutside(false);
            // The sign-out time is formatted as year.month.day hour:minute:second and inserted
            // into the offline_msg string.
            SimpleDateFormat sDateFormat = new SimpleDateFormat(
                    "yyyy.MM.dd HH:mm:ss ");
            String date = sDateFormat.format(new Date(System
                    .currentTimeMillis()));
            String tip = String.format(getResources().getString(
                    R.string.offline_msg), date);
            offlineDialog.setMessage(tip);

            offlineDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    offlineDialog.dismiss();
                    // Confirming logs out to the login screen and closes this one.
                    if (getActivity() != null) {
                        ContactHelper.logoutToLogin(getActivity());
                        finish();

                    }
                }
            });
            if (!offlineDialog.isShowing()) {
                offlineDialog.show();
            }
        }
    }

    private void initViews() {
        expertOne = findViewById(R.id.expert_one);
        expertTwo = findViewById(R.id.expert_two);
        expertThree = findViewById(R.id.expert_three);
        expertFour = findViewById(R.id.expert_four);
        expertFive = findViewById(R.id.expert_five);
        expertSix = findViewById(R.id.expert_six);
        expertSeven = findViewById(R.id.expert_serven);
        // The adapter gets expertUserId while it is still empty, because loadExpertInfo fills it
        // later.
        chatAdapter = new ChatMessageAdapter(this, messageBuffer, expertUserId, getMessageType());
        messageListView = (ListView) findViewById(R.id.mListView);
        messageListView.setAdapter(chatAdapter);
        bindClicks();
    }

    private void bindClicks() {
        expertOne.setOnClickListener(this);
        expertTwo.setOnClickListener(this);
        expertThree.setOnClickListener(this);
        expertFour.setOnClickListener(this);
        expertFive.setOnClickListener(this);
        expertSix.setOnClickListener(this);
        expertSeven.setOnClickListener(this);
    }

    /*********
     * 请求客户经理信息
     *
     * @param role
     */
    private void loadExpertInfo(final int role) {
        // Only the role 2 branch reads the reply; an empty user_id, a non-zero code, or a request
        // failure for role 2 each show a toast and leave the screen.
        RequestParams params = new RequestParams();
        params.put("role", role);
        Log.e("请求客户经理方法", quickQaUrl);
        ApiClient.postWithTenant(quickQaUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(response);
                try {
                    String errcode;
                    errcode = response.getString("code");
                    Log.e("一键问答接口返回数据", response.toString());
                    if (CommonUtils.isZero(errcode)) {
                        JSONObject data = response.getJSONObject("data");
                        if (role == 2) {
                            JSONObject customerMgrVO = data
                                    .getJSONObject("customerMgrVO");
                            if (!customerMgrVO.getString("user_id").equals("")) {
                                expertUserId = customerMgrVO.getString("user_id");
                                expertName = customerMgrVO.getString("name");
                                expertPhone = customerMgrVO.getString("mobilephone");
                                // The phone number becomes the header's dial action, and the
                                // avatar URL is derived from the expert id.
                                bindCallAction(expertPhone);
                                expertAvatar = ApiUrls.getMiddleAvatarUrl(expertUserId);
                                Log.e("头像地址", expertAvatar);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "用户初始化信息失败,返回上一页", Toast.LENGTH_SHORT).show();
                                onBackPressed();
                            }

                        }


                    } else {
                        Toast.makeText(getApplicationContext(),
                                "用户初始化信息失败,返回上一页", Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(final Throwable error, final String responseString) {
                super.onFailure(error, responseString);
                if (role == 2) {
                    Log.e("一键问答", "请求客户经理方法失败");
                    Toast.makeText(getApplicationContext(), "用户初始化信息失败,返回上一页", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }
            }
        });
    }

    /**
     * 设置并打开聊天窗口
     */
    private void openChat() {
        // Role 2 opens the one-to-one chat with the expert, role 3 the group chat; finish keeps
        // this screen out of the back stack.
        Intent intent = new Intent();
        intent.putExtra("from", 1);
        if (userRole == 2) {
            intent.putExtra("userId", expertUserId);
            intent.putExtra("name", expertName);
            intent.putExtra("avatarUrl", expertAvatar);
            intent.setClass(this, ChatActivity.class);
        } else if (userRole == 3) {
            intent.putExtra("discussionGroupId", groupId);
            intent.putExtra("creatorId", groupCreatorId);
            intent.putExtra("name", groupName);
            intent.setClass(this, TalkGroupChatActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * 接收到发送消息后的返回，跳转页面
     *
     * @param event
     */
    @UIEventHandler(UIEventType.ReceivedSendMsgAck)
    public void eventOnReceivedSendMsgAck(UIEvent event) {
        Log.e("一键问答", "接收到发送消息之后的返回，跳转页面");
        // Any send acknowledgement moves to the chat screen; the event's message is not checked.
        Message msg = navigateHandler.obtainMessage();
        msg.what = 1;
        navigateHandler.sendMessage(msg);

    }

    /**
     * 消息发送失败后显示失败的消息
     *
     * @param event
     */
    @UIEventHandler(UIEventType.SendMsgFail)
    public void eventOnSendMsgFail(UIEvent event) {

        // A failed send moves to the chat screen only when the message is the current user's own
        // and matches the current target: the expert's one-to-one chat for role 2, or this
        // screen's group for role 3. The error text is shown first.
        ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) event.getData("message");
        Log.e("一键问答", "发送消息失败的返回:" + bean);
        String errmsgstr = event.getString("errmsgstr");

        if (userRole == 2) {
            if (canOperateMessage(bean) && MessageUtils2.isSentBySelf(bean)) {
                ToastUtils.showToast(getActivity(), errmsgstr);
                Message msg = navigateHandler.obtainMessage();
                msg.what = 1;
                navigateHandler.sendMessage(msg);

            }
        } else if (userRole == 3) {
            if (recallMessage(bean) && MessageUtils2.isSentBySelf(bean)) {
                ToastUtils.showToast(getActivity(), errmsgstr);
                Message msg = navigateHandler.obtainMessage();
                msg.what = 1;
                navigateHandler.sendMessage(msg);
            }
        }
    }


    /**
     * True only for group messages addressed to this screen's group id.
     */
    protected boolean recallMessage(ReceivedMessageBodyBean bean) {
        boolean result = false;
        if (StringUtils.isEqual(bean.getType(), "group") && StringUtils.isEqual(bean.getRecipient(), groupId)) {
            result = true;
        }
        return result;
    }

    /***
     * 绑定拨打按钮
     *
     * @param phone
     */
    private void bindCallAction(final String phone) {
        // Shown and bound only after the expert's phone number has arrived (initHeader runs before
        // the role is known). ACTION_DIAL only fills in the dialer, so no call permission is
        // involved.
        View call = findViewById(R.id.expert_head_right_lin);
        call.setVisibility(View.VISIBLE);
        call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /*
                 * 使用ACTION_DIAL指令打开拨号盘，由用户决定是否拨打
                 * Uri.parse中的参数要和ACTION匹配，
                 */
                Uri uri = Uri.parse("tel:" + phone);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);

            }
        });
    }

    /**
     * initHeader runs before the role is known, so the call button is shown later by
     * bindCallAction rather than here.
     */
    private void initHeader() {
        if (userRole == 2) {
            findViewById(R.id.expert_head_right_lin).setVisibility(View.VISIBLE);
        }
        // The left header button returns to the main tabs and closes this screen.
        findViewById(R.id.expert_head_left_lin).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(ExpertActivity.this,
                                MainTabActivity.class));
                        overridePendingTransition(R.anim.fade_in,
                                android.R.anim.fade_out);
                        finish();
                    }
                });

        showLayout = (LinearLayout) findViewById(R.id.expert_show);
        showLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the content area hides the keyboard and both panels; returning false
                // lets the touch continue to the views underneath.
                hideKeyboard();
                panelLayout.setVisibility(View.GONE);
                addLayout.setVisibility(View.GONE);
                return false;
            }
        });
        // Creates the shared contact cache with room for 30 entries before IM listeners can use
        // it.
        userBeanCache = new ConcurrentHashMap<String, ReceivedMessageBodyBean>(
                30);
    }

    /**
     * 初始化控件
     */
    private void initInput() {
        // onClick dispatches by view id, so each button's action follows the id it was found by.
        voiceToggleButton = (Button) findViewById(R.id.btn_chat_emo); // 实际是表情按钮
        voiceToggleButton.setOnClickListener(this);

        moreButton = (Button) findViewById(R.id.btn_chat_add);
        moreButton.setOnClickListener(this);
        voiceButton = (Button) findViewById(R.id.btn_chat_keyboard);     // 语音模式的键盘按钮。
        voiceButton.setOnClickListener(this);
        keyboardButton = (Button) findViewById(R.id.btn_chat_voice);     // 键盘模式的语音按钮。
        keyboardButton.setOnClickListener(this);
        emojiButton = (Button) findViewById(R.id.btn_chat_send);
        emojiButton.setOnClickListener(this);
        panelLayout = (LinearLayout) findViewById(R.id.layout_more);
        addLayout = (LinearLayout) findViewById(R.id.layout_add);
        emoLayout = (LinearLayout) findViewById(R.id.layout_emo);

        initPicturePanel();

        initEmojiFragment();

        audioButton = (AudioRecorderButton) findViewById(R.id.btn_speak);
        // When recording finishes, a voice message goes to the expert for role 2 or to the group
        // for role 3; for other roles nothing is sent.
        audioButton.setFrom(1);
        audioButton
                .setAudioFinshRecoderListener(new AudioRecorderButton.RecordFinishListener() {
                    @Override
                    public void onRecordFinished(double seconds, String filePath) {
                        audioFinished = false;
                        Log.e("发送语音消息", "seconds:" + seconds
                                + " path:" + filePath);
                        ReceivedMessageBodyBean bean;
                        bean = null;
                        if (userRole == 2) {
                            bean = ImMessageHelper.getInstance()
                                    .createVoiceMessage(expertUserId, expertName, "user", filePath, seconds);
                        } else if (userRole == 3) {
                            bean = ImMessageHelper
                                    .getInstance()
                                    .createVoiceMessage(groupId, groupName, "group", filePath, seconds);
                        }
                        if (bean != null) {
                            ImMessageHelper.getInstance().sendMessage(bean);
                        }
                    }
                });
        inputEditText = (EmojiconEditText) findViewById(R.id.edit_user_comment);
        inputEditText.setHint("输入业务问题");
        inputEditText.setOnClickListener(this);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // With text present, the send button replaces the more button, and clearing the
                // text swaps them back.
                if (!TextUtils.isEmpty(s)) {
                    emojiButton.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.GONE);
                } else {
                    emojiButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 选择图片界面
     */
    private void initPicturePanel() {

        // Binds the picture, camera, location and online-disk entries to onClick, and the
        // multi-select send and cancel controls for the picture strip.
        pictureText = (TextView) findViewById(R.id.tv_picture);
        cameraText = (TextView) findViewById(R.id.tv_camera);
        locationText = (TextView) findViewById(R.id.tv_location);
        nameText = (TextView) findViewById(R.id.tv_pan);
        pictureText.setOnClickListener(this);
        locationText.setOnClickListener(this);
        cameraText.setOnClickListener(this);
        nameText.setOnClickListener(this);
        // 图片多选
        sendPicButton = (TextView) findViewById(R.id.chat_add_pic_send);
        tipText = (TextView) findViewById(R.id.chat_add_pic_cancle);
        sendTypeLayout = (LinearLayout) findViewById(R.id.layout_send_type);
        sendPicLayout = (LinearLayout) findViewById(R.id.layout_send_pic);
        photoList = (RecyclerView) findViewById(R.id.id_list_chat_photo);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoList.setLayoutManager(mLayoutManager);

        // Sends the selected pictures and then hides the panel.
        sendPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 发送已选中照片

                sendCompressedImages(selectedImagePaths);

                panelLayout.setVisibility(View.GONE);
            }
        });
        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消
                panelLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void sendCompressedImages(HashMap<Integer, String> paths) {
        // Sends each selected path in map order; a path equal to the text "null" shows a toast and
        // returns at once, so earlier pictures are already sent and the selection is not cleared.
        for (Map.Entry<Integer, String> data : paths.entrySet()) {
            String filename = data.getValue().toString();
            if (filename == null || filename.equals("null")) {
                Toast.makeText(getApplicationContext(), "找不到图片", Toast.LENGTH_SHORT).show();
                return;
            } else {
                sendCompressedImage(filename);
            }
        }
        selectedImagePaths.clear();
    }

    /**
     * 初始化表情
     */
    private void initEmojiFragment() {
        // Puts the emoji grid into the emojicons container; clicks and backspace come back through
        // the listener methods below.
        EmojiconsFragment emojiconsFragment = EmojiconsFragment
                .newInstance(false);
        getSupportFragmentManager()
                .beginTransaction().replace(R.id.emojicons,
                emojiconsFragment).commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_user_comment) {

            // Tapping the text field closes the panel and picture area so the keyboard has room.
            if (panelLayout.getVisibility() == View.VISIBLE) {
                panelLayout.setVisibility(View.GONE);
            }
            if (addLayout.getVisibility() == View.VISIBLE) {
                addLayout.setVisibility(View.GONE);
            }
        } else if (id == R.id.btn_chat_emo) {
            // When the panel is hidden, the emoji panel opens with text input visible; when it is
            // open on pictures it switches to emoji; otherwise it closes.
            if (panelLayout.getVisibility() == View.GONE
                    || panelLayout.getVisibility() == View.INVISIBLE) {
                toggleKeyboard(true);
                addLayout.setVisibility(View.GONE);
                emoLayout.setVisibility(View.VISIBLE);
                panelLayout.setVisibility(View.VISIBLE);
            } else {
                if (addLayout.getVisibility() == View.VISIBLE) {
                    addLayout.setVisibility(View.GONE);
                    emoLayout.setVisibility(View.VISIBLE);
                } else {
                    panelLayout.setVisibility(View.GONE);
                }
            }

        } else if (id == R.id.btn_chat_add) {
            // Hides the keyboard, loads local pictures, and shows the picture area 50 ms later,
            // after the hide request has been issued.
            hideKeyboard();
            openPicturePicker();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    panelLayout.setVisibility(View.VISIBLE);
                    addLayout.setVisibility(View.VISIBLE);
                    emoLayout.setVisibility(View.GONE);
                }
            }, 50);
        } else if (id == R.id.btn_chat_voice) {
            // Switches to voice mode: the text field and panel are hidden and the record button is
            // shown.
            hideKeyboard();
            inputEditText.setVisibility(View.GONE);
            panelLayout.setVisibility(View.GONE);
            keyboardButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.VISIBLE);
            audioButton.setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_chat_keyboard) {
            toggleKeyboard(false);
        } else if (id == R.id.btn_chat_send) {

            // 发送文本
            String content = inputEditText.getText().toString();
            // An empty text shows a toast; otherwise the text goes to the expert for role 2 or to
            // the group for role 3, and the send acknowledgement then opens the chat screen.
            Log.e("发送的消息内容", content);
            if (content.equals("")) {
                Toast.makeText(this, "发送内容不能为空!", Toast.LENGTH_SHORT).show();
            } else {
                ReceivedMessageBodyBean bean;
                bean = null;
                if (userRole == 2) {
                    bean = ImMessageHelper.getInstance().createTextMessage(expertUserId, expertName, getMessageType(), content);
                } else if (userRole == 3) {
                    Log.e("给群发送消息", content);
                    bean = ImMessageHelper.getInstance().createTextMessage(groupId, groupName, "group", content);
                }
                if (bean != null) {
                    ImMessageHelper.getInstance().sendMessage(bean);
                }
            }
        } else if (id == R.id.tv_camera) {
            // Camera capture returns with request code 1, handled in onActivityResult.
            IntentHelper.startCameraCapture(getActivity(), null, 1);
        } else if (id == R.id.tv_picture) {
            openImageSelector();
        } else if (id == R.id.tv_location) {
        } else if (id == R.id.tv_pan) {
            // Opens the online disk in send mode at its root folder; the callback below sends the
            // chosen files.
            Intent intent = new Intent(this, OnlineDiskActivity.class);
            intent.putExtra(OnlineDiskUtils.panSendMode, true);
            intent.putExtra(OnlineDiskUtils.currentPathId, "0");
            intent.putExtra(OnlineDiskUtils.currentPathName, getString(R.string.my_online_disk));
            OnlineDiskUtils.setCallback(new OnlineDiskSelectCallback() {
                @Override
                public void onSelect(List<FileVO> files, List<Activity> activities) {
                    // Each file picked from the online disk goes to the expert, as a file result
                    // (request 3) does, with path "0".
                    for (FileVO file : files) {
                        file.setPath("0");
                        ReceivedMessageBodyBean bean = ImMessageHelper.getInstance().createFileMessage(expertUserId, expertName, getMessageType(), file);
                        chatAdapter.addMessage(bean);
                        messageListView.setSelection(messageListView.getCount() - 1);
                        ImMessageHelper.getInstance().sendMessage(bean);
                    }
                    panelLayout.setVisibility(View.GONE);
                    OnlineDiskUtils.finishActivities(activities);
                }
            });
            startActivity(intent);
        } else if (id == R.id.expert_one) {
            // Each of the seven tiles opens the product list with its own number from 1 to 7.
            openProductList(1);
        } else if (id == R.id.expert_two) {
            openProductList(2);
        } else if (id == R.id.expert_three) {
            openProductList(3);
        } else if (id == R.id.expert_four) {
            openProductList(4);
        } else if (id == R.id.expert_five) {
            openProductList(5);
        } else if (id == R.id.expert_six) {
            openProductList(6);
        } else if (id == R.id.expert_serven) {
            openProductList(7);
        }
    }

    private void openProductList(int from) {
        // The product list receives the tile number and where 2, and this screen closes.
        Intent intent = new Intent();
        intent.setClass(this, ProductListSecondActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("where", 2);
        startActivity(intent);
        finish();
    }

    private void openPicturePicker() {
        // Loads local pictures into the horizontal strip and rebuilds selectedImagePaths from the
        // adapter's selection on every change; with 3 pictures selected, the send button shows
        // local_pic_send formatted with "3".
        ImageListLoader imageLoader = new ImageListLoader(this);
        imageLoader.loadImages(new ImageListLoader.ImageLoadCallback() {
            @Override
            public void onImagesLoaded(ArrayList<String> imageList) {
                sendTypeLayout.setVisibility(View.VISIBLE);
                sendPicLayout.setVisibility(View.GONE);

                chatHelper = new PhotoAdapter(ExpertActivity.this, imageList);
                photoList.setAdapter(chatHelper);
                // 监听照片选择改变
                chatHelper.setSelectionListener(new PhotoAdapter.OnPhotoSelectListener() {
                    @Override
                    public void onSelectionChanged(HashMap<Integer, String> selectedPositions) {
                        // 使用selectedPositions更新UI
                        Set<Map.Entry<Integer, String>> set = selectedPositions.entrySet();
                        Iterator<Map.Entry<Integer, String>> iterator = set.iterator();

                        // The selection is cleared and refilled, so a deselected picture does not
                        // stay in the map.
                        selectedImagePaths.clear();

                        while (iterator.hasNext()) {
                            Map.Entry<Integer, String> data = iterator.next();

                            int position = data.getKey();
                            String filename = data.getValue().toString();

                            if (!selectedImagePaths.containsKey(position)) {
                                selectedImagePaths.put(position, filename);
                            }
                        }

                        // No selection shows the send-type row again; any selection shows the send
                        // row with the count.
                        if (selectedPositions.size() != 0) {
                            sendTypeLayout.setVisibility(View.GONE);
                            sendPicLayout.setVisibility(View.VISIBLE);
                            int count = selectedPositions.size();
                            String pic_num = String.format(getResources().getString(R.string.local_pic_send), count + "");
                            sendPicButton.setText(pic_num);
                        } else {
                            sendTypeLayout.setVisibility(View.VISIBLE);
                            sendPicLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The IM singleton would keep the closed screen and go on calling its listeners.
        ImManager.getInstance().removeConnectionListener(imConnectListener);
        ImManager.getInstance().unregisterSubscriber(singleMsgListener);
        ImManager.getInstance().unregisterSubscriber(groupListListener);
        ImManager.getInstance().unregisterSubscriber(offlineListener);
        ImManager.getInstance().unregisterSubscriber(newGroupListener);
        // Each group's message and change listeners added by subscribeGroupTopics are removed here
        // too.
        for (ImTopicListener listener : groupTopicListeners) {
            ImManager.getInstance().unregisterSubscriber(listener);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only successful results are handled; a cancelled capture or pick does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // 相机照片
                    sendCompressedImage(AppPreferences.getInstance()
                            .getChatCameraPicPath());
                    break;
                case 2:
                    // 本地图片。
                    if (result != null) {
                        // A gallery pick is turned into a file path; a blank path shows a toast
                        // instead of sending.
                        Uri uri = result.getData();
                        String imagePath = FileUtils.getPathFromUri(uri);
                        if (StringUtils.isBlank(imagePath)) {
                            Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                        } else {
                            sendCompressedImage(imagePath);
                        }
                    }
                    break;
                case 3:
                    // A chosen file's id, name, size, path and extension come back as string
                    // extras and form a file message to the expert, shown in the list before it is
                    // sent.
                    String fileId = result.getStringExtra("fileId");
                    String fileName = result.getStringExtra("fileName");
                    String fileSizeInBytes = result.getStringExtra("totalSize");
                    String filePath = result.getStringExtra("pathId");
                    String type = result.getStringExtra("ext");
                    // 设置文件
                    FileVO file = new FileVO();
                    file.setId(fileId);
                    file.setName(fileName);
                    file.setSizeInBytes(fileSizeInBytes);
                    file.setType(type);
                    file.setPath(filePath);

                    final ReceivedMessageBodyBean bean = ImMessageHelper.getInstance().createFileMessage(expertUserId, expertName, getMessageType(), file);
                    chatAdapter.addMessage(bean);
                    messageListView.setSelection(messageListView.getCount() - 1);
                    ImMessageHelper.getInstance().sendMessage(bean);
                    panelLayout.setVisibility(View.GONE);
                    break;
                case 66:
                    // The album's pictures (tv_picture), as the chat screens send them: one
                    // compressed picture per path.
                    for (String path : (ArrayList<String>) result.getSerializableExtra("outputList")) {
                        sendCompressedImage(path);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 键盘和语音按钮之间的切换
     */
    private void toggleKeyboard(boolean showEmoji) {
        // Restores text input and hides the record button; with showEmoji the keyboard is hidden
        // and the picture area is closed 50 ms later, otherwise the keyboard is shown.
        inputEditText.setVisibility(View.VISIBLE);
        voiceButton.setVisibility(View.GONE);
        keyboardButton.setVisibility(View.VISIBLE);
        audioButton.setVisibility(View.GONE);
        inputEditText.requestFocus();
        if (showEmoji) {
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
        // 调出软键盘
        Log.e("一键问答", "打开软键盘");
        // The keyboard is requested only when the window's soft input mode is exactly
        // SOFT_INPUT_STATE_HIDDEN, with no adjust flags combined, and some view has focus.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputEditText, 0);
        }
    }

    public void hideKeyboard() {
        // Uses the text field's window token, which works whichever view has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(inputEditText);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(inputEditText, emojicon);
    }

    @Override
    protected void initData() {
        // postRefresh sends its messages to this handler, which only reads what; runnables posted
        // with postDelayed run through their own callbacks.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int msgId = msg.what;
            }
        };
    }

    /**
     * The screen always reports "user" as its message type, even when role 3 sends to the group.
     */
    @Override
    public String getMessageType() {
        return "user";
    }

    @Override
    public String getChatId() {
        return expertUserId;
    }

    @Override
    public String getChatTitle() {
        return expertName;
    }

}

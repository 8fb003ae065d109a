package com.neusoft.nmaf.im;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NMafApplication;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ChatMessage;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.MessageContent;
import com.neusoft.nmaf.im.beans.MessageFileInfo;
import com.neusoft.nmaf.im.beans.MessageHeader;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.KeyValueStore;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.im.BaseChatActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.MicroAppChatActivity;
import com.neusoft.snap.activities.im.OfficialAccountsChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.qrcode.QrcodeLoginResultActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.neusoft.snap.vo.TalkGroupVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.channels.NotYetConnectedException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImManager {

    private static final Constant.WebsocketVersion websocketVersion = Constant.WebsocketVersion.V17;

    private static ImManager instance = null;
    
    private Timer heartBeatTimer; //客户端心跳Timer
    private List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private static Map<String, String> topicTokens = new ConcurrentHashMap<String, String>();
    private ConcurrentMap<String, Set<ImTopicListener>> topicSubscribers = new ConcurrentHashMap<String, Set<ImTopicListener>>();
    private org.java_websocket.client.WebSocketClient webSocket = null;
    private List<Cookie> cookies;
    private Map<String, ReceivedMessageBodyBean> pendingMessages;
    private List<ReceivedMessageBodyBean> groups = Collections.synchronizedList(new ArrayList<ReceivedMessageBodyBean>());
    // 待同步头像的key
    final Set<String> avatarKeys = new HashSet<String>();
    private final ImHandler handler = new ImHandler();
    private final Context context = SnapApplication.appContext;

    private class HeartBeatTask extends TimerTask{
        @Override
        public void run() {
            try {
                sendHeartBeat();
            }catch(Exception e){
                //心跳发送失败时停止心跳
                e.printStackTrace();
                cancelHeartBeat();
                ImHelper.reconnect(false);
                Log.e("im_heart","HeartBeatTimerTask  is stopped");
            }
        }
    }

    private Timer getHeartBeatTimer(){
        if(heartBeatTimer == null){
            heartBeatTimer = new Timer();
        }
        return heartBeatTimer;
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        this.connectionListeners.add(connectionListener);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        this.connectionListeners.remove(connectionListener);
    }

    /**
     * 发送心跳
     */
    private void sendHeartBeat(){
        String heartBeatStr = "[\"SEND\\ndestination:/app/mobile-heartbeat\\n\\n\\u0000\"]";
        webSocket.send(heartBeatStr);
        webSocket.send("[\"\\n\"]");
        Log.d("im_heart","heart beat at " + CommonUtils.getCurrentTime());
    }

    public void reconnect() {
        // If the webSocket has not been connected before.
        if (webSocket.getReadyState() == org.java_websocket.WebSocket.READYSTATE.NOT_YET_CONNECTED) {
            webSocket.connect();
        } else if (!webSocket.getConnection().isConnecting()) {
            // A used client can't connect again: a new one is opened with the same cookies.
            webSocket.close();
            connect(cookies);
            webSocket.connect();
        }
    }

    public void disconnect() {
        if (webSocket != null && webSocket.getConnection() != null) {
            if (!webSocket.getConnection().isClosed()) {
                webSocket.close();
            }
        }
        for (String topicKey : topicTokens.keySet()) {
            topicTokens.put(topicKey, "");
        }
        
        //断开连接的时候取消心跳timer
        this.cancelHeartBeat();
    }

    public void clearSubscriptions() {
        this.topicSubscribers.clear();
        this.topicTokens.clear();
    }
    
    private ImTopicListener lastChatListSubscriber = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.GET_LAST_CHAT_LIST.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage response) {
            if (response.getTopic().startsWith(Constant.Topic.GET_LAST_CHAT_LIST.getTopicStr())) {
                // 请求一次以后取消该订阅，后面通过接收消息处理
                removeTopic(Constant.Topic.GET_LAST_CHAT_LIST);
                List<ReceivedMessageBodyBean> datas = response.getBody().getDatas();
                String type = null;
                for(ReceivedMessageBodyBean bean : datas) {
                    type = bean.getType();
                    boolean isSecurity = TextUtils.equals("security", type);
                    if (isSecurity) {
                        MessageUtils2.loadNewMsgCounter(bean);
                    }
                    boolean isGroup = (TextUtils.equals("group", type) || TextUtils.equals("teamGroup", type));
                    if(isGroup) {
                        if(TextUtils.isEmpty(bean.getAvatar())) {
                            avatarKeys.add(bean.getUserId() + "_discussionGroup");
                        } else {
                            avatarKeys.add(bean.getAvatar() + "_user_mobile_middle");
                        }
                    } else {
                        avatarKeys.add(bean.getUserId() + "_user_mobile_middle");
                    }
                }
                MessageUtils2.saveRecentChats(datas);
                UIEvent event = new UIEvent(UIEventType.RefreshImList);
                UIEventManager.getInstance().broadcast(event);
                // 下载未推送的消息
                handler.sendEmptyMessage(MSG_FETCH_UNPUSHED);
                handler.sendEmptyMessage(MSG_SYNC_AVATAR);
            }
        }

        @Override
        public void onStringMessage(String message) {
        }

    };

    private ImTopicListener singleMsgSubscriber = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage response) {

            if (response.getTopic().equals(Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr())
                    && !response.getAck().equals("0")) {
                ReceivedMessageBodyBean bodyBean = response.getBody();
                confirmSingleMsg("single", bodyBean.getId());
                MessageUtils2.handleSingleMessage(bodyBean);
            }
        }

        @Override
        public void onStringMessage(String message) {
        }
    };

    private ImTopicListener groupListSubscriber = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.GET_GROUP_LIST.getTopicStr();
        }

        @Override
        public void onStringMessage(String message) {
        }

        @Override
        public void onMessage(ImMessage response) {
            if (response.getTopic().equals(Constant.Topic.GET_GROUP_LIST.getTopicStr())) {
                synchronized(groups) {
                    List<ReceivedMessageBodyBean> datas = response.getBody().getDatas();
                    if (datas != null) {
                        for(ReceivedMessageBodyBean bean : datas) {
                            if(!groups.contains(bean)) {
                                groups.add(bean);
                            }
                        }
                    }
                }

                Set<String> groupIds = new HashSet<String>();
                for (ReceivedMessageBodyBean groupBean : groups) {
                    String groupId = groupBean.getId();
                    groupIds.add(groupId);
                    String groupType = MessageUtils2.getConversationType(groupBean.getType());
                    subscribeGroupTopics(groupId, groupType);
                }
                SnapDBManager.getInstance(context).deleteMessagesNotIn(groupIds);
                //收到群列表后取消订阅
                instance.unregisterSubscriber(this);
            }
        }

    };

    private ImTopicListener conferenceSubscriber = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.TELE_CONFRENCE.getTopicStr();
        }


        @Override
        public void onMessage(ImMessage response) {
            // 根据返回的消息体的topic来进行相应来源消息的分发处理
            if (response.getTopic().equals(Constant.Topic.TELE_CONFRENCE.getTopicStr())
                    && !response.getAck().equals("0")) {

                ReceivedMessageBodyBean bodyBean = response.getBody();
                if(bodyBean != null) {
                    String teleconfrenceId = bodyBean.getTeleconfrenceId();
                    String conferenceType = bodyBean.getConferenceType();
                    UIEvent event = new UIEvent();
                    event.setType(UIEventType.ConferenceMsg);
                    event.putData("conferenceId", teleconfrenceId);
                    event.putData("conferenceType", conferenceType);
                    UIEventManager.getInstance().broadcast(event);
                }
            }
        }

        @Override
        public void onStringMessage(String message) {
        }

    };
    
    private static final int MSG_FRIEND_CHANGED = 0x00;
    private static final int MSG_SCREENSHOT = 0x01;
    private static final int MSG_FETCH_UNPUSHED = 0x02;
    private static final int MSG_SYNC_AVATAR = 0x03;
    private static final int MSG_GET_NEW_MESSAGE = 0x04;
    private ImTopicListener newGroupsSubscriber = new ImTopicListener() {

        @Override
        public String getTopic() {
            return Constant.Topic.GET_NEW_GROUPS.getTopicStr();
        }

        @Override
        public void onStringMessage(String message) {
        }

        @Override
        public void onMessage(ImMessage response) {

            if (response.getTopic().equals(Constant.Topic.GET_NEW_GROUPS.getTopicStr())) {
                String userId = UserConfigManager.getInstance().getUserId4();
                ReceivedMessageBodyBean dataBody = response.getBody();
                if (dataBody == null || !dataBody.getUserIdList().contains(userId)) {
                    return;
                }

                String groupId = dataBody.getId();
                String avatarUrl = ApiUrls.getDiscussionGroupAvatarUrl(groupId);
                ClickUtils.refreshImageCache(avatarUrl);
                String groupName = dataBody.getName();
                String groupType = MessageUtils2.getConversationType(dataBody.getType());
                String creator = dataBody.getCreatorId();
                ReceivedMessageBodyBean recentChatBean = new ReceivedMessageBodyBean();
                recentChatBean.setTime(System.currentTimeMillis());
                recentChatBean.setDiscussionGroupId(groupId);
                recentChatBean.setName(groupName);
                recentChatBean.setRecipientName(groupName);
                recentChatBean.setCreatorId(creator);
                recentChatBean.setId(groupId);
                recentChatBean.setType(groupType);
                recentChatBean.setRecipient(recentChatBean.getId());
                recentChatBean.setAvatar(dataBody.getAvatar());
                String newAdd = context.getResources().getString(R.string.add_group_message);
                if (TextUtils.equals(userId, creator)) {
                    recentChatBean.setNewMsgCtr(0);
                    newAdd = context.getResources().getString(R.string.create_group_message);
                }
                else {
                    recentChatBean.setNewMsgCtr(1);
                }
                String message = dataBody.getMessage().getMsg();
                if (MessageUtils2.isGroupCreateMessage(dataBody)) {
                    message = newAdd + message;
                }
                recentChatBean.getMessage().setMsg(message);
                synchronized (groups) {
                    if(!groups.contains(recentChatBean)) {
                        groups.add(recentChatBean);
                    }
                }
                RecentChatVO recentChatVO = new RecentChatVO(
                        recentChatBean.getRecipient(),
                        recentChatBean.getRecipientName(),
                        message,
                        recentChatBean.getTime(),
                        recentChatBean.getType(),
                        recentChatBean.getNewMsgCtr(),
                        groupId,
                        recentChatBean.getDept(),
                        recentChatBean.getCreatorId(),
                        0,
                        recentChatBean.getAvatar()
                        );
                // 收件箱保存
                SnapDBManager.getInstance(context).saveRecent(recentChatVO, true, false);
                // 群消息 订阅
                TalkGroupManager.getInstance().saveReceivedGroup(recentChatBean);
                subscribeGroupTopics(groupId, groupType);
                // 收件箱发送 广播
                UIEvent event = new UIEvent();
                event.setType(UIEventType.NewGroupMsg);
                event.putData("targetUserId", groupId);
                event.putData("message_type", groupType);
                event.putData("message", recentChatBean);
                UIEventManager.getInstance().broadcast(event);
            }
        }

    };

    private ImTopicListener refreshMsgSubscriber = new ImTopicListener() {

        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_REFRESH_MSG.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage response) {
            
            ReceivedMessageBodyBean bean = response.getBody();
            UIEvent event = new UIEvent();
            // 公众号关注状态变化
            if(TextUtils.equals("refresh_public_account_follow_status", bean.getType())){
                String id = bean.getContactId();
                String followStatus = bean.getState();
                event.setType(UIEventType.OfficialAccountsFollowStatusMsg);
                event.putData("id", id);
                event.putData("OFFICIAL_ACCOUNT_FOLLOW_STATUS", followStatus);
                UIEventManager.getInstance().broadcast(event);
                // 删除缓存数据
                if(TextUtils.equals("0", followStatus)){
                    SnapDBManager.getInstance(context).deletePublicAccountMessages(id);
                }
                if(TextUtils.equals("1", bean.getValue())){
                    SnapDBManager.getInstance(context).deleteRecent("public_account", "public_account");
                    event.setType(UIEventType.DeleteRecentMsg);
                    event.putData("targetUserId", "public_account");
                    event.putData("message_type", "public_account");
                    UIEventManager.getInstance().broadcast(event);
                }
            } else if(TextUtils.equals("refresh_public_account_name", bean.getType())){
                // 公众号改名
                String id = bean.getContactId();
                String name = bean.getValue();
                //修改最近联系人里面对应的公众号名字
                SnapDBManager.getInstance(context).updateRecentTargetName(id, name);
                event.setType(UIEventType.OfficialAccountsRenameMsg);
                event.putData("id", id);
                event.putData("OFFICIAL_ACCOUNT_NAME", name);
                UIEventManager.getInstance().broadcast(event);
            } else if(TextUtils.equals("refresh_microblog_publish", bean.getType())){
                event.setType(UIEventType.RefreshMicroBlog);
                UIEventManager.getInstance().broadcast(event);
            } else if(TextUtils.equals("notification_screenshot", bean.getType())) {
                String senderId=bean.getSender();

                String type = bean.getType();
                Message screenshotMessage=handler.obtainMessage();
                screenshotMessage.what=MSG_SCREENSHOT;

                Bundle data=new Bundle();
                data.putString("targetUserId", senderId);
                data.putString("message_type", type);
                screenshotMessage.setData(data);
                handler.sendMessage(screenshotMessage);

                try {
                    event.setType(UIEventType.SrceenShotMsg);
                    event.putData("message", bean.getMessage().getMsg());
                    UIEventManager.getInstance().broadcast(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }else if (TextUtils.equals("notification_logon_request", bean.getType())){
                QrcodeLoginResultActivity.start2(SnapApplication.appContext, bean.getValue(), "pc");
            }



            //来源为android的刷新消息无需处理
            if (!TextUtils.equals("android", bean.getSender())) {
                if(TextUtils.equals(bean.getType(), "refresh_avatar") ){
                    ContactHelper.clearImCache(UserConfigManager.getInstance().getUserId4());
                    UIEvent event1 = new UIEvent();
                    event1.setType(UIEventType.UpdateUserInfoMsg);
                    UIEventManager.getInstance().broadcast(event1);
                } else if(TextUtils.equals(bean.getType(), "refresh_recent") ){
                    String targetId = bean.getContactId();
                    String messageType = bean.getValue();
                    // 刷新最近联系人置顶标记
                    event.setType(UIEventType.RecentTopMsg);
                    event.putData("targetUserId", targetId);
                    event.putData("message_type", messageType);
                    event.putData("message", bean);
                    UIEventManager.getInstance().broadcast(event);
                } else if(TextUtils.equals(bean.getType(), "refresh_delete_single_recored")
                           || TextUtils.equals(bean.getType(), "refresh_clear_single_recored")
                           || TextUtils.equals(bean.getType(), "refresh_delete_group_recored")
                           || TextUtils.equals(bean.getType(), "refresh_clear_group_recored")
                       ) {
                    Log.d("snap_im_provider","dev.user delete or clear chat log,type= " + bean.getType());
                    String timeStamp = bean.getValue();
                    String targetId = bean.getContactId();
                    String messageType = TextUtils.isEmpty(bean.getCode()) ? "user" : bean.getCode();
                    if(!TextUtils.isEmpty(timeStamp) && !TextUtils.isEmpty(targetId) &&!TextUtils.isEmpty(messageType)) {
                        event.setType(UIEventType.RecentAllRead);
                        event.putData("targetUserId", targetId);
                        event.putData("message_type", messageType);
                        UIEventManager.getInstance().broadcast(event);

                        if(TextUtils.equals(bean.getType(), "refresh_clear_single_recored")
                         ||TextUtils.equals(bean.getType(), "refresh_clear_group_recored")
                         ) {
                             ImManager.getInstance().clearSingleLocalMessage(targetId, timeStamp, messageType);
                         } else {
                             ImManager.getInstance().removeMessage(targetId, timeStamp, messageType);
                         }
                    }
                } else if(TextUtils.equals(bean.getType(), "refresh_recent_delete")) {
                    String messageType = bean.getValue();
                    String targetId = bean.getContactId();
                    SnapDBManager.getInstance(context).deleteRecent(targetId, messageType);

                    event.setType(UIEventType.ClearChatRecent);
                    event.putData("targetId", targetId);
                    event.putData("messageType", messageType);
                    UIEventManager.getInstance().broadcast(event);
                }
            }

        }

        @Override
        public void onStringMessage(String message) {
        }

    };

    private ImTopicListener chatUserStateSubscriber = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.GET_CHAT_USER_STATE.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage response) {
            ReceivedMessageBodyBean bean = response.getBody();
            UIEvent event = new UIEvent();
            Log.d("unReadMsgBean", bean.toString());
            // 对方打开了聊天，将该聊天置为已读
            if (bean.getState().equals("open")) {
                String targetId = bean.getContactId();
                String messageType = bean.getType();
                if (!TextUtils.isEmpty(targetId) && !TextUtils.isEmpty(messageType)) {
                    event.setType(UIEventType.RecentAllRead);
                    event.putData("targetUserId", targetId);
                    event.putData("message_type", messageType);
                    UIEventManager.getInstance().broadcast(event);
                }
            }
        }

        @Override
        public void onStringMessage(String message) {
        }
    };

    private ImTopicListener offlineSubscriber = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.MOBILE_OFFLINE.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage response) {
            if (response.getTopic().equals(Constant.Topic.MOBILE_OFFLINE.getTopicStr())) {
                UIEvent event = new UIEvent();
                event.setType(UIEventType.OfflineMsg);
                UIEventManager.getInstance().broadcast(event);
            }
        }

        @Override
        public void onStringMessage(String message) {
            // 非本机的客户端标识时下线
            if (!StringUtils.isEqual(message, ClickUtils.getDeviceId(context))) {
                UIEvent event = new UIEvent();
                event.setType(UIEventType.OfflineMsg);
                UIEventManager.getInstance().broadcast(event);
            }
        }
    };
    
    private ImTopicListener friendMsgSubscriber = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_FRIEND_MSG.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage response) {
            if(response.getTopic().equals(Constant.Topic.RECEIVE_FRIEND_MSG.getTopicStr()) && !response.getAck().equals("0")){
                ReceivedMessageBodyBean bodyBean = response.getBody();
                handler.sendEmptyMessage(MSG_FRIEND_CHANGED);
                String id = bodyBean.getSender();
                if(TextUtils.equals(UserConfigManager.getInstance().getUserId4(), bodyBean.getSender())){
                    id = bodyBean.getRecipient();
                }
                // 对方同意申请
                if(TextUtils.equals("accept", bodyBean.getMessage().getType())){
                    SnapDBManager.getInstance(context).updateRelation("2", id);
                    UIEvent event = new UIEvent();
                    event.setType(UIEventType.FriendMsgAccept);
                    event.putData("data", bodyBean);
                    UIEventManager.getInstance().broadcast(event);
                } 
                // 对方删除了好友
                else if(TextUtils.equals("delete", bodyBean.getMessage().getType())){
                    SnapDBManager.getInstance(context).updateRelation("0", id);
                    UIEvent event = new UIEvent();
                    event.setType(UIEventType.FriendMsgDelete);
                    event.putData("data", bodyBean);
                    UIEventManager.getInstance().broadcast(event);
                }
            }
        }

        @Override
        public void onStringMessage(String message) {
        }
    };
    
    private ImTopicListener groupRequestSubscriber = new ImTopicListener() {

        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_GROUP_REQUEST_MSG.getTopicStr();
        }

        @Override
        public void onMessage(ImMessage response) {
            // 群会谈申请数量
            int unReadCount = response.getBody().getCount();
            UIEvent event = new UIEvent();
            event.setType(UIEventType.GetUnReadGroupApply);
            event.putData("unReadCount", unReadCount);
            UIEventManager.getInstance().broadcast(event);
        }

        @Override
        public void onStringMessage(String message) {
        }
    };

    private ImTopicListener securityMsgSubscriber = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Queue.SECURITY_CHAT_RECEIVEMSG.getQueueStr();
        }

        @Override
        public void onMessage(ImMessage response) {
            if(response.getTopic().equals(Constant.Queue.SECURITY_CHAT_RECEIVEMSG.getQueueStr())
                    && !response.getAck().equals("0")){
                ReceivedMessageBodyBean bodyBean = response.getBody();
                if(bodyBean != null){
                    MessageUtils2.handleSecurityMessage(bodyBean);
                }
            }
        }

        @Override
        public void onStringMessage(String message) {
        }
    };

    private void confirmSingleMsg(String type, String recordId) {
        final Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("recordId", recordId);
        queryParams.put("type", type);
        ImTopicListener confirmSingleMsgSubscriber = new ImTopicListener() {

            @Override
            public String getTopic() {
                return RandomUtils.buildTopicKey(Constant.Topic.CONFIRM_SINGLE_MSG.getTopicStr(), queryParams);
            }

            @Override
            public void onMessage(ImMessage response) {
                String successTopic = RandomUtils.buildTopicKey(Constant.Topic.CONFIRM_SINGLE_MSG.getTopicStr(), queryParams);
                if (response.getTopic().equals(successTopic)) {
                    ImManager.instance.removeTopicWithParams(Constant.Topic.CONFIRM_SINGLE_MSG, queryParams);
                }
            }

            @Override
            public void onStringMessage(String message) {
            }
        };
        ImManager.instance.registerSubscriber(confirmSingleMsgSubscriber);
    }

    public boolean isConnected() {
        return webSocket != null && webSocket.getConnection() != null && webSocket.getConnection().isOpen();
    }

    public boolean isConnecting() {
        return webSocket != null && webSocket.getConnection() != null && webSocket.getConnection().isConnecting();
    }

    private void resubscribeTopics() {
        if (topicTokens != null && topicTokens.size() > 0) {
            Set<String> topicStrs = topicTokens.keySet();
            for (String topicStr : topicStrs) {
                subscribeTopic(topicStr);
            }
        }

        // 连接IM之后根据页面进行相应聊天topic的订阅
        if (isInChatActivity()) {
            ImHelper.subscribeChatTopic();
        }

        registerSubscriber(lastChatListSubscriber);
        registerSubscriber(singleMsgSubscriber);
        registerSubscriber(chatUserStateSubscriber);
        registerSubscriber(groupListSubscriber);
        registerSubscriber(securityMsgSubscriber);
        registerSubscriber(newGroupsSubscriber);
        registerSubscriber(refreshMsgSubscriber);
        registerSubscriber(conferenceSubscriber);
        registerSubscriber(friendMsgSubscriber);
        registerSubscriber(groupRequestSubscriber);
        registerSubscriber(offlineSubscriber);
    }

    public void subscribe(String topicStr, List<String> params, ImTopicListener subscriber) {

        // 将请求的topic和响应的topic存储起来，从而可以通过响应的topic来进行订阅事件的分发
        if (subscriber != null) {
            addSubscriberToTopic(subscriber);
        }

        // 针对动态参数，同静态参数一样，生成同一指令下各个动态参数共用一个标识符
        String paramStr = params != null ? RandomUtils.joinParams(params) : "";
        
        topicStr += paramStr;
        
        subscribeTopic(topicStr);
    }

    private void subscribeTopic(String topicStr) {
        String generatedClientId = null;
        boolean subscribeIfAbsent = false;
        // app前缀的topic每次生成新的id
        if (isAppTopic(topicStr)) {
            generatedClientId = generateClientId();
            subscribeIfAbsent = true;
        } else {
            // 每个topic唯一对应一个id，不重复生成和订阅
            generatedClientId = topicTokens.get(topicStr);
            if (generatedClientId == null || "".equals(generatedClientId)) {
                generatedClientId = generateClientId();
                topicTokens.put(topicStr, generatedClientId);
                subscribeIfAbsent = true;
            }
        }
        if (subscribeIfAbsent) {
            if (isConnected()) {
                // 发送SUBSCRIBE帧
                MessageHeader messageHeader = new MessageHeader("SUBSCRIBE", generatedClientId, topicStr);
                sendAsync(Constant.beanToString(messageHeader));
            }
        }
    }

    private boolean isAppTopic(String topicStr) {
        return topicStr != null && topicStr.startsWith("/app");
    }

    public void subscribeWithParams(String topicStr, Map<String, String> queryParams, ImTopicListener subscriber) {
        // 将请求的topic和响应的topic存储起来，从而可以通过响应的topic来进行订阅事件的分发
        if (subscriber != null) {
            addSubscriberToTopic(subscriber);
        }

        // 将topic中的{参数}替换为实际值
        if (queryParams != null) {
            Set<String> params = queryParams.keySet();
            for (String param : params) {
                topicStr = topicStr.replaceAll("\\{" + param + "\\}", queryParams.get(param));
            }
        }
        subscribeTopic(topicStr);
    }

    public void unsubscribe(Constant.Topic topic, String params) {
        unsubscribeWithSuffix(topic.getTopicStr(), params);
    }

    private void unsubscribeWithSuffix(String topicString, String params) {
        String result = topicString;
        if (params != null && !params.isEmpty()) {
            result = topicString + params;
        }
        unsubscribeRaw(result);
    }

    private void unsubscribeRaw(String topic) {
        for (String subscribedTopic : topicTokens.keySet()) {
            if (subscribedTopic.equals(topic)) {
                // app前缀的topic不处理，因为没有订阅
                if (!isAppTopic(topic)) {
                    Log.d("UnSubScribe::::", topic);
                    // 发送UNSUBSCRIBE帧
                    MessageHeader messageHeader = new MessageHeader("UNSUBSCRIBE", topicTokens.get(subscribedTopic), "");
                    sendAsync(Constant.beanToString(messageHeader));
                    topicTokens.remove(subscribedTopic);
                }
            }
        }
    }

    public void unsubscribeQueue(Constant.Queue queue, String params) {
        unsubscribeWithSuffix(queue.getQueueStr(), params);
    }

    /**
     * 删除联系人
     */
    public void deleteRecentContact(Map<String, String> params) {
        String appString = RandomUtils.buildTopicKey(Constant.App.DELETE_RENCENT_CONTACT.getAppStr(), params);
        Log.e("snap_im_provider", "appString = " + appString);
        // 发送ws文本帧
        ChatMessage deleteRecentContactMsg = new ChatMessage("SEND", appString, null, new MessageContent("删除联系人"));
        sendAsync(deleteRecentContactMsg.toString());
    }

    private void sendAsync(final String str) {
        new Thread() {
            // 开启新线程进行异步发送
            @Override
            public void run() {
                Log.d("im_msg_send", str);
                try {
                    if (str != null) {
                        webSocket.send(str);
                    }
                } catch (NotYetConnectedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void sendChatMessage(String recipient, String recipientName, MessageFileInfo sharedFile, String type, String sender) {
        String destination = null;
        if ("user".equals(type)) {
            destination = Constant.Topic.SEND_DESTINATION.getTopicStr();
        } else if ("group".equals(type) || "teamGroup".equals(type)) {
            destination = Constant.Topic.SEND_MSG_FOR_GROUP.getTopicStr();
        } else if ("security".equals(type)) {
            destination = Constant.App.SECURITY_CHAT_SENDMSG.getAppStr();
        }
        sendMessageFrame(recipient, destination, recipientName, null, sharedFile, sender);
    }

    private void sendMessageFrame(String recipient, String destination, String msg, ImTopicListener subscriber, MessageFileInfo informationMediaFileBean, String sender) {
        if (subscriber != null) {
            addSubscriberToTopic(subscriber);
        }

        MessageContent messageContent = new MessageContent(sender, msg, informationMediaFileBean);

        ChatMessage sendChatMessage = new ChatMessage("SEND", destination, recipient, messageContent);
        sendAsync(sendChatMessage.toString());
    }

    public void sendSecurityConfirm(String recipient, String uuId) {
        String confirmString = Constant.App.SECURITY_CHAT_CONFIRM.getAppStr() + uuId;
        sendMessageFrame(recipient, confirmString, uuId, null, null, null);
    }

    public void sendSecurityInvite(String recipient) {
        String confirmString = Constant.App.SECURITY_CHAT_INVITE.getAppStr() + recipient;
        sendMessageFrame(recipient, confirmString, recipient, null, null, null);
    }
    /**
     * 注册新的接收信息订阅者，将topicStr和订阅对象放入map中
     */
    public boolean registerSubscriber(ImTopicListener imTopicListener) {

        // 订阅topic，存储topic和对应的token，发送订阅请求，用于后面服务器返回消息时分发使用
        subscribe(imTopicListener.getTopic(), null, imTopicListener);
        return true;
    }

    /**
     * 取消订阅，将订阅topic对应的订阅对象从map中移除
     */
    public boolean unregisterSubscriber(ImTopicListener imTopicListener) {
        return removeSubscriberFromTopic(imTopicListener);
    }

    /**
     * 删除topic
     */
    public void removeTopic(Constant.Topic topic) {
        removeTopicKey(topic.getTopicStr());
    }

    /**
     * 删除topic
     */
    public void removeTopicWithSuffix(Constant.Topic topic, String param) {
        removeTopicKey(topic.getTopicStr() + param);
    }

    /**
     * 删除app topic
     */
    public void removeAppTopic(Constant.App app, String param) {
        removeTopicKey(app.getAppStr() + param);
    }

    /**
     * 删除queue topic
     */
    public void removeQueueTopic(Constant.Queue queue, String param) {
        removeTopicKey(queue.getQueueStr() + param);
    }

    /**
     * 删除topic的订阅
     */
    public void removeTopicWithParams(Constant.Topic topic, Map<String, String> queryParams) {
        String topicString = topic.getTopicStr();
        for (String param : queryParams.keySet()) {
            topicString = topicString.replaceAll("\\{" + param + "\\}", queryParams.get(param));
        }
        removeTopicKey(topicString);
    }

    public void connect(List<Cookie> cookies) {
        this.cookies = cookies;
        ImWebSocketClientFactory factory = new ImWebSocketClientFactory(cookies);
        switch(websocketVersion.getVersion()) {
            case 17:
                webSocket = factory.connect(connectionListener);
                if (ApiUrls.getMainUrl().startsWith("wss")) {
                    try {
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, null, new SecureRandom());
                        webSocket.setWebSocketFactory(new org.java_websocket.client.DefaultSSLWebSocketClientFactory(sslContext));
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 75:
                webSocket = factory.connectDraftB(connectionListener);
                break;
            case 76:
                webSocket = factory.connectDraftC(connectionListener);
                break;
            case 10:
                webSocket = factory.connectDraft10(connectionListener);
                break;
            default:
                break;
        }
    }

    private static String generateClientId() {
        return "android-" + RandomUtils.randomString(6);
    }

    private final ImWebSocketClientFactory.ImSocketListener connectionListener = new ImWebSocketClientFactory.ImSocketListener() {

        @Override
        public void onOpen() {
            Log.d("snap_im_provider", "open");
        }

        @Override
        public void onMessage(String message) {
            try {
                onRawMessage(message);
            }
            catch(Exception e) {
                Log.e("error", "处理消息出现异常" + e);
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e("error", "websocket连接异常" + e.getMessage());
            e.printStackTrace();
            ImHelper.setWebSocketConnecting(false);
            if (ImHelper.isImLogined()) {
                // 进行重连
                ImHelper.reconnect(false);
            }
            // 发送websocket连接失败消息
            for(ConnectionListener connectionListener : connectionListeners) {
                connectionListener.onError(e);
            }
            
            for (ReceivedMessageBodyBean bean : getPendingMessages().values()) {
                notifySendFailure(bean, "发送消息失败，请检查网络连接");
            }
            getPendingMessages().clear();
            //中断心跳
            cancelHeartBeat();
        }

        /**
         * @param code An int representing the close code
         * @param reason A String representing the close reason
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {

            ImHelper.setWebSocketConnecting(false);
            if (ImHelper.isImLogined()) {
                // 进行重连
                ImHelper.reconnect(false);
            }
            // 发送websocket关闭的消息
            for(ConnectionListener connectionListener : connectionListeners) {
                connectionListener.onClose(code, reason, remote);
            }
            //中断心跳
            cancelHeartBeat();
        }
    };

    /**
     * 开启一个timer进行心跳检测
     */
    private void startHeartBeat(){
        Log.i("snap_im_provider","startHeartBeat()");
        cancelHeartBeat(); //任何时候都保证只有一个心跳在执行
        getHeartBeatTimer().scheduleAtFixedRate(new HeartBeatTask(), 0L, 20000L);
    }

    public synchronized void cancelHeartBeat(){
        Log.d("snap_im_provider","cancelTimerTask");
        if(heartBeatTimer != null){
            heartBeatTimer.cancel();
            heartBeatTimer.purge();
            heartBeatTimer = null;
        }
    }

    public static ImManager getInstance() {
        if (instance == null) {
            instance = new ImManager();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public boolean hasSubscribers() {
        return this.topicSubscribers.size() > 0;
    }

    public void onRawMessage(String message) {
        if(message.startsWith("a[\"MESSAGE")) {
            // 响应数据的实体类，包含原始数据、响应头、响应内容、响应消息的topic等内容
            ImMessage imMessage = ReceivedMessageParser.parseFrame(message);

            // 根据返回的消息体的topic来进行相应来源消息的分发处理
            String sourceTopic = imMessage.getTopic();
            String userId = UserConfigManager.getInstance().getUserId4();

            ReceivedMessageBodyBean bodyBean = imMessage.getBody();
            if(!TextUtils.equals(sourceTopic, Constant.Topic.TOPIC_PANELMINIMUM.getTopicStr())) {
                Log.d("im_msg", message);
            }
            // 处理接收到的聊天消息
            if(TextUtils.equals(sourceTopic, Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr())
                    || sourceTopic.startsWith(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr())) {
                // 判断消息是否为自己发送的消息回执
                String sender = bodyBean.getSender();
                if(TextUtils.equals(sender, userId)) {
                    ReceivedMessageBodyBean sendMessage = bodyBean;
                    if (getPendingMessages().containsKey(bodyBean.getId())) {
                        sendMessage = getPendingMessages().get(bodyBean.getId());
                        getPendingMessages().remove(bodyBean.getId());
                    }
                    // 用发送回执中的内容更新正在发送的消息
                    if(TextUtils.equals(sourceTopic, Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr())) {
                        sendMessage.setType("user");
                    } else if(sourceTopic.startsWith(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr())) {
                        sendMessage.setType(bodyBean.getType());
                    }
                    sendMessage.getMessage().setMsgJson(bodyBean.getMessage().getMsgJson());
                    sendMessage.getMessage().setType(bodyBean.getMessage().getType());
                    sendMessage.getMessage().setMsg(bodyBean.getMessage().getMsg());
                    sendMessage.setMessageType(1);
                    sendMessage.setTime(bodyBean.getTime());
                    sendMessage.setState(bodyBean.getState());
                    sendMessage.setLocalMsgStatus(0);
                    String targetId = MessageUtils2.getChatTargetId(sendMessage);
                    String content = JsonUtils.toJson(sendMessage);
                    MessageUtils2.applyRecallTip(sendMessage);
                    // 保存消息到数据库
                    getDbManager().saveOrUpdateMessage(sendMessage.getLocalMsgStatus(), targetId, sendMessage.getId(),
                            sendMessage.getTime(), content);
                    updateRecentChat(sendMessage);
                    UIEvent event = new UIEvent();
                    event.setType(UIEventType.ReceivedSendMsgAck);
                    event.putData("message_type", sendMessage.getType());
                    event.putData("msgId", sendMessage.getId());
                    event.putData("targetUserId", sendMessage.getRecipient());
                    event.putData("message", sendMessage);
                    UIEventManager.getInstance().broadcast(event);

                    imMessage.setBody(sendMessage);
                }
                else {
                    boolean isGroupMuted = isGroupMuted(TextUtils.isEmpty(bodyBean.getDiscussionGroupId())?bodyBean.getRecipient():bodyBean.getDiscussionGroupId());
                    if(!isGroupMuted || (bodyBean.getReferUserIdList() != null && bodyBean.getReferUserIdList().contains(UserConfigManager.getInstance().getUserId4()))) {
                        if(!isViewingChat(bodyBean)) {
                            ClickUtils.playNewMessageAlert();
                        }
                    }
                }
            }

            // 根据topic将响应消息信息分发给注册过的订阅者
            for(String subscribedTopic : topicSubscribers.keySet()) {
                if(subscribedTopic.indexOf(sourceTopic) > -1) {
                    Set<ImTopicListener> imTopicListeners = topicSubscribers.get(subscribedTopic);
                    if(imTopicListeners != null && imTopicListeners.size() > 0) {
                        // 将该条消息分发给对应该topic的几个订阅者
                        for(ImTopicListener imTopicListener : new ArrayList<ImTopicListener>(imTopicListeners)) {
                        	if (StringUtils.isNotBlank(bodyBean.getStrMsg())) {
                                imTopicListener.onStringMessage(bodyBean.getStrMsg());
                            }else {
                                imTopicListener.onMessage(imMessage);
                            }
                        }
                    }
                }
            }
        }
        else if(message.equals("\n")) {
            Log.i("error", message);
        }
        else if(message.equals("o")) {
            // 建立连接后回复进入stomp会话的帧指令
            String connected = "[\"CONNECT\\n" + "accept-version:1.1,1.0\\n" + "heart-beat:20000,20000\\n" +
            "login:snap\\n" + "passcode:PASSCODE_PLACEHOLDER\\n" + "\\n" + "\\u0000\"]";
            webSocket.send(connected);
        }
        // 如果是stomp会话确定(CONNECTED)
        else if(message.indexOf("CONNECTED") >= 0) {
            ImHelper.reconnect(true);
            // 激活心跳检测
            startHeartBeat();
            
            for(ConnectionListener connectionListener : connectionListeners) {
                connectionListener.onConnected(message);
            }

            UIEvent event = new UIEvent();
            event.setType(UIEventType.WebSocketConnSuccess);
            UIEventManager.getInstance().broadcast(event);
            // 重新订阅topic
            resubscribeTopics();
            //连接成功
            handler.sendEmptyMessage(MSG_GET_NEW_MESSAGE);
            ImHelper.setCanReconnect(true);
            ImHelper.setWebSocketConnecting(false);
        }
    }

    private void subscribeGroupTopics(final String groupId, final String type) {
        
        ImTopicListener receiveRreGroupMsgSubscriber = new ImTopicListener() {

            @Override
            public String getTopic() {
                return Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + groupId;
            }

            @Override
            public void onStringMessage(String message) {
            }

            @Override
            public void onMessage(ImMessage response) {
                if (response.getTopic().equals(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + groupId)) {
                    ReceivedMessageBodyBean bodyBean = response.getBody();
                    confirmSingleMsg("group", bodyBean.getId());// 消息接收确认
                    MessageUtils2.handleGroupMessage(bodyBean);
                }
            }

        };

        ImTopicListener groupSubScriber = new ImTopicListener() {

            @Override
            public String getTopic() {
                return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
            }

            @Override
            public void onStringMessage(String message) {
            }

            @Override
            public void onMessage(ImMessage response) {
                if (response.getTopic().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
                    ReceivedMessageBodyBean dataBodyBean = response.getBody();
                    MessageUtils2.handleGroupEvent(dataBodyBean, groupId, type);
                }
            }

        };
        instance.registerSubscriber(receiveRreGroupMsgSubscriber);
        instance.registerSubscriber(groupSubScriber);
    }
    
    public boolean isInChatActivity() {
        Activity act = NMafApplication.getInstance().getCommonHelper().getTopActivity();
        if ( act instanceof ChatActivity
                || act instanceof TalkGroupChatActivity
                || act instanceof OfficialAccountsChatActivity
                || act instanceof MicroAppChatActivity
                ) { 
            return true;
        } else {
            return false;
        }
    }

    private boolean isViewingChat(ReceivedMessageBodyBean bodyBean) {
        Activity act = NMafApplication.getInstance().getCommonHelper().getTopActivity();
        boolean bool = act instanceof ChatActivity && TextUtils.equals(bodyBean.getSender(), ImHelper.chatId)
                || act instanceof TalkGroupChatActivity  && TextUtils.equals(bodyBean.getRecipient(), ImHelper.chatId);
        return bool;
    }

    public boolean isGroupMuted(String recipient) {
        String groupsStr = new KeyValueStore("talkgroupdata", true).getString("list", "");
        if(!TextUtils.isEmpty(groupsStr)) {
            List<TalkGroupVO> groupVOs = JsonUtils.fromJsonList(groupsStr, TalkGroupVO.class);
            for(TalkGroupVO talkGroupVO : groupVOs) {
                if(TextUtils.equals(recipient, talkGroupVO.getId())) {
                    return TextUtils.equals(talkGroupVO.getNotifyStatus(), "0");
                } 
            }
        }
        return false;
    }

    /**
     * 将订阅者加入对应topic的订阅者集合
     */
    private boolean addSubscriberToTopic(ImTopicListener subscriber) {
        boolean isSuccess = false;
        if (subscriber != null) {
            String topic = subscriber.getTopic();
            if (topic != null) {
                Set<ImTopicListener> subscribers = topicSubscribers.get(topic);
                if(subscribers == null) {
                    subscribers = Collections.synchronizedSet(new HashSet<ImTopicListener>());
                    topicSubscribers.put(topic, subscribers);
                }
                // 将该订阅者放入订阅该topic的订阅者列表中
                boolean isSubed = false;
                for(ImTopicListener topicSubscriber : subscribers) {
                    if(isSameSubscriber(subscriber, topicSubscriber)) {
                        isSubed = true;
                        break;
                    }
                }
                if(!isSubed) {
                    subscribers.add(subscriber);
                    isSuccess = true;
                }

            }
        }
        return isSuccess;
    }

    private boolean isSameSubscriber(ImTopicListener subscriber, ImTopicListener topicSubscriber) {
        boolean result = subscriber != null && topicSubscriber != null && subscriber.getTopic() != null && topicSubscriber.getTopic() != null;
        if(result && subscriber.getTopic().startsWith(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr())
                && topicSubscriber.getTopic().startsWith(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr())) {
            result = TextUtils.equals(subscriber.getTopic(), topicSubscriber.getTopic());
        } else {
            result = topicSubscriber == subscriber;
        }
        return result;
    }

    /*
     * 将订阅的topic对应的订阅对象从map中移除
     */
    private boolean removeSubscriberFromTopic(ImTopicListener topicListener) {
        if (topicListener != null) {
            String topic = topicListener.getTopic();
            if (topic != null) {
                Set<ImTopicListener> topicListeners = topicSubscribers.get(topic);
                if(topicListeners != null) {
                    boolean removed = topicListeners.remove(topicListener);
                    // 当所有该topic的订阅监听器都取消后，也删除该topic的订阅map-value
                    if(topicListeners.size() == 0) {
                        topicSubscribers.remove(topic);
                    }
                    return removed;
                }
            }
        }
        return false;
    }

    /**
     * 删除topic
     */
    private void removeTopicKey(String topicStr) {
        // 取消订阅
        unsubscribeRaw(topicStr);

        // 然后删除topic
        if (topicStr != null && !topicStr.isEmpty()) {
            if (topicSubscribers.containsKey(topicStr)) {
                topicSubscribers.remove(topicStr);
            }
        }
    }
    
    public void resendMessage(ReceivedMessageBodyBean msg) {
        String msgIdOld = msg.getId();
        ImManager.this.getPendingMessages().remove(msgIdOld);
        ImManager.this.getDbManager().deleteMessage(msgIdOld);
        msg.setId(MessageUtils2.generateUuid());
        msg.setLocalMsgStatus(2);
        uploadAttachment(msg);
    }

    public void deleteMessage(final ReceivedMessageBodyBean msg, final ImCallback callback) {
        String chatObjId = "";
        final String errorMsg = context.getString(R.string.delete_msg_fail);
        String apiUrl = "";
        RequestParams qParams = new RequestParams();
        if(StringUtils.isEqual(msg.getType(), "user") || TextUtils.equals("micro_app_msg", msg.getType())) {
            // 单聊删除接口
            chatObjId = MessageUtils2.isSentBySelf(msg) ? msg.getRecipient() : msg.getSender();
            apiUrl = ApiUrls.getImUrl() + "mobile/record/delete/single";
        } else if(StringUtils.isEqual(msg.getType(), "group") || StringUtils.isEqual(msg.getType(), "teamGroup") 
                || StringUtils.isEqual(msg.getType(), "public_account_1")
                || StringUtils.isEqual(msg.getType(), "public_account_0")) {
            // 群聊删除接口
            chatObjId = MessageUtils2.isSentBySelf(msg) ? msg.getRecipient() : msg.getRecipient();
            apiUrl = ApiUrls.getImUrl() + "mobile/record/delete/group";
        }
        qParams.put("chatObjectId", chatObjId);
        qParams.put("recordId", msg.getId());
        qParams.put("deviceType", "android");
        final String targetDeleteId = chatObjId;

        // 只有已发送的消息需要请求服务器删除
        if (msg.getLocalMsgStatus() == 0) {
            ApiClient.getClient().post(context, apiUrl, qParams, new JsonResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    String code = JsonUtils.getString(response, "code");
                    if (StringUtils.isEqual(code, "0")) {
                        ReceivedMessageBodyBean latestMessage = JsonUtils.fromJson(
                                getDbManager().getLatestMessage(targetDeleteId, msg.getType()).getBody(),
                                ReceivedMessageBodyBean.class);
                        boolean needRefreshLastmsg = StringUtils.isEqual(latestMessage.getId(), msg.getId()) ? true : false;
                        // 将该消息从pendingMessage列表中删除
                        getPendingMessages().remove(msg.getId());
                        // 将该消息从数据库中删除
                        getDbManager().deleteMessage(msg.getId());
                        // 将数据更新到recent_contact
                        if (needRefreshLastmsg) {
                            MessageVO lastMsg = getDbManager().getLatestMessage(targetDeleteId, msg.getType());
                            ReceivedMessageBodyBean latestMsg = null;
                            if (lastMsg != null) {
                                // 若还有消息，则将最后一条更新到recent_contact
                                latestMsg = JsonUtils.fromJson(lastMsg.getBody(), ReceivedMessageBodyBean.class);
                                updateRecentChat(latestMsg);
                            } else {
                                // 若已空，则清除recent_contact的最后一条消息
                                getDbManager().clearLastMessage(targetDeleteId, msg.getType());
                                latestMsg = null;
                            }
                            // 并发出广播，更新最近消息列表
                            UIEvent updateEvent = new UIEvent(UIEventType.RefreshRecentChatLastMsg);
                            updateEvent.putData("targetId", targetDeleteId);
                            updateEvent.putData("messageType", msg.getType());
                            updateEvent.putData("lastMsg", latestMsg);
                            UIEventManager.getInstance().broadcast(updateEvent);
                        }
                        UIEventManager.getInstance().sendSuccessCallBack(callback, msg);
                    } else {
                        UIEventManager.getInstance().sendErrorCallBack(callback, -1, errorMsg);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    UIEventManager.getInstance().sendErrorCallBack(callback, -1, errorMsg);
                }

                @Override
                public void onFinish() {
                }

            });
        } else {
            ReceivedMessageBodyBean latestMessage = JsonUtils.fromJson(getDbManager().getLatestMessage(targetDeleteId, msg.getType()).getBody(),
                    ReceivedMessageBodyBean.class);
            boolean needRefreshLastmsg = StringUtils.isEqual(latestMessage.getId(), msg.getId()) ? true : false;
            // 将该消息从pendingMessage列表中删除
            getPendingMessages().remove(msg.getId());
            // 将该消息从数据库中删除
            getDbManager().deleteMessage(msg.getId());
            // 将数据更新到recent_contact
            if (needRefreshLastmsg) {
                MessageVO lastMsg = getDbManager().getLatestMessage(targetDeleteId, msg.getType());
                ReceivedMessageBodyBean latestMsg = null;
                if (lastMsg != null) {
                    // 若还有消息，则将最后一条更新到recent_contact
                    latestMsg = JsonUtils.fromJson(lastMsg.getBody(), ReceivedMessageBodyBean.class);
                    updateRecentChat(latestMsg);
                } else {
                    // 若已空，则清除recent_contact的最后一条消息
                    getDbManager().clearLastMessage(targetDeleteId, msg.getType());
                    latestMsg = null;
                }
                // 并发出广播，更新最近消息列表
                UIEvent updateEvent = new UIEvent(UIEventType.RefreshRecentChatLastMsg);
                updateEvent.putData("targetId", targetDeleteId);
                updateEvent.putData("messageType", msg.getType());
                updateEvent.putData("lastMsg", latestMsg);
                UIEventManager.getInstance().broadcast(updateEvent);
            }
            // 刷新界面的数据
            UIEventManager.getInstance().sendSuccessCallBack(callback, msg);
        }
    }

    public void clearMessages(final String chatId, final String type, final ImCallback callback) {
        final String errorMsg = context.getString(R.string.clear_msg_fail);
        String apiUrl = "";
        RequestParams qParams = new RequestParams();
        if(StringUtils.isEqual(type, "user") || StringUtils.isEqual(type, "micro_app_msg")) {
            // 单聊清空接口
            apiUrl = ApiUrls.getImUrl() + "mobile/record/clear/single";
        } else if(StringUtils.isEqual(type, "group") || StringUtils.isEqual(type, "teamGroup")
                || StringUtils.isEqual(type, "public_account") || StringUtils.isEqual(type, "public_account_1")) {
            // 群聊清空接口
            apiUrl = ApiUrls.getImUrl() + "mobile/record/clear/group";
        }
        qParams.put("chatObjectId", chatId);
        qParams.put("deviceType", "android");

        ApiClient.getClient().post(context, apiUrl, qParams, new JsonResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String code = JsonUtils.getString(response, "code");
                if (StringUtils.isEqual(code, "0")) {
                    // 清空数据库的消息
                    getDbManager().deleteMessagesByType(chatId, type);
                    // 发出消息清空的广播，刷新界面数据
                    UIEvent event = new UIEvent();
                    event.setType(UIEventType.ClearChatLog);
                    event.putData("messageType", type);
                    event.putData("targetId", chatId);
                    UIEventManager.getInstance().broadcast(event);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("messageType", type);
                    map.put("targetId", chatId);
                    UIEventManager.getInstance().sendSuccessCallBack(callback, map);
                } else {
                    UIEventManager.getInstance().sendErrorCallBack(callback, -1, errorMsg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                UIEventManager.getInstance().sendErrorCallBack(callback, -1, errorMsg);
            }

            @Override
            public void onFinish() {
            }

        });
    }
    
    public void sendWithAttachment(final ReceivedMessageBodyBean receivedMessageBodyBean) {
        saveMessage(receivedMessageBodyBean);
        updateRecentChat(receivedMessageBodyBean);
        getPendingMessages().put(receivedMessageBodyBean.getId(), receivedMessageBodyBean);
        // 判断待发消息的附件
        final ReceivedMessageFileBean fileBean = receivedMessageBodyBean.getMessage().getFmfb();
        
        try {
            if (StringUtils.isEqual(fileBean.getFrom(), "") || TextUtils.equals(fileBean.getFrom(), "GroupQRCard")
                    || TextUtils.equals(fileBean.getFrom(), "public_account")
                    || TextUtils.equals(fileBean.getFrom(), "public_account_article")
                    || TextUtils.equals(receivedMessageBodyBean.getMessage().getType(), "url")) {
                // 不需要上传
                sendMessage(receivedMessageBodyBean);
            } else if(StringUtils.isEqual(fileBean.getFrom(), "image")) {
                // 无需请求接口上传数据
                sendMessage(receivedMessageBodyBean);
            } else if(StringUtils.isEqual(fileBean.getFrom(), "CloudFile")) {
                // 共享文件先请求服务器拿到uid，再给对方发消息
                RequestParams qParams = new RequestParams();
                if(StringUtils.isEqual(receivedMessageBodyBean.getType(), "user")) {
                    // 单聊时的接口参数
                    qParams.put("id", fileBean.getId());
                    qParams.put("filename", URLEncoder.encode(fileBean.getName()));
                    qParams.put("pathId", "0");
                    qParams.put("sizeInBytes", fileBean.getSize());
                    qParams.put("user1", UserConfigManager.getInstance().getCurrentUser().getUserId());
                    qParams.put("user2", receivedMessageBodyBean.getRecipient());
                    qParams.put("isImage", 0);
                } else if(StringUtils.isEqual(receivedMessageBodyBean.getType(), "group") 
                        || StringUtils.isEqual(receivedMessageBodyBean.getType(), "teamGroup")) {
                    // 群聊时的接口参数
                    qParams.put("id", fileBean.getId());
                    qParams.put("filename", URLEncoder.encode(fileBean.getName()));
                    qParams.put("pathId", "0");
                    qParams.put("sizeInBytes", fileBean.getSize());
                    qParams.put("groupId", receivedMessageBodyBean.getDiscussionGroupId());
                    qParams.put("isImage", 0);
                }
                String url = "";
                if(ImageUtils2.isImageFile(fileBean.getExt())) {
                    url = ApiUrls.getStaticUrl() + "uploadimage";
                    receivedMessageBodyBean.getMessage().setMsg(context.getString(R.string.msg_body_image));
                    fileBean.setFrom("image");
                    fileBean.setImageHeight(100);
                    fileBean.setImageWidth(100);
                } else {
                    url = ApiUrls.getStaticUrl() + "uploadfile";
                    fileBean.setFrom("CloudFile");
                    receivedMessageBodyBean.getMessage().setMsg(context.getString(R.string.msg_body_file));
                }
                ApiClient.getWithTenant(url, qParams, new JsonResponseHandler() {
                    @Override
                    public void onStart() {
                    }
                    
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            int code = response.getInt("errcode");
                            int newCode = -6;// uid已存在
                            String errormsg = JsonUtils.getString(response, "errmsg");
                            if (code == 0 || newCode == code) {
                                String uid = response.getString("uid");
                                receivedMessageBodyBean.getMessage().getFmfb().setuId(uid);
                                sendMessage(receivedMessageBodyBean);
                            } else {
                                notifySendFailure(receivedMessageBodyBean, errormsg);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                        }
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                    }
                    @Override
                    public void onFinish() {
                    }
                });
            } 
        } catch(Exception e) {
            e.printStackTrace();
            notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
        }
    }
    
    public void uploadAttachment(final ReceivedMessageBodyBean receivedMessageBodyBean) {
        saveMessage(receivedMessageBodyBean);
        updateRecentChat(receivedMessageBodyBean);
        getPendingMessages().put(receivedMessageBodyBean.getId(), receivedMessageBodyBean);
        // 判断待发消息的附件
        final ReceivedMessageFileBean fileBean = receivedMessageBodyBean.getMessage().getFmfb();
        try {
            if(StringUtils.isEqual(fileBean.getFrom(), "") || StringUtils.isEqual(fileBean.getFrom(), "location")
                   || StringUtils.isEqual(fileBean.getFrom(), "contact")
                    || TextUtils.equals(fileBean.getFrom(), "GroupQRCard")
                    || TextUtils.equals(fileBean.getFrom(), "public_account")
                    || TextUtils.equals(fileBean.getFrom(), "public_account_article")
                    || TextUtils.equals(receivedMessageBodyBean.getMessage().getType(), "url")) {
                // 不需要上传
                sendMessage(receivedMessageBodyBean);
            } else if (StringUtils.isEqual(fileBean.getFrom(), "file")) {
                // 当发送文件时，将文件上传至服务器，上传完成后上传至消息服务器
                RequestParams params = new RequestParams();
                params.put("creator", UserConfigManager.getInstance().getCurrentUser().getUserId());
                params.put("mfile", new File(fileBean.getThumbnailPath()));
                ApiClient.postTenantApi(context, "mobile/file/voice/upload", params, new JsonResponseHandler() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 0) {
                                String fileId = response.getJSONObject("data").getString("fileId");
                                fileBean.setId(fileId);
                                sendMessage(receivedMessageBodyBean);
                            } else {
                                notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                        }
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                    }
                    @Override
                    public void onFinish() {
                    }
                });
            } else if(StringUtils.isEqual(fileBean.getFrom(), "video")) {
                // 先上传视频缩略图，再上传视频文件
                if(!ImageUtils2.isValidImage(fileBean.getVideoImageRealPath())) {
                    notifySendFailure(receivedMessageBodyBean, "视频缩略图生成错误");
                } else {
                    RequestParams params = new RequestParams();
                    params.put("creator", UserConfigManager.getInstance().getCurrentUser().getUserId());
                    params.put("name", "image");
                    params.put("image", new File(fileBean.getVideoImageRealPath()));
                    ApiClient.postTenantApi(context, "image/upload", params, new JsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                if (code == 0) {
                                    String videoImageId = JsonUtils.getJSONObject(response, "data").getString("imageId");
                                    fileBean.setVideoImage(videoImageId);
                                    RequestParams params = new RequestParams();
                                    params.put("creator", UserConfigManager.getInstance().getCurrentUser().getUserId());
                                    params.put("mfiles", new File(fileBean.getRealPath()));
                                    params.put("needCompress",false);
                                    ApiClient.postTenantApi(context, "file/upload", params, new JsonResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, JSONObject response) {
                                            try {
                                                int code = JsonUtils.getIntOrDefault(response, "code", -1);
                                                JSONObject data = JsonUtils.getJSONObjectAt(JsonUtils.getJSONArray(response, "data"), 0);
                                                if (code == 0) {
                                                    String fileId = JsonUtils.getString(data, "fileId");
                                                    fileBean.setId(fileId);
                                                    sendMessage(receivedMessageBodyBean);
                                                } else {
                                                    notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                                                }
                                            } catch(Exception e) {
                                                e.printStackTrace();
                                                notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                                            }
                                        }
                                        @Override
                                        public void onFailure(Throwable error, String content) {
                                            notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                                        }
                                    });
                                } else {
                                    notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                                notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                            }
                        }
                        @Override
                        public void onFailure(Throwable error, String content) {
                            notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                        }
                    });
                }
            }
            else if (StringUtils.isEqual(fileBean.getFrom(), "image")) {
                // 如果发送的是一张图片
                if(!ImageUtils2.isValidImage(fileBean.getThumbnailPath())) {
                    notifySendFailure(receivedMessageBodyBean, "您发送的不是一个有效的图片文件");
                } else {
                    // 上传图片，并将返回的imageId用于上传至消息系统
                    RequestParams params = new RequestParams();
                    params.put("creator", UserConfigManager.getInstance().getCurrentUser().getUserId());
                    params.put("name", "image");
                    params.put("image", new File(fileBean.getThumbnailPath()));
                    params.put("imgType", fileBean.getHaveOriginal());
                    String url = "image/upload";
                    ApiClient.postTenantApi(context, url, params, new JsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                if (code == 0) {
                                    String imageId = response.getJSONObject("data").getString("imageId");
                                    int imageWidth=response.getJSONObject("data").getInt("imageWidth");
                                    int imageHeight=response.getJSONObject("data").getInt("imageHeight");
                                    
                                    int mthumbnailWidth=response.getJSONObject("data").getInt("mthumbnailWidth");
                                    int mthumbnailHeight=response.getJSONObject("data").getInt("mthumbnailHeight");
                                    
                                    fileBean.setId(imageId);
                                    fileBean.setImageWidth(imageWidth);
                                    fileBean.setImageHeight(imageHeight);
                                    
                                    fileBean.setMthumbnailWidth(mthumbnailWidth);
                                    fileBean.setMthumbnailHeight(mthumbnailHeight);
                                    sendMessage(receivedMessageBodyBean);
                                } else {
                                    notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                                notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                            }
                        }
                        @Override
                        public void onFailure(Throwable error, String content) {
                            notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                        }
                        @Override
                        public void onFinish() {
                        }
                    });
                }
            } else if(StringUtils.isEqual(fileBean.getFrom(), "CloudFile")) {
                if(fileBean.getId().equals("UPLOAD")) {
                    uploadFileWithProgress("simpleupload", "0", new File(fileBean.getPathId()), fileBean, receivedMessageBodyBean);
                } else {
                    uploadCloudFile(receivedMessageBodyBean, "发送消息出错啦", fileBean);
                }
            } else if(StringUtils.isEqual(fileBean.getFrom(), "folder")) {
                RequestParams qParams = new RequestParams();
                qParams.put("dirId", fileBean.getId());
                qParams.put("shareToId", receivedMessageBodyBean.getRecipient());
                if(StringUtils.isEqual(receivedMessageBodyBean.getType(), "user")) {
                    qParams.put("shareType", "0");
                } else if(StringUtils.isEqual(receivedMessageBodyBean.getType(), "group") 
                        || StringUtils.isEqual(receivedMessageBodyBean.getType(), "teamGroup")) {
                    qParams.put("shareType", "1");
                }
                String url = ApiUrls.getPfileRootUrl() + "fileDirShare/share";
                ApiClient.getWithTenant(url, qParams, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            int code = JsonUtils.getIntOrDefault(response, "errcode", -1);
                            String errorMsg = JsonUtils.getString(response, "errmsg");
                            if(code == 0) {
                                String shareId = JsonUtils.getString(response, "shareId");
                                receivedMessageBodyBean.getMessage().getFmfb().setshareId(shareId);
                                sendMessage(receivedMessageBodyBean);
                            } else {
                                notifySendFailure(receivedMessageBodyBean, errorMsg);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                        }
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
            notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
        }
    }

    private void uploadCloudFile(final ReceivedMessageBodyBean receivedMessageBodyBean, final String errorMsg, ReceivedMessageFileBean fileBean) {
        RequestParams qParams = new RequestParams();
        if (StringUtils.isEqual(receivedMessageBodyBean.getType(), "user")) {
            // 单聊时的接口参数
            qParams.put("id", fileBean.getId());
            qParams.put("filename", URLEncoder.encode(fileBean.getName()));
            qParams.put("pathId", "0");
            qParams.put("sizeInBytes", fileBean.getSize());
            qParams.put("user1", UserConfigManager.getInstance().getCurrentUser().getUserId());
            qParams.put("user2", receivedMessageBodyBean.getRecipient());
            qParams.put("isImage", 0);
        } else if (StringUtils.isEqual(receivedMessageBodyBean.getType(), "group") || StringUtils.isEqual(receivedMessageBodyBean.getType(), "teamGroup")) {
            // 群聊时的接口参数
            qParams.put("id", fileBean.getId());
            qParams.put("filename", URLEncoder.encode(fileBean.getName()));
            qParams.put("pathId", "0");
            qParams.put("sizeInBytes", fileBean.getSize());
            qParams.put("groupId", receivedMessageBodyBean.getDiscussionGroupId());
            qParams.put("isImage", 0);
        }
        String url = "";
        if (ImageUtils2.isImageFile(fileBean.getExt())) {
            url = ApiUrls.getStaticUrl() + "uploadimage";
            receivedMessageBodyBean.getMessage().setMsg(context.getString(R.string.msg_body_image));
            fileBean.setFrom("image");
            fileBean.setImageHeight(100);
            fileBean.setImageWidth(100);
        } else {
            url = ApiUrls.getStaticUrl() + "uploadfile";
            fileBean.setFrom("CloudFile");
            receivedMessageBodyBean.getMessage().setMsg(context.getString(R.string.msg_body_file));
        }

        ApiClient.getWithTenant(url, qParams, new JsonResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    int code = response.getInt("errcode");
                    response.getString("errmsg");
                    int newCode = -6;// uid已存在
                    if (code == 0 || newCode == code) {
                        String uid = response.getString("uid");
                        receivedMessageBodyBean.getMessage().getFmfb().setuId(uid);
                        sendMessage(receivedMessageBodyBean);
                    } else {
                        notifySendFailure(receivedMessageBodyBean, JsonUtils.getString(response, "errmsg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifySendFailure(receivedMessageBodyBean, errorMsg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                notifySendFailure(receivedMessageBodyBean, errorMsg);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void uploadFileWithProgress(String apiName, String pathId, File file, final ReceivedMessageFileBean fileBean, final ReceivedMessageBodyBean receivedMessageBodyBean) {
        if(!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(context, context.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            notifySendFailure(receivedMessageBodyBean, context.getResources().getString(R.string.network_error));
        } else {
            RequestParams params = new RequestParams();
            params.put("pathId", pathId);
            try {
                params.put("mfiles", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            final UIEvent progressEvent = new UIEvent();
            progressEvent.setType(UIEventType.UploadProgressNotice);
            ApiClient.getPortalApiHandle(apiName, params, new JsonResponseHandler() {

                @Override 
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    if (bytesWritten <= totalSize) {
                        progressEvent.putData("type", 2);
                        progressEvent.putData("progressMsg", "上传" + String.valueOf((int)(bytesWritten * 1.0 / totalSize * 100)) + "%");
                        UIEventManager.getInstance().broadcast(progressEvent);
                    }
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    try {
                        String code = response.getString("errcode");
                        String msg = response.getString("errmsg");
                        if ("0".equals(code)) {
                            Toast.makeText(context, "文件上传成功", Toast.LENGTH_SHORT).show();
                            // 显示上传文件
                            saveUploadedFile(response, fileBean, receivedMessageBodyBean);
                            UIEvent updateEvent = new UIEvent();
                            updateEvent.setType(UIEventType.UpdateTeamMainMsg);
                            UIEventManager.getInstance().broadcast(updateEvent);
                        } else {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            notifySendFailure(receivedMessageBodyBean, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notifySendFailure(receivedMessageBodyBean, "发送消息出错啦");
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Log.i("tag", content);
                    Toast.makeText(context, "上传文件失败", Toast.LENGTH_SHORT).show();
                    notifySendFailure(receivedMessageBodyBean, "上传文件失败");
                    Log.e("wm_upload", "/" + error);
                }

                @Override
                public void onFinish() {
                    progressEvent.putData("type", 3);
                    UIEventManager.getInstance().broadcast(progressEvent);
                }
            });
        }

    }

    private void saveUploadedFile(JSONObject response, final ReceivedMessageFileBean fileBean, final ReceivedMessageBodyBean receivedMessageBodyBean) {
        JSONObject fileJson = JsonUtils.getJSONObject(response, "file");
        FileVO fvo = new FileVO();
        try {
            fvo.setFileType("file");
            fvo.setCompressed(fileJson.getString("compressed"));
            fvo.setDescription(fileJson.getString("description"));
            fvo.setId(fileJson.getString("id"));
            fvo.setUid(fileJson.getString("uid"));
            fvo.setName(fileJson.getString("name"));
            fvo.setOwner(fileJson.getString("owner"));
            fvo.setPath(fileJson.getString("path"));
            fvo.setPreview(fileJson.getString("preview"));
            fvo.setPublisherName(fileJson.getString("publisherName"));
            fvo.setSizeInBytes(fileJson.getString("sizeInBytes"));
            fvo.setType(fileJson.getString("type"));
            fvo.setUid(fileJson.getString("uid"));
            fvo.setUploadTime(fileJson.getString("uploadTime"));
            fvo.setIsImage(fileJson.getString("isImage"));
           
            fileBean.setId(fileJson.getString("id"));
        } catch(JSONException e) {
            e.printStackTrace();
        }
        uploadCloudFile(receivedMessageBodyBean, "发送消息出错啦", fileBean);
    }

    private void notifySendFailure(ReceivedMessageBodyBean messageBodyBean, String errmsgstr) {
        messageBodyBean.setLocalMsgStatus(1);
        String targetId = MessageUtils2.getChatTargetId(messageBodyBean);
        String content = JsonUtils.toJson(messageBodyBean);
        Log.d("snap_im_test", "notifyHandler:\t" + content);
        // 再根据消息的id将该条消息从pendingMessages中取出并移除
        getPendingMessages().remove(messageBodyBean.getId());
        // 将该条消息存入数据库
        getDbManager().saveOrUpdateMessage(messageBodyBean.getLocalMsgStatus(), targetId, messageBodyBean.getId(),
                messageBodyBean.getTime(), content);
        // 更新最近联系人
        updateRecentChat(messageBodyBean);
        UIEvent event = new UIEvent(UIEventType.SendMsgFail);
        event.putData("message", messageBodyBean);
        event.putData("errmsgstr", errmsgstr);
        UIEventManager.getInstance().broadcast(event);
    }

    /**
     * 存储发出消息，这里采用map是因为发出的消息可能按照任意顺序返回，所以需要有一个管理批量发出消息的
     */
    public Map<String, ReceivedMessageBodyBean> getPendingMessages() {
        if (pendingMessages == null) {
            pendingMessages = new ConcurrentHashMap<String, ReceivedMessageBodyBean>();
        }
        return pendingMessages;
    }

    public void sendMessage(final ReceivedMessageBodyBean messageBodyBean) {
        MessageFileInfo informationMediaFileBean = null;
        if (isConnected() && NetworkUtils.isNetworkAvailable()) {
            String type = messageBodyBean.getType();
            if (!StringUtils.isEqual(type, "user") && !StringUtils.isEqual(type, "group")
                    && !StringUtils.isEqual(type, "teamGroup")) {
                throw new RuntimeException("不支持的消息类型" + type);
            }
            String destination = null;
            if ("user".equals(type)) {
                destination = Constant.Topic.SEND_DESTINATION.getTopicStr();
            } else if ("group".equals(type) || "teamGroup".equals(type)) {
                destination = Constant.Topic.SEND_MSG_FOR_GROUP.getTopicStr();
            } else if("security".equals(type)) {
                destination = Constant.App.SECURITY_CHAT_SENDMSG.getAppStr();
            }
            
            ReceivedMessageFileBean fileBody = messageBodyBean.getMessage().getFmfb();
            
            if (!StringUtils.isEqual(fileBody.getFrom(), "")) {
                //文件附件不是空值
                informationMediaFileBean = new MessageFileInfo();
                informationMediaFileBean.setId(fileBody.getId());
                informationMediaFileBean.setName(fileBody.getName());
                informationMediaFileBean.setSize(fileBody.getSize());
                informationMediaFileBean.setExt(fileBody.getExt());
                informationMediaFileBean.setFrom(fileBody.getFrom());
                informationMediaFileBean.setUid(fileBody.getuId());
                informationMediaFileBean.setPathId(fileBody.getPathId());
                informationMediaFileBean.setShareId(fileBody.getshareId());
                informationMediaFileBean.setOwner(fileBody.getOwner());
                informationMediaFileBean.setOwnerName(fileBody.getOwnerName());
                informationMediaFileBean.setSecond(fileBody.getSecond());
                informationMediaFileBean.setImageWidth(fileBody.getImageWidth());
                informationMediaFileBean.setImageHeight(fileBody.getImageHeight());
                
                informationMediaFileBean.setMthumbnailWidth(fileBody.getMthumbnailWidth());
                informationMediaFileBean.setMthumbnailHeight(fileBody.getMthumbnailHeight());
                
                informationMediaFileBean.setHaveOriginal(fileBody.getHaveOriginal());
                informationMediaFileBean.setLocation(fileBody.getLocation());
                informationMediaFileBean.setContact(fileBody.getContact());
                //用于视频的缩略图信息
                informationMediaFileBean.setVideoImage(fileBody.getVideoImage());
                
                informationMediaFileBean.setInfo(fileBody.getInfo());
                informationMediaFileBean.setContent(fileBody.getContent());
            }

            MessageContent messageContent = new MessageContent(messageBodyBean.getId(), messageBodyBean.getMessage().getMsg(), informationMediaFileBean);

            ChatMessage sendChatMessage = new ChatMessage("SEND", destination, messageBodyBean.getRecipient(), messageContent);
            sendChatMessage.setReferUserIdList(messageBodyBean.getReferUserIdList());
            sendAsync(sendChatMessage.toString());
        } else {
            // 提示请检查网络连接
            notifySendFailure(messageBodyBean, "发送消息失败,请检查网络连接！");
        }
    }
    
    private void saveMessage(ReceivedMessageBodyBean messageBodyBean) {

        MessageVO messgeVO = new MessageVO(messageBodyBean);

        if (ImageUtils2.isImageFile(messageBodyBean.getMessage().getFmfb().getExt())) {
            messgeVO.setMediaType("image");
        }
        Date date = new Date();

        messgeVO.setDate(date.getTime());
        messgeVO.setReadState(1);

        messgeVO.setSendState(messageBodyBean.getLocalMsgStatus());

        messgeVO.setBothId(MessageUtils2.getChatTargetId(messageBodyBean));

        getDbManager().saveMessage(messgeVO);
    }

    public void updateRecentChat(ReceivedMessageBodyBean messageBodyBean) {
        if (messageBodyBean != null) {
            // 获取要更新的聊天对象的id和名字
            String targetUserId;
            String targetUserName;
            if (StringUtils.isEqual(messageBodyBean.getType(), "user") || TextUtils.equals(messageBodyBean.getType(), "micro_app_msg")) {
                if (MessageUtils2.isSentBySelf(messageBodyBean)) {
                    // 自己发送的消息，聊天对象为接收方
                    targetUserId = messageBodyBean.getRecipient();
                    targetUserName = messageBodyBean.getRecipientName();
                } else {
                    // 收到的消息，聊天对象为发送方
                    targetUserId = messageBodyBean.getSender();
                    targetUserName = messageBodyBean.getSenderName();
                }
            } else if (StringUtils.isEqual(messageBodyBean.getType(), "group") || StringUtils.isEqual(messageBodyBean.getType(), "teamGroup")
                    || StringUtils.isEqual(messageBodyBean.getType(), "public_account_0") || StringUtils.isEqual(messageBodyBean.getType(), "public_account_1")) {
                if (MessageUtils2.isSentBySelf(messageBodyBean)) {
                    targetUserId = messageBodyBean.getRecipient();
                    targetUserName = messageBodyBean.getName();
                } else {
                    targetUserId = messageBodyBean.getRecipient();
                    targetUserName = messageBodyBean.getRecipientName();
                }
            } else {
                throw new RuntimeException("不支持的保存的消息类型" + messageBodyBean.getType());
            }

            RecentChatVO rcv = new RecentChatVO(targetUserId, targetUserName, messageBodyBean.getMessage().getMsg(), messageBodyBean.getTime(),
                    messageBodyBean.getType(), messageBodyBean.getNewMsgCtr(), messageBodyBean.getDiscussionGroupId(), messageBodyBean.getDept(), messageBodyBean.getCreatorId(),
                    messageBodyBean.getLocalMsgStatus(), messageBodyBean.getAvatar());
            if (messageBodyBean.getMessage().getMsgJson() != null)
                rcv.setMsgShow(messageBodyBean.getMessage().getMsgJson().title);

            getDbManager().saveRecent(rcv, false, false);
        }
    }

    private SnapDBManager getDbManager() {
        return SnapDBManager.getInstance(context);
    }

    public void removeMessage(String targetId, String businessTime, String messageType) {
        List<ReceivedMessageBodyBean> deletedMsgBodyBean = null;
        MessageVO lastMsg = getDbManager().getLatestMessage(targetId, messageType);
        if (lastMsg != null) {
            ReceivedMessageBodyBean latestMessage = JsonUtils.fromJson(lastMsg.getBody(), ReceivedMessageBodyBean.class);

            String chatTargetId = targetId;
            if (messageType.equals("user") || messageType.equals("security")) {
                chatTargetId = MessageUtils2.makeSortedPairKey(UserConfigManager.getInstance().getUserId4(),targetId);
            }
            MessageVO deleteMsg = getDbManager().getMessage(chatTargetId, messageType, businessTime);
            boolean needRefreshLastmsg = StringUtils.isEqual(latestMessage.getId(), businessTime) ? true : false;
            
            // 将该消息从pendingMessage列表中删除
            getPendingMessages().remove(businessTime);
            // 将该消息从数据库中删除
            getDbManager().deleteMessage(businessTime);
            // 将数据更新到recent_contact
            if (needRefreshLastmsg) {
                MessageVO lastMsg2 = getDbManager().getLatestMessage(targetId, messageType);
                ReceivedMessageBodyBean latestMsg = null;
                if (lastMsg2 != null) {
                    // 若还有消息，则将最后一条更新到recent_contact
                    latestMsg = JsonUtils.fromJson(lastMsg2.getBody(), ReceivedMessageBodyBean.class);
                    updateRecentChat(latestMsg);
                } else {
                    // 若已空，则清除recent_contact的最后一条消息
                    getDbManager().clearLastMessage(targetId, messageType);
                    latestMsg = null;
                }
                // 并发出广播，更新最近消息列表
                UIEvent updateEvent = new UIEvent(UIEventType.RefreshRecentChatLastMsg);
                updateEvent.putData("targetId" , targetId);
                updateEvent.putData("messageType", messageType);
                updateEvent.putData("lastMsg", latestMsg);
                UIEventManager.getInstance().broadcast(updateEvent);
            }
            //发出广播，通知界面刷新ChatActivity中的消息Listview
            Activity act = NMafApplication.getInstance().getCommonHelper().getTopActivity();
            if (act instanceof BaseChatActivity && targetId.equals(((BaseChatActivity) act).getChatId())) {
                ReceivedMessageBodyBean deleteMessage = null;
                if(deleteMsg !=null){
                    deleteMessage = JsonUtils.fromJson(deleteMsg.getBody(), ReceivedMessageBodyBean.class);
                    if (deletedMsgBodyBean == null) {
                        deletedMsgBodyBean = new ArrayList<ReceivedMessageBodyBean>();
                    }
                    if (deleteMessage != null) {
                        deletedMsgBodyBean.add(deleteMessage);
                    }
                  } 
                if (deletedMsgBodyBean != null && deletedMsgBodyBean.size() > 0 ) {
                    UIEvent event = new UIEvent(UIEventType.RefreshChatMessage);
                    event.putData("messageType", messageType);
                    event.putData("targetId", targetId);
                    event.putData("deletedMsgBodyBean", deletedMsgBodyBean);
                    UIEventManager.getInstance().broadcast(event);
                }
            }
        }
    }

    public void removeMessages(String targetId, ArrayList<String> businessTimes, String messageType) {
        List<ReceivedMessageBodyBean> deletedMsgBodyBean = null;
        Context context = NMafApplication.getInstance().getCommonHelper().getTopActivity();
        if (!(context instanceof BaseChatActivity) || !targetId.equals(((BaseChatActivity) context).getChatId())) {
            // 不在该聊天界面中，直接删除数据库中的记录
            SnapDBManager.getInstance(context).deleteMessagesByIds(businessTimes);
        } else if ((context instanceof BaseChatActivity) && targetId.equals(((BaseChatActivity) context).getChatId())) {
            // 如果在聊天界面中，则还需要刷新界面的消息列表
            int size = businessTimes.size();
            String chatTargetId = targetId;
            if (messageType.equals("user") || messageType.equals("security")) {
                chatTargetId = MessageUtils2.makeSortedPairKey(UserConfigManager.getInstance().getUserId4(),targetId);
            }
            for (int i = 0; i < size; i++) {
                String businessTime = businessTimes.get(i);
                MessageVO deleteMsg = getDbManager().getMessage(chatTargetId, messageType, businessTime);
                ReceivedMessageBodyBean deleteMessage = null;
                if(deleteMsg !=null){
                    deleteMessage = JsonUtils.fromJson(deleteMsg.getBody(), ReceivedMessageBodyBean.class);
                    if (deletedMsgBodyBean == null) {
                        deletedMsgBodyBean = new ArrayList<ReceivedMessageBodyBean>();
                    }
                    if (deleteMessage != null) {
                        deletedMsgBodyBean.add(deleteMessage);
                    }
                  } 
                getPendingMessages().remove(businessTime);
            }
            SnapDBManager.getInstance(context).deleteMessagesByIds(businessTimes);
            // 发出广播，刷新界面数据
            if (deletedMsgBodyBean != null && deletedMsgBodyBean.size() > 0 ) {
                UIEvent event = new UIEvent(UIEventType.RefreshChatMessage);
                event.putData("deletedMsgBodyBean", deletedMsgBodyBean);
                event.putData("messageType", messageType);
                event.putData("targetId", targetId);
                UIEventManager.getInstance().broadcast(event);
            }
        }
    }

    public void clearSingleLocalMessage(String targetId, String businessTime, String messageType) {
        getDbManager().deleteMessagesBefore(targetId, messageType, businessTime);
        Log.d("snap_im_provider", "dev.user clearSingleLocalMessageByTime ");
        UIEvent removeEvent = new UIEvent();
        removeEvent.setType(UIEventType.ClearChatLog);
        removeEvent.putData("messageType", messageType);
        removeEvent.putData("targetId", targetId);
        UIEventManager.getInstance().broadcast(removeEvent);
    }

    public void clearChatLog(String targetId, String messageType, String businessTime) {
        getDbManager().deleteMessagesBefore(targetId, messageType, businessTime);
        Context context = NMafApplication.getInstance().getCommonHelper().getTopActivity();
        // 如果在聊天界面中，则还需要刷新界面的消息列表
        if ((context instanceof BaseChatActivity) && targetId.equals(((BaseChatActivity) context).getChatId())) {
            // 发出广播，刷新界面数据
            UIEvent event = new UIEvent();
            event.setType(UIEventType.ClearChatLog);
            event.putData("messageType", messageType);
            event.putData("targetId", targetId);
            UIEventManager.getInstance().broadcast(event);
        }
    }

    /**
     * 处理删除记录
     */
    private void handleDeleteRecords(JSONArray deleteArray) {
        if (deleteArray != null) {
            int length = deleteArray.length();
            ArrayList<String> toDeleteIds = null;
            String targetId = null;
            String messageType = null;
            JSONArray businessTimes = null;
            JSONObject deleteObj = null;
            int an = 0;
            for (int i = 0; i < length; i++) {
                try {
                    deleteObj = deleteArray.getJSONObject(i);
                    toDeleteIds = null;
                    targetId = null;
                    messageType = null;
                    businessTimes = null;
                    if (deleteObj.has("id")) {
                        targetId = deleteObj.getString("id");
                    }
                    if (deleteObj.has("value")) {
                        businessTimes = deleteObj.getJSONArray("value");
                    }
                    if (deleteObj.has("type")) {
                        messageType = deleteObj.getString("type");
                    }

                    an = businessTimes != null ? businessTimes.length() : 0;
                    for (int j = 0; j < an; j++) {
                        // 时间戳当成id来用
                        String businessTime = businessTimes.optString(j);
                        // 判断本地数据库是否存在该聊天历史记录
                        if (SnapDBManager.getInstance(context).hasMessage(businessTime)) {
                            if(toDeleteIds == null) {
                                toDeleteIds = new ArrayList<String>();
                            }
                            toDeleteIds.add(businessTime);
                        }
                    }

                    if (TextUtils.isEmpty(messageType)) {
                        messageType = "user";
                    }

                    if(targetId != null && toDeleteIds != null && toDeleteIds.size() > 0) {
                        removeMessages(targetId, toDeleteIds, messageType);
                    }

                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 处理清空聊天记录
     */
    private void handleClearRecords(JSONArray clearArray) {
        if(clearArray != null) {
            int length = clearArray.length();
            String targetId = null;
            String messageType = null;
            String businessTime = null;
            JSONObject clearObjectJson = null;
            for(int i = 0; i < length; i++) {
                try {
                    clearObjectJson = clearArray.getJSONObject(i);
                    targetId = null;
                    messageType = null;
                    businessTime = null;
                    if(clearObjectJson.has("id")) {
                        targetId = clearObjectJson.getString("id");
                    }
                    if(clearObjectJson.has("value")) {
                        businessTime = clearObjectJson.getString("value");
                    }
                    if(clearObjectJson.has("type")) {
                        messageType = clearObjectJson.getString("type");
                    }
                    if(TextUtils.isEmpty(messageType)) {
                        messageType = "user";
                    }
                    if(targetId != null) {
                        clearChatLog(targetId, messageType, businessTime);
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取群聊离线消息
     */
    private void fetchUnPushedGroupMessages() {
        
        final Map<String, String> recordIdMap = new HashMap<String, String>();
        final List<ReceivedMessageBodyBean> unPushedGroupBeans = new ArrayList<ReceivedMessageBodyBean>();

        ImHelper.getHttpClient().get(ApiUrls.getUnpushedGroupUrl(), new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                
                UIEvent fetchUnpushedEvent = new UIEvent(UIEventType.GetUnPushedMsg);
                UIEventManager.getInstance().broadcast(fetchUnpushedEvent);
                // 将服务器返回的离线群聊消息放入数据库
                String code = JsonUtils.getString(response, "code");
                if("0".equals(code)) {
                    JSONArray groupArrray = JsonUtils.getJSONArray(response, "data");
                    JSONObject groupJson = null;
                    try {
                        if(groupArrray == null) {
                            groupArrray = new JSONArray();
                        }
                        // 没有消息时使用撤回消息
                        if(groupArrray.length() == 0) {
                            JSONArray groupRecallArray = JsonUtils.getJSONArray(response, "recall");
                            if(groupRecallArray != null) {
                                int length = groupRecallArray.length();
                                for(int l = 0; l < length; l++) {
                                    JSONObject recallMessage = (JSONObject)groupRecallArray.get(l);
                                    JSONArray recalljsonArray = recallMessage.getJSONArray("value");
                                    int length2 = recalljsonArray.length();
                                    for(int r = 0; r < length2; r++) {
                                        groupArrray.put(recalljsonArray.get(r));
                                    }
                                }
                            }
                        }
                        for(int i = 0; i < groupArrray.length(); i++) {
                            groupJson = (JSONObject)groupArrray.get(i);
                            ReceivedMessageBodyBean messageBodyBean = new ReceivedMessageBodyBean();
                            ReceivedMessageBaseBean frameBean = new ReceivedMessageBaseBean();
                            // 解析消息体
                            ReceivedMessageParser.populateBody(messageBodyBean, frameBean, groupJson);
                            unPushedGroupBeans.add(messageBodyBean);
                        }

                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    Collections.sort(unPushedGroupBeans);
                    final int messageSize = unPushedGroupBeans.size();
                    // 记录每个群的最后一条消息
                    for(int i = 0; i < messageSize; i++) {
                        ReceivedMessageBodyBean bodyBean = unPushedGroupBeans.get(i);
                        String mapKey = bodyBean.getDiscussionGroupId();
                        String mapValue = mapKey + ":" + bodyBean.getId();
                        recordIdMap.put(mapKey, mapValue);
                    }
                    // 将离线消息放入数据库
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MessageUtils2.handleOfflineGroupMessages(unPushedGroupBeans);
                            UIEvent event = new UIEvent(UIEventType.RefreshImList);
                            UIEventManager.getInstance().broadcast(event);
                        }
                    }).start();
                    
                    // 通知服务器移除已获取的离线群聊消息
                    List<String> groupRecordIdList = new ArrayList<String>();
                    Set<String> groupIds = recordIdMap.keySet();
                    for(String groupId : groupIds) {
                        groupRecordIdList.add(recordIdMap.get(groupId));
                    }
                    RequestParams params = new RequestParams();
                    params.put("groupLastRecordIds", StringUtils.joinWithSeparator(groupRecordIdList, ",", ""));
                    
                    ImHelper.getHttpClient().post(ApiUrls.getRemoveUnpushedUrl(), params, new JsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                        }
                    });
                    
                    // 处理推送删除记录
                    JSONArray deleteArray = JsonUtils.getJSONArray(response, "delete");
                    if(deleteArray != null && deleteArray.length() > 0) {
                        Log.d("snap_im_provider", "dev.user getUnPushedGroupMessages()  deleteArray,deleteArray.length = " + deleteArray.length());
                        handleDeleteRecords(deleteArray);
                    }

                    // 处理推送清空聊天记录
                    JSONArray clearArray = JsonUtils.getJSONArray(response, "clear");
                    if(clearArray != null && clearArray.length() > 0) {
                        Log.d("snap_im_provider", "dev.user getUnPushedGroupMessages()  clearArrayArray,clearArrayArray.length = "  + clearArray.length());
                        handleClearRecords(clearArray);
                    }

                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // 请求失败时也通知服务器移除离线群聊消息
                RequestParams params = new RequestParams();
                params.put("groupLastRecordIds", "");
                
                ImHelper.getHttpClient().post(ApiUrls.getRemoveUnpushedUrl(), params, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                    }
                });
            }
        });
    }

    /**
     * 获取单聊离线消息
     */
    public void fetchUnPushedMessages() {

        final List<ReceivedMessageBodyBean> unPushedMessageBeans = new ArrayList<ReceivedMessageBodyBean>();

        ImHelper.getHttpClient().get(ApiUrls.getUnpushedSingleUrl(), new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                // 将服务器返回的离线单聊消息放入数据库
                String code = JsonUtils.getString(response, "code");
                if("0".equals(code)) {
                    JSONArray userArrray = JsonUtils.getJSONArray(response, "data");
                    JSONObject userJson = null;
                    try {
                        if(userArrray == null) {
                            userArrray = new JSONArray();
                        }
                        // 没有消息时使用撤回消息
                        if(userArrray.length() == 0) {
                            JSONArray userRecallArray = JsonUtils.getJSONArray(response, "recall");
                            if(userRecallArray != null) {
                                int length = userRecallArray.length();
                                for(int l = 0; l < length; l++) {
                                    JSONObject recallMessage = (JSONObject)userRecallArray.get(l);
                                    JSONArray recalljsonArray = recallMessage.getJSONArray("value");
                                    int length2 = recalljsonArray.length();
                                    for(int r = 0; r < length2; r++) {
                                        userArrray.put(recalljsonArray.get(r));
                                    }
                                }
                            }
                        }
                        for(int i = 0; i < userArrray.length(); i++) {
                            userJson = (JSONObject)userArrray.get(i);
                            ReceivedMessageBodyBean messageBodyBean = new ReceivedMessageBodyBean();
                            ReceivedMessageBaseBean frameBean = new ReceivedMessageBaseBean();
                            // 解析消息体
                            ReceivedMessageParser.populateBody(messageBodyBean, frameBean, userJson);
                            unPushedMessageBeans.add(messageBodyBean);
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }

                   if(unPushedMessageBeans.size() != 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MessageUtils2.handleOfflineSingleMessages(unPushedMessageBeans);
                                UIEvent event = new UIEvent(UIEventType.RefreshImList);
                                UIEventManager.getInstance().broadcast(event);
                            }
                        }).start();
                    }

                    // 处理推送删除记录
                    JSONArray deleteArray = JsonUtils.getJSONArray(response, "delete");
                    if(deleteArray != null && deleteArray.length() > 0) {
                        handleDeleteRecords(deleteArray);
                    }

                    // 处理推送清空聊天记录
                    JSONArray clearArray = JsonUtils.getJSONArray(response, "clear");
                    if(clearArray != null && clearArray.length() > 0) {
                        handleClearRecords(clearArray);
                    }
                }
                // 再获取群聊离线消息
                fetchUnPushedGroupMessages();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                fetchUnPushedGroupMessages();
            }
        });
    }

    private void syncAvatars(Collection<String> avatarKeys) {
        if(avatarKeys == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.add("avatarIdList", StringUtils.joinWithSeparator(avatarKeys, ",", ""));
        ApiClient.postWithTenant(ApiUrls.getFileServerBaseUrl() + "avatar/obtain/uploaddates", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    if(JsonUtils.getString(response, "code").equals("0")) {
                        JSONArray respArray = JsonUtils.getJSONArray(response, "data");
                        List<RecentChatVO> toUpdateInfo = new ArrayList<RecentChatVO>();
                        List<RecentChatVO> chatVOs = SnapDBManager.getInstance(context).getAllRecentChats();
                        outer: for(int i = 0; i < respArray.length(); i++) {
                            JSONObject syncObject = respArray.getJSONObject(i);
                            String imageId = JsonUtils.getString(syncObject, "imageId");
                            String uploadDate = JsonUtils.getString(syncObject, "uploadDate");
                            RecentChatVO updatedRecent = new RecentChatVO();
                            // imageId 是      userid_user_mobile_middle   或者  groupId_discussionGroup
                            if(imageId.endsWith("_discussionGroup")) {
                                String groupId = imageId.substring(0, imageId.indexOf("_discussionGroup"));
                                updatedRecent.setTargetId(groupId);
                                updatedRecent.setAvatarUploadTime(uploadDate);
                                for(RecentChatVO chat : chatVOs) {
                                    if(groupId.equals(chat.getTargetId()) && !uploadDate.equals(chat.getAvatarUploadTime())) {
                                        toUpdateInfo.add(updatedRecent);
                                        ClickUtils.refreshImageCache(ApiUrls.getDiscussionGroupAvatarUrl(groupId));
                                        continue outer;
                                    }
                                }
                            } else if(imageId.endsWith("_user_mobile_middle")) {
                                String userId = imageId.substring(0, imageId.indexOf("_user_mobile_middle"));
                                updatedRecent.setTargetId(userId);
                                updatedRecent.setAvatarUploadTime(uploadDate);
                                for(RecentChatVO chat : chatVOs) {
                                    if(userId.equals(chat.getTargetId()) || userId.equals(chat.getAvatar())) {
                                        if(!uploadDate.equals(chat.getAvatarUploadTime())){
                                            toUpdateInfo.add(updatedRecent);
                                            ClickUtils.refreshImageCache(ApiUrls.getSmallAvatarUrl(userId));
                                            ClickUtils.refreshImageCache(ApiUrls.getMiddleAvatarUrl(userId));
                                            ClickUtils.refreshImageCache(ApiUrls.getLargeAvatarUrl(userId));
                                            ClickUtils.refreshImageCache(ApiUrls.getOriginalAvatarUrl(userId));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        SnapDBManager.getInstance(context).updateAvatarTimes(toUpdateInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
            }
        });
    }

    class ImHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_FRIEND_CHANGED:
                    ContactHelper.fetchUnreadFriendRequests();
                    break;

                case MSG_SCREENSHOT:
                    Bundle b = msg.getData();
                    String targetId = b.getString("targetUserId");
                    String messageType = b.getString("message_type");
                    MessageUtils2.sendNotificationRequest(targetId, messageType);
                    break;

                case MSG_FETCH_UNPUSHED:
                    fetchUnPushedMessages();
                    break;

                case MSG_SYNC_AVATAR:
                    syncAvatars(avatarKeys);
                    break;

                case MSG_GET_NEW_MESSAGE:
                    ContactHelper.checkConferenceMsg();
                    ContactHelper.fetchUnreadFriendRequests();
                    ContactHelper.syncFriends();
                    ContactHelper.checkServerNotifications();
                    break;

                default:
                    break;
            }
        }
    }
}

package com.neusoft.snap.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.artnchina.njwl.R;
import com.google.gson.Gson;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息处理工具类扩展
 */
public class MessageUtils2 {

    private static final Context appContext = SnapApplication.appContext;

    /**
     * 根据发送者和接收者id 生成特定的 pair id
     */
    public static String makeSortedPairKey(String senderId, String receiverId) {
        if ((senderId == null) || (receiverId == null)) {
            return null;
        }

        String minor = senderId;
        String major = receiverId;
        if (senderId.compareTo(receiverId) > 0) {
            minor = receiverId;
            major = senderId;
        }

        return minor + "-" + major;
    }

    /**
     * 根据聊天类型构造聊天 targetId
     *
     * @param message
     * @return
     */
    public static String getChatTargetId(ReceivedMessageBodyBean message) {
        String targetId;
        if (StringUtils.isEqual("group", message.getType())) {
            targetId = message.getRecipient();
        } else if (StringUtils.isEqual("teamGroup", message.getType())) {
            targetId = message.getRecipient();
        } else if (StringUtils.isEqual("public_account_0", message.getType())) {
            targetId = message.getRecipient();
        } else if (StringUtils.isEqual("public_account_1", message.getType())) {
            targetId = message.getRecipient();
        } else if (StringUtils.isEqual("micro_app_msg", message.getType())) {
            targetId = message.getSender();
        } else {
            targetId = makeSortedPairKey(message.getSender(), message.getRecipient());
        }
        return targetId;
    }

    /**
     * 将MessageVO 转成 ReceivedMessageBodyBean
     *
     * @param messageVOs
     * @return
     */
    public static List<ReceivedMessageBodyBean> toMessageBeans(List<MessageVO> messageVOs) {
        List<ReceivedMessageBodyBean> messageBodyBeans = new ArrayList<>();

        for (MessageVO msg : messageVOs) {
            // 转成 ReceivedMessageBodyBean
            ReceivedMessageBodyBean bodyBean = JsonUtils.fromJson(msg.getBody(),
                    ReceivedMessageBodyBean.class);
            if (bodyBean == null) {
                continue;
            }

            bodyBean.getMessage().getFmfb().setVoiceState(msg.getReadState());
            bodyBean.setType(msg.getMsgType());
            bodyBean.setMsgCount(msg.getMsgCount());

            messageBodyBeans.add(bodyBean);
        }

        return messageBodyBeans;
    }

    /**
     * 生成消息存储到数据库中的 TargetId，群组和公众号取群组 id,单聊生成 PairID
     */
    public static String resolveTargetId(String targetId, String msgType) {
        String resultTargetId;
        if (msgType.equals("group")
                || msgType.equals("teamGroup")
                || msgType.equals("public_account_1")
                || msgType.equals("public_account_0")
                || msgType.equals("micro_app_msg")) {
            resultTargetId = targetId;
        } else {
            resultTargetId = MessageUtils2.makeSortedPairKey(
                    UserConfigManager.getInstance().getUserId4(), targetId);
        }
        return resultTargetId;
    }

    public static String resolveUserTargetId(String targetId, String msgType) {
        String resultTargetId;
        if (msgType.equals("group")
                || msgType.equals("teamGroup")
                || msgType.equals("public_account_1")
                || msgType.equals("public_account_0")
                || msgType.equals("micro_app_msg")) {
            resultTargetId = targetId;
        } else {
            resultTargetId = MessageUtils2.makeSortedPairKey(
                    UserConfigManager.getInstance().getCurrentUser().getUserId(), targetId);
        }
        return resultTargetId;
    }

    /**
     * 是否是自己发送的消息
     *
     * @param message
     * @return
     */
    public static boolean isSentBySelf(ReceivedMessageBodyBean message) {
        return TextUtils.equals(message.getSender(), UserConfigManager.getInstance()
                .getUserId4());
    }

    /**
     * 获取消息内容
     *
     * @param message
     * @return
     */
    public static String getMessageText(ReceivedMessageBodyBean message) {
        String strJson = message.getMessage().getMsg();

        Log.d("snap_im_test", strJson);

        return strJson;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * 获取对端的id
     *
     * @param messageBean ReceivedMessageBodyBean
     * @return String
     */
    public static String getPeerId(ReceivedMessageBodyBean messageBean) {
        String result = "";
        if (messageBean == null) {
            return result;
        }
        String type = messageBean.getType();
        if (TextUtils.equals("user", type)
                || TextUtils.equals("security", type)
                || TextUtils.equals("public_account_0", type)
                || TextUtils.equals("public_account_1", type)) {
            String meId = UserConfigManager.getInstance().getUserId4();
            result = TextUtils.equals(meId, messageBean.getSender()) ?
                    messageBean.getRecipient() :
                    messageBean.getSender();
        } else if (TextUtils.equals("group", type)
                || TextUtils.equals("teamGroup", type)) {
            if (TextUtils.isEmpty(messageBean.getRecipient())) {
                result = messageBean.getDiscussionGroupId();
            } else {
                result = messageBean.getRecipient();
            }
        } else if (TextUtils.equals("micro_app_msg", type)) {
            result = messageBean.getSender();
        }
        return result;
    }

    /**
     * 获取对端的名字
     *
     * @param messageBean ReceivedMessageBodyBean
     * @return String
     */
    public static String getPeerName(ReceivedMessageBodyBean messageBean) {
        String result = "";
        if (messageBean == null) {
            return result;
        }
        String type = messageBean.getType();
        if (TextUtils.equals("user", type)
                || TextUtils.equals("security", type)) {
            String meId = UserConfigManager.getInstance().getUserId4();
            result = TextUtils.equals(meId, messageBean.getSender()) ?
                    messageBean.getRecipientName() :
                    messageBean.getSenderName();
        } else if (TextUtils.equals("group", type)
                || TextUtils.equals("teamGroup", type)
                || TextUtils.equals("public_account_0", type)
                || TextUtils.equals("public_account_1", type)) {
            if (TextUtils.isEmpty(messageBean.getRecipientName())) {
                result = messageBean.getName();
            } else {
                result = messageBean.getRecipientName();
            }
        } else if (TextUtils.equals("micro_app_msg", type)) {
            if (TextUtils.isEmpty(messageBean.getSenderName())) {
                result = messageBean.getName();
            } else {
                result = messageBean.getSenderName();
            }
        }
        return result;
    }

    public static String getAvatarUrl(ReceivedMessageBodyBean messageBean) {
        String avatarUrl = "";
        if (messageBean == null) {
            return avatarUrl;
        }
        String meId = UserConfigManager.getInstance().getUserId4();
        String peerId = TextUtils.equals(meId, messageBean.getSender()) ?
                messageBean.getRecipient() :
                messageBean.getSender();
        String type = messageBean.getType();
        String userAvatar = messageBean.getAvatar();
        if (TextUtils.equals("user", type)) {
            avatarUrl = ApiUrls.getSmallAvatarUrl(peerId);
        } else if (TextUtils.equals("group", type)) {
            avatarUrl = ApiUrls.getDiscussionGroupAvatarUrl(messageBean.getDiscussionGroupId());
        } else if (TextUtils.equals("teamGroup", type)) {
            avatarUrl = TextUtils.isEmpty(userAvatar) ?
                    ApiUrls.getDiscussionGroupAvatarUrl(messageBean.getDiscussionGroupId()) :
                    ApiUrls.getSmallAvatarUrl(userAvatar);
        } else if (TextUtils.equals("public_account_0", type)
                || TextUtils.equals("public_account_1", type)) {
            avatarUrl = ApiUrls.getUserMiddleAvatarUrl(messageBean.getAvatar());
        } else if (TextUtils.equals("micro_app_msg", type)) {
            avatarUrl = ApiUrls.getUserLargeAvatarUrl(messageBean.getAvatar());
        }
        return avatarUrl;
    }

    /**
     * 是否是工作消息
     */
    public static boolean isWorkMessage(ReceivedMessageBodyBean messageBean) {
        return StringUtils.isEqual(messageBean.getSender(), getWorkType())
                || StringUtils.isEqual(messageBean.getUserId(), getWorkType());
    }

    /**
     * 是否是邮件消息
     */
    public static boolean isMailMessage(ReceivedMessageBodyBean messageBean) {
        return StringUtils.isEqual(messageBean.getSender(), getMailType())
                || StringUtils.isEqual(messageBean.getUserId(), getMailType());
    }

    /**
     * 是否是会议消息
     */
    public static boolean isMeetingMessage(ReceivedMessageBodyBean messageBean) {
        return StringUtils.isEqual(messageBean.getSender(), getMeetingType())
                || StringUtils.isEqual(messageBean.getUserId(), getMeetingType());
    }

    /**
     * 是否是好友消息
     */
    public static boolean isFriendMessage(ReceivedMessageBodyBean messageBean) {
        return StringUtils.isEqual(messageBean.getSender(), getFriendType());
    }


    public static String getFriendType() {
        return "friend";
    }

    public static String getWorkType() {
        return "work";
    }

    public static String getMailType() {
        return "mail";
    }

    public static String getMeetingType() {
        return "meeting";
    }

    public static boolean isPublicAccountMessage(ReceivedMessageBodyBean receivedMessageBodyBean) {
        if (receivedMessageBodyBean == null) {
            return false;
        } else {
            return TextUtils.equals("public_account_0", receivedMessageBodyBean.getType())
                    || TextUtils.equals("public_account_1", receivedMessageBodyBean.getType());
        }
    }

    /**
     * 清空所有消息列表，并按照传入的源重新添加进Map
     *
     * @param map
     * @param source
     */
    public static void refreshMessageMap(ConcurrentHashMap<String, ReceivedMessageBodyBean> map,
                                         List<ReceivedMessageBodyBean> source) {
        map.clear();
        for (ReceivedMessageBodyBean bean : source) {
            map.put(bean.getUserId() + bean.getType(), bean);
        }
    }

    public static boolean isMicroAppMessage(ReceivedMessageBodyBean receivedMessageBodyBean) {
        if (receivedMessageBodyBean == null) {
            return false;
        } else {
            return TextUtils.equals("micro_app_msg", receivedMessageBodyBean.getType());
        }
    }

    public static boolean shouldSuppressCounter(String remoteId, String chatType) {
        boolean result = false;
        if (TextUtils.equals("user", chatType) //单聊
                || TextUtils.equals("group", chatType) //一般群聊
                || TextUtils.equals("teamGroup", chatType) //小团队群聊
                || TextUtils.equals("security", chatType)
                || TextUtils.equals("micro_app_msg", chatType)
                || TextUtils.equals("public_account_0", chatType)
                ) {
            if (TextUtils.equals(ImHelper.chatId, remoteId)
                    && TextUtils.equals(ImHelper.chatType, chatType)) {
                result = true;
            }

        } else if (TextUtils.equals("public_account_1", chatType)) {
            if ((TextUtils.equals(ImHelper.chatId, remoteId)
                    && TextUtils.equals(ImHelper.chatType, chatType)) ||
                    (TextUtils.equals(ImHelper.chatId, "public_account")
                            && TextUtils.equals(ImHelper.chatType, "public_account"))) {
                result = true;
            }
        }


        return result;
    }

    public static void sendNotificationRequest(String sender, String type) {
        RequestParams params = new RequestParams();
        params.put("notificationSenderId", sender);
        params.put("type", type);
        ApiClient.getWithTenant(ApiUrls.getNotificationConfirmUrl(), params, new JsonResponseHandler() {
        });
    }

    public static void loadNewMsgCounter(ReceivedMessageBodyBean receivedMessageBodyBean) {
        String targetUserId = receivedMessageBodyBean.getUserId();
        String targetType = "security";
        String pairId = makeSortedPairKey(UserConfigManager.getInstance().getUserId4(), targetUserId);

        long unreadCount = SnapDBManager.getInstance(SnapApplication.appContext).getUnreadCount(pairId, targetType);
        receivedMessageBodyBean.setNewMsgCtr((int) unreadCount);
    }

    public static void handleSingleMessage(ReceivedMessageBodyBean message) {
        String meId = UserConfigManager.getInstance().getUserId4();
        String targetUserId = TextUtils.equals(meId, message.getSender()) ?
                message.getRecipient() :
                message.getSender();
        String userName = TextUtils.equals(meId, message.getSender()) ?
                message.getRecipientName() :
                message.getSenderName();
        String type = TextUtils.isEmpty(message.getType()) ?
                "user" :
                message.getType();

        message.setType(type);
        message.setUserId(targetUserId);
        message.setName(userName);

        applyRecallTip(message);

        updateUnreadAndStore(message, targetUserId, type);

        UIEvent uiEvent = new UIEvent();
        uiEvent.setType(UIEventType.ReceivedSingleMsg);
        uiEvent.putData("targetUserId", targetUserId);
        uiEvent.putData("message_type", type);
        uiEvent.putData("message", message);
        uiEvent.putData("unpushMsg", false);
        UIEventManager.getInstance().broadcast(uiEvent);
    }

    public static void updateUnreadAndStore(ReceivedMessageBodyBean message, String targetUserId, String type) {
        if (!isSentBySelf(message)) {
            if (shouldSuppressCounter(targetUserId, type)) {
                message.setNewMsgCtr(0);
            } else {
                int unreadCount = MessageUtils2.getUnreadCount(targetUserId, type);
                message.setNewMsgCtr(unreadCount + 1);
            }
            ImMessageHelper.getInstance().saveRecentChat(message, type, true);
        } else {
            message.setNewMsgCtr(0);
        }
    }

    public static void applyRecallTip(ReceivedMessageBodyBean message) {
        ReceivedMessageBaseBean baseBean = message.getMessage();
        if (TextUtils.equals(baseBean.getType(), "system")
                && TextUtils.equals(baseBean.getSubType(), "recall")) {

            //判断撤消消息是否由自己发出
            String userId = UserConfigManager.getInstance().getUserId4();
            if (TextUtils.equals(userId, message.getSender())) {
                baseBean.setMsg("你" + SnapApplication.getInstance().getString(R.string.recall_msg_tip));
            } else {
                baseBean.setMsg(message.getSenderName() + " " + SnapApplication.getInstance().getString(R.string.recall_msg_tip));
            }
        }
    }

    public static void saveRecentChats(List<ReceivedMessageBodyBean> beans) {
        if (beans == null || beans.isEmpty())
            return;

        List<RecentChatVO> chatVOs = new ArrayList<>();
        for (ReceivedMessageBodyBean bean : beans) {
            RecentChatVO chatVO = new RecentChatVO(bean.getUserId(), bean.getName(),
                    bean.getMessage().getMsg(), bean.getChatTime(), bean.getType(),
                    bean.getNewMsgCtr(), bean.getDiscussionGroupId(), bean.getDept(),
                    bean.getCreatorId(), 0, bean.getAvatar());
            chatVO.setTopTime(bean.getTopTime());
            chatVO.setTopFlag(bean.getTopFlag());
            chatVO.setMsgUrlType(bean.getMessage().getType());
            chatVOs.add(chatVO);
        }
        SnapDBManager.getInstance(appContext).saveRecentChats(chatVOs);

        //删除本地存在但不在传入列表中的最近对话
        List<RecentChatVO> recentChatVOs = SnapDBManager.getInstance(appContext)
                .getAllRecentChats();
        List<RecentChatVO> deletedVOs = new ArrayList<>();
        for (RecentChatVO vo : recentChatVOs) {
            boolean found = false;
            for (RecentChatVO vo2 : chatVOs) {
                if (vo.equals(vo2)) {
                    found = true;
                    break;
                }
            }
            if (found)
                continue;
            deletedVOs.add(vo);
        }
        SnapDBManager.getInstance(appContext).deleteRecents(deletedVOs);
    }

    public static void saveRecentChatsWithUsers(List<ReceivedMessageBodyBean> beans) {
        if (beans == null || beans.isEmpty()) {
            return;
        }

        Set<String> userIds = new HashSet<>();

        List<RecentChatVO> chatVOs = new ArrayList<>();
        for (ReceivedMessageBodyBean bean : beans) {
            RecentChatVO chatVO = new RecentChatVO(bean.getUserId(), bean.getName(),
                    bean.getMessage().getMsg(), bean.getChatTime(), bean.getType(),
                    bean.getNewMsgCtr(), bean.getDiscussionGroupId(), bean.getDept(),
                    bean.getCreatorId(), 0, bean.getAvatar());
            chatVO.setTopTime(bean.getTopTime());
            chatVO.setTopFlag(bean.getTopFlag());
            chatVO.setMsgUrlType(bean.getMessage().getType());
            chatVOs.add(chatVO);
            userIds.add(bean.getUserId());
        }
        SnapDBManager.getInstance(appContext).updateRecentChats(chatVOs);

        /**
         * 将属于公众号消息集合且不在上边返回的公众号列表里的公众号删除
         */
        SnapDBManager.getInstance(appContext).deletePublicAccountRecentsNotIn(userIds);
    }

    /**
     * 处理消息
     *
     * @param message
     */
    public static void handleSecurityMessage(ReceivedMessageBodyBean message) {
        String meId = UserConfigManager.getInstance().getUserId4();
        String targetUserId = TextUtils.equals(meId, message.getSender()) ?
                message.getRecipient() :
                message.getSender();
        String userName = TextUtils.equals(meId, message.getSender()) ?
                message.getRecipientName() :
                message.getSenderName();

        String type = "security";

        message.setType(type);
        message.setUserId(targetUserId);
        message.setName(userName);

        if (!isSentBySelf(message)) {
            if (shouldSuppressCounter(targetUserId, type)) {
                message.setNewMsgCtr(0);
            } else {
                int unreadCount = MessageUtils2.getUnreadCount(targetUserId, type);
                message.setNewMsgCtr(unreadCount + 1);
            }
        } else {
            message.setNewMsgCtr(0);
        }

        if (!isSentBySelf(message)) {
            //如果不是自己发送的才需要回执
            ImManager.getInstance().sendSecurityConfirm(message.getSender(), message.getId());
            //将消息保存在最近对话中
            ImMessageHelper.getInstance().saveRecentChat(message, "security", true);

        } else {
            //自己发的信息不需要回执
            message.setMessageType(1);
            String pairKey = MessageUtils2.makeSortedPairKey(meId, targetUserId);
            SnapDBManager.getInstance(appContext).saveOrUpdateMessage(0, pairKey, message.getId(), message.getTime(), new Gson().toJson(message));
        }

        UIEvent uiEvent = new UIEvent();

        uiEvent.setType(UIEventType.ReceivedSecurityMsg);
        uiEvent.putData("targetUserId", targetUserId);
        uiEvent.putData("message_type", type);

        uiEvent.putData("message", message);
        UIEventManager.getInstance().broadcast(uiEvent);
    }

    /**
     * 处理消息
     *
     * @param message
     */
    public static void handleGroupMessage(ReceivedMessageBodyBean message) {
        String groupId = message.getRecipient();
        String groupName = message.getRecipientName();
        String type = message.getType();

        message.setType(type);
        message.setUserId(groupId);
        message.setName(groupName);

        message.setDiscussionGroupId(message.getRecipient());
        message.setDiscussionGroupName(message.getRecipientName());

        applyRecallTip(message);

        updateUnreadAndStore(message, groupId, type);

        UIEvent uiEvent = new UIEvent();

        uiEvent.setType(UIEventType.ReceivedGroupMsg);
        uiEvent.putData("targetUserId", groupId);
        uiEvent.putData("message_type", type);

        uiEvent.putData("message", message);
        uiEvent.putData("unpushMsg", false);

        UIEventManager.getInstance().broadcast(uiEvent);
    }


    public static void handleGroupEvent(ReceivedMessageBodyBean message, String groupId, String type) {
        String meId = UserConfigManager.getInstance().getUserId4();
        String msgType = message.getType();
        String value = message.getValue();

        if (TextUtils.equals(msgType, "dissolved")
                || TextUtils.equals(msgType, "user")
                && TextUtils.equals(value, meId)) {
            //群组被解散或者当前用户被移出群聊
            ImManager.getInstance().removeTopicWithSuffix(Constant.Topic.RECEIVE_GROUP_CHANGE, groupId);
            ImManager.getInstance().removeTopicWithSuffix(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP, groupId);
            ImManager.getInstance().unsubscribe(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP, groupId);
            ImManager.getInstance().unsubscribe(Constant.Topic.RECEIVE_GROUP_CHANGE, groupId);

            ClickUtils.refreshImageCache(ApiUrls.getDiscussionGroupAvatarUrl(groupId));
            //删除最近对话中的群组
            SnapDBManager.getInstance(appContext).deleteRecent(groupId, type);
            //清空聊天记录
            SnapDBManager.getInstance(appContext).deleteGroupMessages(groupId);

            UIEvent uiEvent = new UIEvent();
            String exitReason = TextUtils.equals(msgType, "dissolved") ?
                    StringResources.getString(R.string.title_group_dissolved) :
                    StringResources.getString(R.string.title_group_removed);
            uiEvent.setType(UIEventType.GroupExitMsg);
            uiEvent.putData("group_exit_reason_msg", exitReason);
            uiEvent.putData("groupId", groupId);
            uiEvent.putData("GROUP_TYPE", type);
            UIEventManager.getInstance().broadcast(uiEvent);

        } else if (TextUtils.equals(msgType, "name")
                && !TextUtils.isEmpty(value)) {
            // 更改群名称
            UIEvent uiEvent = new UIEvent();
            uiEvent.setType(UIEventType.GroupNameChangeMsg);
            uiEvent.putData("groupId", groupId);
            uiEvent.putData("group_new_name", value);
            UIEventManager.getInstance().broadcast(uiEvent);

        } else if (TextUtils.equals(msgType, "user")) {
            // 更改群成员

            ClickUtils.refreshImageCache(ApiUrls.getDiscussionGroupAvatarUrl(groupId));

            UIEvent uiEvent = new UIEvent();
            uiEvent.putData("groupId", groupId);
            uiEvent.setType(UIEventType.GroupMemChangeMsg);
            UIEventManager.getInstance().broadcast(uiEvent);

        } else if (TextUtils.equals(msgType, "creator")) {
            // 更改群创建者
            UIEvent uiEvent = new UIEvent();
            uiEvent.setType(UIEventType.GroupCreatorChangeChangeMsg);
            uiEvent.putData("groupId", groupId);
            uiEvent.putData("creatorId", value);
            UIEventManager.getInstance().broadcast(uiEvent);

        }
    }

    /**
     * 处理离线单聊消息
     *
     * @param receivedMessages
     */
    public static void handleOfflineSingleMessages(List<ReceivedMessageBodyBean> receivedMessages) {
        if (receivedMessages == null || receivedMessages.size() == 0)
            return;
        Collections.sort(receivedMessages);


        boolean isChatHistory = false;
        String selfId = UserConfigManager.getInstance().getUserId4();
        for (int i = 0; i < receivedMessages.size(); i++) {
            ReceivedMessageBodyBean message = receivedMessages.get(i);
            if (message == null)
                continue;
            if (i == receivedMessages.size() - 1)
                isChatHistory = true;

            // 已存在的消息跳过，撤回消息除外
            if (SnapDBManager.getInstance(SnapApplication.appContext).hasMessage(message.getId())
                    && !TextUtils.equals(message.getMessage().getSubType(), "recall"))
                continue;

            String type = message.getType();
            if (TextUtils.equals("micro_app_msg", type)) {
                type = "micro_app_msg";
            } else {
                type = "user";
            }
            message.setType(type);
            //如果是自己发送的消息
            boolean isSentBySelf = isSentBySelf(message);
            if (!isSentBySelf) {
                message.setName(message.getSenderName());
                message.setUserId(message.getSender());
                message.setAvatar(message.getSenderAvatar());
            } else {
                if (TextUtils.equals("user", type)) {
                    //自己发送的单聊消息保存到数据库
                    message.setMessageType(1);
                    String pairKey = MessageUtils2.makeSortedPairKey(selfId, message.getRecipient());
                    SnapDBManager.getInstance(appContext).saveOrUpdateMessage(0, pairKey, message.getId(), message.getTime(), new Gson().toJson(message));
                }
            }

            applyRecallTip(message);
            ImMessageHelper.getInstance().saveRecentChatIfNeeded(message, type, isChatHistory);

            String targetUserId = TextUtils.equals(selfId, message.getSender()) ?
                    message.getRecipient() :
                    message.getSender();

            UIEvent uiEvent = new UIEvent();
            uiEvent.setType(UIEventType.ReceivedSingleMsg);
            uiEvent.putData("targetUserId", targetUserId);
            uiEvent.putData("message_type", type);
            uiEvent.putData("unpushMsg", true);
            uiEvent.putData("message", message);
            UIEventManager.getInstance().broadcast(uiEvent);
        }
    }

    /**
     * 处理离线群消息
     *
     * @param receivedMessages
     */
    public static void handleOfflineGroupMessages(List<ReceivedMessageBodyBean> receivedMessages) {
        if (receivedMessages == null || receivedMessages.size() == 0)
            return;

        boolean isChatHistory = false;
        String type;
        for (int i = 0; i < receivedMessages.size(); i++) {
            ReceivedMessageBodyBean message = receivedMessages.get(i);
            if (message == null)
                continue;
            if (i == receivedMessages.size() - 1)
                isChatHistory = true;
            // 已存在的消息跳过，撤回消息除外
            if (SnapDBManager.getInstance(SnapApplication.appContext).hasMessage(message.getId())
                    && !TextUtils.equals(message.getMessage().getSubType(), "recall"))
                continue;

            String myself = UserConfigManager.getInstance().getCurrentUser().getUserId();
            message.setRecipient(message.getDiscussionGroupId());
            message.setRecipientName(message.getDiscussionGroupName());

            message.setName(message.getDiscussionGroupName());
            message.setUserId(message.getDiscussionGroupId());
            //自己发送的消息保存到数据库
            if (message.getSender().equals(myself)) {
                message.setMessageType(1);
                String messageJson = JsonUtils.toJson(message);
                SnapDBManager.getInstance(appContext).saveOrUpdateMessage(0, message.getRecipient(), message.getId(), message.getTime(), messageJson);
            }

            applyRecallTip(message);

            ImMessageHelper.getInstance().saveRecentChatIfNeeded(message, message.getType(), isChatHistory);

            UIEvent uiEvent = new UIEvent();
            type = message.getType();

            //公众号消息按单聊消息广播
            if (TextUtils.equals("public_account_1", message.getType())
                    || TextUtils.equals("public_account_0", message.getType())) {
                uiEvent.setType(UIEventType.ReceivedSingleMsg);
                uiEvent.putData("targetUserId", message.getRecipient());
                uiEvent.putData("message_type", type);
                uiEvent.putData("message", message);
                uiEvent.putData("unpushMsg", true);
                UIEventManager.getInstance().broadcast(uiEvent);
            } else {
                uiEvent.setType(UIEventType.ReceivedGroupMsg);
                uiEvent.putData("targetUserId", message.getRecipient());
                uiEvent.putData("message_type", type);
                uiEvent.putData("message", message);
                uiEvent.putData("unpushMsg", true);
                UIEventManager.getInstance().broadcast(uiEvent);
            }
        }
    }

    /**
     * 判断是否是系统消息
     */
    public static boolean isSystemMessage(ReceivedMessageBodyBean message) {
        return TextUtils.isEmpty(message.getSender()) ||
                TextUtils.equals(message.getMessage().getType(), "system");
    }

    /**
     * 获取消息的分类，主要用于消息展示时分类显示
     */
    public static String getMessageCategory(ReceivedMessageBodyBean receivedMessage) {
        String messageType = "";
        try {
            if (MessageUtils2.isSystemMessage(receivedMessage)) {
                messageType = "system";

            } else if (MessageUtils2.isWorkMessage(receivedMessage)) {
                messageType = "sys_work_msg";

            } else if (MessageUtils2.isMeetingMessage(receivedMessage)) {
                messageType = "meeting_msg";

            } else if (MessageUtils2.isMailMessage(receivedMessage)) {
                messageType = "mail_msg";

            } else if (MessageUtils2.isPublicAccountMessage(receivedMessage)) {
                messageType = "public_account_msg";
            } else if (MessageUtils2.isMicroAppMessage(receivedMessage)) {
                messageType = "micro_app_msg";
            } else if ("meeting".equals(receivedMessage
                    .getMessage().getType())) {
                messageType = "meeting";

            } else if ("discussion".equals(receivedMessage
                    .getMessage().getType())) {
                messageType = "discussion";

            } else if ("url".equals(receivedMessage
                    .getMessage().getType())) {
                messageType = "url";

            } else if ("".equals(receivedMessage.getMessage().getFmfb().getFrom())) {
                messageType = "";

            } else if ("image".equals(receivedMessage
                    .getMessage().getFmfb().getFrom())) {
                messageType = "image";

                // 文件
            } else if ("file".equals(receivedMessage
                    .getMessage().getFmfb().getFrom())) {
                messageType = "file";

                // 云盘文件
            } else if ("CloudFile".equals(receivedMessage
                    .getMessage().getFmfb().getFrom())) {
                messageType = "CloudFile";

                // 位置
            } else if ("location".equals(receivedMessage
                    .getMessage().getFmfb().getFrom())) {
                messageType = "location";

                // 名片
            } else if ("contact".equals(receivedMessage
                    .getMessage().getFmfb().getFrom())
                    || TextUtils.equals("GroupQRCard", receivedMessage
                    .getMessage().getFmfb().getFrom())) {
                messageType = "contact";

                // 小视频
            } else if ("video".equals(receivedMessage.getMessage()
                    .getFmfb().getFrom())) {
                messageType = "video";

            } else if ("folder".equals(receivedMessage.getMessage()
                    .getFmfb().getFrom())) {
                messageType = "folder";

                // 公众号
            } else if ("public_account".equals(receivedMessage
                    .getMessage().getFmfb().getFrom())) {
                messageType = "public_account";
            } else if ("public_account_article".equals(receivedMessage
                    .getMessage().getFmfb().getFrom())) {
                messageType = "public_account_article";
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return messageType;
    }

    /**
     * 消息是否是创建群组
     *
     * @param bean
     * @return
     */
    public static boolean isGroupCreateMessage(ReceivedMessageBodyBean bean) {
        return bean != null && TextUtils.equals(bean.getMessage().getType(), "system")
                && TextUtils.equals(bean.getMessage().getSubType(), "group_create");
    }

    /**
     * 消息是否是撤消消息
     *
     * @param bean
     * @return
     */
    public static boolean isRecallMessage(ReceivedMessageBodyBean bean) {
        return bean != null && TextUtils.equals(bean.getMessage().getType(), "system")
                && TextUtils.equals(bean.getMessage().getSubType(), "recall");
    }

    public static String getLocalFileUri(ReceivedMessageFileBean fmfb) {
        String uri = fmfb.getRealPath();
        if (uri.startsWith("/")) {
            File localFile = new File(uri);
            if (!localFile.exists()) {
                fmfb.setRealPath("");
                uri = fmfb.getRealPath();

            } else {
                // 如果是本地文件，将路径设置为 Scheme.FILE 标准的本地路径格式
                uri = ImageDownloader.Scheme.FILE.wrap(uri);

            }
        }

        return uri;
    }


    /**
     * 将MessageVO 转成ReceivedMessageBodyBean
     *
     * @param msgVOs
     * @return
     */
    public static List<ReceivedMessageBodyBean> parseMessageBodies(ArrayList<MessageVO> msgVOs) {
        List<ReceivedMessageBodyBean> messageBodyBeans = new ArrayList<>();
        try {
            Gson gson = new Gson();
            if (msgVOs != null && !msgVOs.isEmpty()) {
                // 转成 ReceivedMessageBodyBean
                for (MessageVO msg : msgVOs) {
                    ReceivedMessageBodyBean bodyBean = gson.fromJson(msg.getBody(),
                            ReceivedMessageBodyBean.class);
                    messageBodyBeans.add(bodyBean);
                }
            } else {
                messageBodyBeans = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageBodyBeans;
    }


    /**
     * 收集消息文件的本地路径
     *
     * @param messageBeans
     * @return
     */
    public static List<String> collectFilePaths(List<ReceivedMessageBodyBean> messageBeans) {
        List<String> newFilePaths = new ArrayList<>();


        for (ReceivedMessageBodyBean bean : messageBeans) {
            newFilePaths.add(MessageUtils2.getLocalFileUri(bean.getMessage().getFmfb()));
        }
        return newFilePaths;
    }


    /**
     * 收集消息列表的原图tag标记
     *
     * @param messageBeans
     * @return
     */
    public static int[] collectHaveOriginalFlags(List<ReceivedMessageBodyBean> messageBeans) {
        int[] haveOriginals = new int[messageBeans.size()];
        int length = messageBeans.size();

        for (int i = 0; i < length; i++) {
            haveOriginals[i] = messageBeans.get(i).getMessage().getFmfb()
                    .getHaveOriginal();
        }
        return haveOriginals;
    }

    /**
     * Marks a conversation read: its unread counter in the recent list and its stored messages.
     * One-to-one conversations ("user", "security") store messages under the sorted pair key of
     * the current user and the target, the others under the target id.
     */
    public static void markConversationRead(String targetId, String type) {
        SnapDBManager dbManager = SnapDBManager.getInstance(appContext);
        dbManager.clearNewMsgCount(targetId, type);
        String bothId = TextUtils.equals("user", type) || TextUtils.equals("security", type)
                ? makeSortedPairKey(UserConfigManager.getInstance().getUserId4(), targetId)
                : targetId;
        dbManager.markMessagesRead(bothId, type);
    }

    /**
     * The unread counter of the conversation's recent-list entry, 0 when it has none.
     */
    public static int getUnreadCount(String targetId, String type) {
        for (RecentChatVO recentChatVO : SnapDBManager.getInstance(appContext).getAllRecentChats()) {
            if (TextUtils.equals(targetId, recentChatVO.getTargetId())
                    && TextUtils.equals(type, recentChatVO.getMsgType())) {
                return recentChatVO.getNewMsgCount();
            }
        }
        return 0;
    }

    /**
     * The recent conversations in list order: pinned ones first, the latest pinned on top, then
     * the others by the time of their last message, newest first.
     */
    public static List<Map.Entry<String, ReceivedMessageBodyBean>> sortByTopAndTime(
            ConcurrentHashMap<String, ReceivedMessageBodyBean> messages) {
        List<Map.Entry<String, ReceivedMessageBodyBean>> sorted =
                new ArrayList<Map.Entry<String, ReceivedMessageBodyBean>>(messages.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, ReceivedMessageBodyBean>>() {
            @Override
            public int compare(Map.Entry<String, ReceivedMessageBodyBean> left,
                               Map.Entry<String, ReceivedMessageBodyBean> right) {
                ReceivedMessageBodyBean a = left.getValue();
                ReceivedMessageBodyBean b = right.getValue();
                boolean aTop = a.getTopFlag() == 1;
                boolean bTop = b.getTopFlag() == 1;
                if (aTop != bTop) {
                    return aTop ? -1 : 1;
                }
                if (aTop) {
                    return compareDescending(a.getTopTime(), b.getTopTime());
                }
                long aTime = a.getTime() == null ? 0 : a.getTime();
                long bTime = b.getTime() == null ? 0 : b.getTime();
                return compareDescending(aTime, bTime);
            }
        });
        return sorted;
    }

    private static int compareDescending(long a, long b) {
        return a > b ? -1 : (a < b ? 1 : 0);
    }

    /**
     * The conversation type of a group: "teamGroup" for group type "3", "group" otherwise.
     */
    public static String getConversationType(String groupType) {
        return TextUtils.equals("3", groupType) ? "teamGroup" : "group";
    }

    /**
     * Stores the team's new avatar id on its recent-list entry.
     */
    public static void setTeamGroupAvatar(String teamId, String avatarId) {
        SnapDBManager dbManager = SnapDBManager.getInstance(appContext);
        for (RecentChatVO recentChatVO : dbManager.getAllRecentChats()) {
            if (TextUtils.equals(teamId, recentChatVO.getTargetId())
                    && TextUtils.equals("teamGroup", recentChatVO.getMsgType())) {
                recentChatVO.setAvatar(avatarId);
                dbManager.saveRecent(recentChatVO, false, false);
            }
        }
    }

    /**
     * Removes the entries with the id from the list.
     */
    public static void removeMessageById(String id, List<ReceivedMessageBodyBean> messages) {
        Iterator<ReceivedMessageBodyBean> iterator = messages.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(id, iterator.next().getId())) {
                iterator.remove();
            }
        }
    }

    /**
     * The creator of the group with the id, as the group entries in the list give it; null when
     * the list has no such group. The list is locked while read, as its writers lock it.
     */
    public static String getCreatorId(String groupId, List<ReceivedMessageBodyBean> groups) {
        synchronized (groups) {
            for (ReceivedMessageBodyBean group : groups) {
                if (TextUtils.equals(groupId, group.getId())) {
                    return group.getCreatorId();
                }
            }
        }
        return null;
    }

    /**
     * The conversation's entry among the recent messages, which are keyed by target id plus type;
     * null when there is none.
     */
    public static ReceivedMessageBodyBean getCachedMessage(String type, String targetId,
                                                           ConcurrentHashMap<String, ReceivedMessageBodyBean> messages) {
        return messages.get(targetId + type);
    }

    /**
     * Whether the message may be forwarded: links always; meeting and discussion notices never;
     * else plain text (not from a micro app), pictures, cloud files and official account messages
     * and articles.
     */
    public static boolean isForwardable(ReceivedMessageBodyBean bean) {
        String messageType = bean.getMessage().getType();
        if (TextUtils.equals("url", messageType)) {
            return true;
        }
        if (TextUtils.equals("meeting", messageType) || TextUtils.equals("discussion", messageType)) {
            return false;
        }
        String category = getMessageCategory(bean);
        return TextUtils.equals("", category) && !TextUtils.equals("micro_app_msg", bean.getType())
                || TextUtils.equals("image", category)
                || TextUtils.equals("CloudFile", category)
                || TextUtils.equals("public_account", category)
                || TextUtils.equals("public_account_article", category);
    }
}

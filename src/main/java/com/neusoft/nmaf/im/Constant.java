/*
 * Holds the IM client's shared settings: page size, message length cap, heartbeat interval,
 * reconnect count and the websocket address builder. Its enums map named operations to server
 * destination paths. Each enum constant keeps its path or number in a field with a public setter,
 * so changing it affects every user in the process. Several paths carry {name} placeholders or end
 * in a hyphen, so the variable part must be filled in or appended before use.
 */
package com.neusoft.nmaf.im;

import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.MessageHeader;
import com.neusoft.nmaf.util.RandomUtils;

public class Constant {
    public static final Integer DEFAULT_PAGE_SIZE = 20;
    /**
     * Longest text, in chars, a chat message may have; the chat screens show tip_msg_max_length
     * for longer input. The code names no value, so 2000 is a chosen one.
     */
    public static final int MAX_MSG_LENGTH = 2000;
    /**
     * Not final, so other code can change it at runtime. 900 seconds is 15 minutes.
     */
    public static int HEARTBEAT_INTERVAL_SECONDS = 900;
    /**
     * Also not final and changeable at runtime.
     */
    public static int RECONNECT_LIMIT = 10;
    /**
     * Builds a fresh URL on each call: the main URL from ApiUrls, then "android/", 16 random
     * characters and "/websocket". Each call therefore normally yields a different path.
     */
    public static String getWebsocketUrl() {
        return ApiUrls.getMainUrl() + "android/" + RandomUtils.randomString(16) + "/websocket";
    }

    /**
     * Package-private and only delegates to MessageHeader.toString, so the output is whatever that
     * method produces.
     */
    static String beanToString(MessageHeader header) {
        return header.toString();
    }

    /**
     * Each constant carries the int given at declaration. setVersion overwrites it for every user
     * of that constant.
     */
    public enum WebsocketVersion {
        V17(17),
        V10(10),
        V75(75),
        V76(76);

        private int version;

        WebsocketVersion(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }
    }

    public enum App {
        /**
         * The {id}, {type} and {deviceType} placeholders must be replaced before sending.
         */
        DELETE_RENCENT_CONTACT("/app/recent-delete-{id}-{type}-{deviceType}"),
        SECURITY_CHAT_SENDMSG("/app/mobile-security-chat"),
        /**
         * A trailing hyphen leaves the path open for a suffix to be appended.
         */
        SECURITY_CHAT_CONFIRM("/app/security-chat-record-confirm-"),
        SECURITY_CHAT_OPEN("/app/mobile-security-chat-open-"),
        SECURITY_CHAT_CLOSE("/app/mobile-security-chat-close-"),
        SECURITY_CHAT_INVITE("/app/mobile-security-chat-invite-");

        private String AppStr;

        App(String AppStr) {
            this.setAppStr(AppStr);
        }

        public String getAppStr() {
            return AppStr;
        }

        /**
         * Mutates the shared enum constant, changing the path for the whole process.
         */
        public void setAppStr(String appStr) {
            AppStr = appStr;
        }
    }

    /**
     * Mixes /app/, /topic/ and /user/ prefixes. The prefix, not the enum name, shows which kind of
     * destination each entry is.
     */
    public enum Topic {
        GET_CHAT_USER_STATE("/user/exchange/amq.direct/mobile-unread-state"),
        CREATE_GROUP("/app/discussiongroup-create-{ids}-{type}"),
        GET_GROUP_LIST("/app/discussiongroup-obtain"),
        GET_GROUP_USERS("/app/discussiongroup-member-obtain-"),
        GET_GROUP_HISTORY("/app/history-discussiongroup-"),
        QUIT_GROUP("/app/discussiongroup-quit-"),
        REMOVE_GROUP_MB("/app/discussiongroup-{gId}-remove-{uId}"),
        SEND_MSG_FOR_GROUP("/app/discussiongroup-chat"),

        GET_NEW_GROUPS("/topic/discussiongroup-obtain-"),
        RECEIVE_SINGLE_MSG_FOR_GROUP("/topic/discussiongroup-messages-"),
        RECEIVE_GROUP_CHANGE("/topic/discussiongroup-change-"),
        MOBILE_GROUP_UNREAD("/app/mobile-unread-discussiongroup-"),
        /**
         * Both {id} and {cursor} must be filled in.
         */
        MOBILE_GROUP_HISTORY("/app/mobile-chat-records-discussiongroup-{id}-{cursor}"),
        MOBILE_GROUP_CHAT_START("/app/mobile-discussiongroup-chating-start-"),
        MOBILE_GROUP_CHAT_END("/app/mobile-discussiongroup-chating-end-"),
        GET_LAST_CHAT_LIST_FOR_GROUP("/app/panel-recent-discussiongroups"),

        MOBILE_OFFLINE("/user/exchange/amq.direct/mobile-login-new"),
        TOPIC_DEPS_CHANGE("/topic/panelSummary"),
        TOPIC_UNREADS("/user/exchange/amq.direct-unreads"),
        TOPIC_PANELMINIMUM("/topic/panelMinimum"),
        TOPIC_ONLINE_CHANGE("/topic/online-change-"),

        GET_MOBILE_UNREADS("/app/panel-mobile-unread"),
        GET_DEPT_SATTRS("/app/panel-init-start"),
        GET_DEPT_USERS("/app/panel-group-"),
        GET_NEW_MSG_USERS("/app/panel-unread-users"),
        GET_CHAT_HISTORY("/app/history-user-"),
        GET_CHAT_NEW_MSG("/app/mobile-history-user-"),

        GET_LAST_CHAT_LIST("/app/panel-mobile-recent"),
        GET_ONLINE_USERS_LIST("/app/panel-all-users"),
        GET_USERS_ONLINE_STATUS("/app/panel-ask-users-"),
        SEND_DESTINATION("/app/chat"),
        RECEIVE_SINGLE_MSG("/user/exchange/amq.direct/mobile-messages"),
        RECEIVE_FRIEND_MSG("/user/exchange/amq.direct/friend-message"),
        RECEIVE_GROUP_REQUEST_MSG("/user/exchange/amq.direct/apply-message"),
        RECEIVE_REFRESH_MSG("/user/exchange/amq.direct/refresh-messages"),
        /**
         * Needs both {recordId} and {type} replaced.
         */
        CONFIRM_SINGLE_MSG("/app/remove-unpushed-{recordId}-{type}"),
        MOBILE_CHAT_START("/app/mobile-chating-start-"),
        MOBILE_CHAT_END("/app/mobile-chating-end-"),
        MOBILE_CHAT_UNREAD("/app/mobile-unread-user-"),
        TELE_CONFRENCE("/user/exchange/amq.direct/voice-conference"),
        MOBILE_CHAT_HISTORY("/app/mobile-chat-records-user-{id}-{cursor}");

        private String topicStr;

        Topic(String topicStr) {
            this.setTopicStr(topicStr);
        }

        public String getTopicStr() {
            return topicStr;
        }

        public void setTopicStr(String topicStr) {
            this.topicStr = topicStr;
        }
    }

    public enum Queue {
        /**
         * The only entry, a per-user exchange path in the same form as RECEIVE_SINGLE_MSG in
         * Topic.
         */
        SECURITY_CHAT_RECEIVEMSG("/user/exchange/amq.direct/security-mobile-messages");

        private String queueStr;

        Queue(String queueStr) {
            this.setQueueStr(queueStr);
        }

        public String getQueueStr() {
            return queueStr;
        }

        public void setQueueStr(String queueStr) {
            this.queueStr = queueStr;
        }
    }

}

/*
 * Holds one message or server notice as get/set pairs plus a few derived views. getStrTime formats
 * time for display, and isAtMe checks referUserIdList against the current user's id from
 * UserConfigManager. equals, hashCode and compareTo let lists of these be searched by id and
 * sorted by time. The content lives in a nested ReceivedMessageBaseBean created with each
 * instance, which the six-argument constructor fills. time must be set before getStrTime or
 * compareTo is called, because both unbox it.
 */
package com.neusoft.nmaf.im.beans;

import com.neusoft.nmaf.im.UserConfigManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A message or notice from the IM server as the app keeps it: who sent it to whom and when, its
 * content (message), local send state, and the extra values notices carry (group, counts, lists).
 */
public class ReceivedMessageBodyBean implements Serializable, Comparable<ReceivedMessageBodyBean> {

    private String id;

    private String type;

    private String sender;

    /**
     * Starts as "" rather than null, so it can be shown before a name arrives.
     */
    private String senderName = "";

    private String senderAvatar;

    private String recipient;

    private String recipientName;

    /**
     * Boxed, so it stays null after the no-argument constructor. getStrTime and compareTo unbox it
     * and throw NullPointerException while it is null.
     */
    private Long time;

    /**
     * Kept apart from time and starts at 0; nothing in this class derives one from the other.
     */
    private long chatTime;

    /**
     * Created with the bean, so getMessage is non-null unless setMessage(null) is called.
     */
    private ReceivedMessageBaseBean message = new ReceivedMessageBaseBean();

    /**
     * Separate from message.msg: the constructor writes the text into message, not here.
     */
    private String msg;

    private String strMsg;

    private int messageType;

    private int localMsgStatus;

    private boolean securityFlag;

    /**
     * Null until set; isAtMe reads null as nobody mentioned.
     */
    private List<String> referUserIdList;

    /**
     * Has no setter: it starts as an empty list and is filled through getUserIdList, which returns
     * this same list.
     */
    private List<String> userIdList = new ArrayList<String>();

    /**
     * Like userIdList, it has no setter and is filled in place through getDepts.
     */
    private List<ReceivedMessageDeptBean> depts = new ArrayList<ReceivedMessageDeptBean>();

    private List<ReceivedMessageBodyBean> datas;

    private String teleconfrenceId;

    private String conferenceType;

    private String value;

    private String name;

    private int online;

    /**
     * Boxed but starts at 0, so getNewMsgCtr returns 0, not null, until it is set.
     */
    private Integer newMsgCtr = 0;

    private String avatar;

    private String dept;

    private int count;

    private String creatorId;

    private String userId;

    private String discussionGroupId;

    private String discussionGroupName;

    private String code;

    private String contactId;

    private String state;

    private long topTime;

    private int topFlag;

    private int msgCount;

    private boolean longClick;

    private int companyCount;

    private int onlineCount;

    private int unreadCount;

    private int unreadGroupCount;

    public ReceivedMessageBodyBean() {
    }

    /** A message from sender to recipient at time with the given text; file may be null. */
    public ReceivedMessageBodyBean(String id, String sender, String recipient, long time, String msg,
            ReceivedMessageFileBean file) {
        this.id = id;
        this.sender = sender;
        this.recipient = recipient;
        // Autoboxed into the Long field, so a bean built here always has a time, and getStrTime
        // and compareTo can run.
        this.time = time;
        message.setMsg(msg);
        // A null file leaves the message's default empty file bean in place, keeping from at ""
        // instead of storing null.
        if (file != null) {
            message.setFmfb(file);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public long getChatTime() {
        return chatTime;
    }

    public void setChatTime(long chatTime) {
        this.chatTime = chatTime;
    }

    public ReceivedMessageBaseBean getMessage() {
        return message;
    }

    /**
     * Replacing it drops any text or file the constructor wrote into the previous message object.
     */
    public void setMessage(ReceivedMessageBaseBean message) {
        this.message = message;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStrMsg() {
        return strMsg;
    }

    public void setStrMsg(String strMsg) {
        this.strMsg = strMsg;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getLocalMsgStatus() {
        return localMsgStatus;
    }

    public void setLocalMsgStatus(int localMsgStatus) {
        this.localMsgStatus = localMsgStatus;
    }

    public boolean getSecurityFlag() {
        return securityFlag;
    }

    public void setSecurityFlag(boolean securityFlag) {
        this.securityFlag = securityFlag;
    }

    public List<String> getReferUserIdList() {
        return referUserIdList;
    }

    public void setReferUserIdList(List<String> referUserIdList) {
        this.referUserIdList = referUserIdList;
    }

    public List<String> getUserIdList() {
        return userIdList;
    }

    public List<ReceivedMessageDeptBean> getDepts() {
        return depts;
    }

    public List<ReceivedMessageBodyBean> getDatas() {
        return datas;
    }

    public void setDatas(List<ReceivedMessageBodyBean> datas) {
        this.datas = datas;
    }

    public String getTeleconfrenceId() {
        return teleconfrenceId;
    }

    public void setTeleconfrenceId(String teleconfrenceId) {
        this.teleconfrenceId = teleconfrenceId;
    }

    public String getConferenceType() {
        return conferenceType;
    }

    public void setConferenceType(String conferenceType) {
        this.conferenceType = conferenceType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public Integer getNewMsgCtr() {
        return newMsgCtr;
    }

    public void setNewMsgCtr(Integer newMsgCtr) {
        this.newMsgCtr = newMsgCtr;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDiscussionGroupId() {
        return discussionGroupId;
    }

    public void setDiscussionGroupId(String discussionGroupId) {
        this.discussionGroupId = discussionGroupId;
    }

    public String getDiscussionGroupName() {
        return discussionGroupName;
    }

    public void setDiscussionGroupName(String discussionGroupName) {
        this.discussionGroupName = discussionGroupName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public int getTopFlag() {
        return topFlag;
    }

    public void setTopFlag(int topFlag) {
        this.topFlag = topFlag;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public boolean isLongClick() {
        return longClick;
    }

    public void setLongClick(boolean longClick) {
        this.longClick = longClick;
    }

    public void setCompanyCount(int companyCount) {
        this.companyCount = companyCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setUnreadGroupCount(int unreadGroupCount) {
        this.unreadGroupCount = unreadGroupCount;
    }

    /** The time shown above a message: "HH:mm" today, "MM月dd日HH:mm" on other days. */
    public String getStrTime() {
        // new Date(long) unboxes time, so a bean whose time was never set fails here with
        // NullPointerException.
        Date date = new Date(time);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Compares calendar days, not a 24-hour window, both in the device's default time zone. A
        // message from 23:50 last night, read at 00:10, falls outside today and gets month and day
        // as well.
        boolean today = day.format(date).equals(day.format(new Date()));
        return new SimpleDateFormat(today ? "HH:mm" : "MM月dd日HH:mm").format(date);
    }

    /** True when the current user is among the users this message mentions. */
    public boolean isAtMe() {
        // contains matches with equals against whatever getUserId4 returns.
        return referUserIdList != null
                && referUserIdList.contains(UserConfigManager.getInstance().getUserId4());
    }

    /** The same message (by its id): an ack or a recall notice takes its place in a list. */
    @Override
    public boolean equals(Object other) {
        // && binds tighter than ||, so this reads as the same object, or another
        // ReceivedMessageBodyBean whose non-null id equals this one's. Sender, time and content
        // are ignored, and two beans with null ids are equal only to themselves.
        return this == other || other instanceof ReceivedMessageBodyBean && id != null
                && id.equals(((ReceivedMessageBodyBean) other).id);
    }

    @Override
    public int hashCode() {
        // Hashes only id to stay consistent with equals: equal ids give equal hashes, and every
        // null-id bean hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    /** Orders messages by time, oldest first. */
    @Override
    public int compareTo(ReceivedMessageBodyBean another) {
        // Long.compareTo is negative when this time is earlier. Equal times give 0 whatever the
        // ids, so Collections.sort, which is stable, keeps such messages in their existing order.
        // Either time being null throws NullPointerException.
        return time.compareTo(another.time);
    }
}

/*
 * Holds one row of the recent-chats state: the other user or group, the latest message and its
 * display text, the unread count, ordering flags, a draft and the recentAtMeInfos data. Identity
 * is narrow: equals and hashCode look only at targetId and msgType, so a HashSet or HashMap keeps
 * one row per target and message type however the other fields differ. isShowAtMe is derived from
 * recentAtMeInfos alone. The full constructor assigns every field, while the shorter one fills the
 * basics and leaves the rest at their defaults.
 */
package com.neusoft.snap.vo;

import android.text.TextUtils;

import com.neusoft.nmaf.util.StringUtils;

/**
 * 激活的聊天VO
 */
public class RecentChatVO {

    /**
     * Starts as an empty string rather than null, as do avatarUploadTime and avatar; the full
     * constructor can still overwrite any of them with null.
     */
    private String recentAtMeInfos = "";
    // 对方用户ID
    private String targetId;
    // 对方用户姓名
    private String targetName;
    // 所有消息的内容
    private String message;
    // 显示给用户的内容
    private String msgShow;
    // 消息时间
    private long time;
    // 消息类型
    private String msgType;
    // 新消息的数量
    private int newMsgCount;
    private int online;
    // 群ID
    private String discussionGroupId;
    // 用户所属部门
    private String dept;
    // 用户所属职位
    private String pos;
    // 群或公众号的创建者
    private String creatorId;
    private int localSendState;
    // 头像上传时间
    private String avatarUploadTime = "";
    // 头像
    private String avatar = "";

    private long topTime;

    /**
     * Boxed Long, so it may be null; only the full constructor and setId assign it.
     */
    private Long id;
    private int topFlag;
    private String draft;
    private long draftTime;
    private String msgUrlType;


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

    /**
     * Arguments map one-to-one onto fields in this order, with id first and recentAtMeInfos,
     * avatarUploadTime and avatar after localSendState; since most are Strings, swapping two of
     * them still compiles.
     */
    public RecentChatVO(Long id, String targetId, String targetName, String message, String msgShow, long time, String msgType, int newMsgCount, int online, String discussionGroupId, String dept, String pos, String creatorId, int localSendState, String recentAtMeInfos, String avatarUploadTime, String avatar, long topTime,int topFlag,String draft,long draftTime,String msgUrlType) {
        this.id = id;
        this.targetId = targetId;
        this.targetName = targetName;
        this.message = message;
        this.msgShow = msgShow;
        this.time = time;
        this.msgType = msgType;
        this.newMsgCount = newMsgCount;
        this.online = online;
        this.discussionGroupId = discussionGroupId;
        this.dept = dept;
        this.pos = pos;
        this.creatorId = creatorId;
        this.localSendState = localSendState;
        this.recentAtMeInfos = recentAtMeInfos;
        this.avatarUploadTime = avatarUploadTime;
        this.avatar = avatar;
        this.topTime =topTime;
        this.topFlag=topFlag;
        this.draft=draft;
        this.draftTime=draftTime;
        this.msgUrlType=msgUrlType;
    }

    public RecentChatVO() {
    }

    /**
     * Leaves id, msgShow, pos, draft and msgUrlType null, online, topTime, topFlag and draftTime
     * at 0, and keeps the empty-string defaults of recentAtMeInfos and avatarUploadTime; avatar is
     * the only default it replaces.
     */
    public RecentChatVO(String targetId, String targetName, String message,
                        long time, String msgType,
                        int newMsgCount, String discussionGroupId, String dept,
                        String creatorId, int localSendState, String avatar) {
        super();
        this.targetId = targetId;
        this.targetName = targetName;
        this.message = message;
        this.time = time;
        this.msgType = msgType;
        this.newMsgCount = newMsgCount;
        this.discussionGroupId = discussionGroupId;
        this.dept = dept;
        this.creatorId = creatorId;
        this.localSendState = localSendState;
        this.avatar = avatar;
    }

    public String getRecentAtMeInfos() {
        return recentAtMeInfos;
    }

    public void setRecentAtMeInfos(String recentAtMeInfos) {
        this.recentAtMeInfos = recentAtMeInfos;
    }

    /**
     * 是否显示@me
     */
    public boolean isShowAtMe() {
        // Depends only on recentAtMeInfos, which is not parsed here, only tested with
        // StringUtils.isNotBlank.
        return StringUtils.isNotBlank(recentAtMeInfos);
    }

    /**
     * Two rows match when targetId and msgType match, with TextUtils.equals treating two nulls as
     * equal; message, time, counts and the rest are ignored, so a row with newMsgCount 3 equals
     * one for the same target and type with newMsgCount 0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        RecentChatVO recentChatVo = (RecentChatVO) obj;
        return TextUtils.equals(this.targetId, recentChatVo.targetId)
                && TextUtils.equals(this.msgType, recentChatVo.msgType);
    }

    /**
     * Hashes the same two fields equals compares, so equal rows share a hash code as HashSet and
     * HashMap need; a null field counts as 0, so targetId null gives 31 * 0 + msgType.hashCode().
     */
    @Override
    public int hashCode() {
        int result = targetId != null ? targetId.hashCode() : 0;
        result = 31 * result + (msgType != null ? msgType.hashCode() : 0);
        return result;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public int getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public String getDiscussionGroupId() {
        return discussionGroupId;
    }

    public void setDiscussionGroupId(String discussionGroupId) {
        this.discussionGroupId = discussionGroupId;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public int getLocalSendState() {
        return localSendState;
    }

    public void setLocalSendState(int localSendState) {
        this.localSendState = localSendState;
    }

    public String getAvatarUploadTime() {
        return avatarUploadTime;
    }

    public void setAvatarUploadTime(String avatarUploadTime) {
        this.avatarUploadTime = avatarUploadTime;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public long getDraftTime() {
        return draftTime;
    }

    public void setDraftTime(long draftTime) {
        this.draftTime = draftTime;
    }

    public String getMsgShow() {
        return msgShow;
    }

    public void setMsgShow(String msgShow) {
        this.msgShow = msgShow;
    }

    public String getMsgUrlType() {
        return msgUrlType;
    }

    public void setMsgUrlType(String msgUrlType) {
        this.msgUrlType = msgUrlType;
    }
}

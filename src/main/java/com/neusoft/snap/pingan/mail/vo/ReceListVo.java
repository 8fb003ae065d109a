/*
 * Plain Serializable bean for one mail row: strings for id, subject, sender, To and Cc recipients,
 * send time, body and header HTML, plus flags for read, starred and attachments and an attachment
 * count. It holds no logic, since each accessor reads or writes its own field directly, and every
 * field stays null, false or 0 until it is set.
 */
package com.neusoft.snap.pingan.mail.vo;

import java.io.Serializable;

/**
 * 邮件列表项（收件箱、星标、已删除、已发送、草稿箱）；passed to the detail and write screens as
 * the "vo" extra.
 */
public class ReceListVo implements Serializable {
    /**
     * Java serialization compares this number when an instance is read back, so it has to stay the
     * same for instances written before a change to the fields to keep loading.
     */
    private static final long serialVersionUID = 1L;

    private String mailId;
    private String title;
    private String userId;
    private String fromName;
    private String fromMail;
    private String fromUserId;
    /**
     * Both flags default to false, and their accessors are named getIsRead, setIsRead, getIsStar
     * and setIsStar rather than using the usual isRead form.
     */
    private boolean isRead;
    private boolean isStar;
    /** 发送时间；草稿和已发送为更新时间 */
    private String sendTime;
    private String toName;
    /**
     * To and Cc each keep a name, an address and a user id as separate strings, and the class
     * never splits or joins several recipients held in one of them.
     */
    private String toMail;
    private String toUserId;
    private String ccName;
    private String ccMail;
    private String ccUserId;
    /**
     * Nothing ties this flag to attachmentNum, because each is set on its own, so callers must set
     * both to keep them in step.
     */
    private boolean hasAttachment;
    private int attachmentNum;
    private String content;
    private String headerHtml;

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setFromMail(String fromMail) {
        this.fromMail = fromMail;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public void setToMail(String toMail) {
        this.toMail = toMail;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getCcName() {
        return ccName;
    }

    public void setCcName(String ccName) {
        this.ccName = ccName;
    }

    public void setCcMail(String ccMail) {
        this.ccMail = ccMail;
    }

    public String getCcUserId() {
        return ccUserId;
    }

    public void setCcUserId(String ccUserId) {
        this.ccUserId = ccUserId;
    }

    public boolean getHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public int getAttachmentNum() {
        return attachmentNum;
    }

    public void setAttachmentNum(int attachmentNum) {
        this.attachmentNum = attachmentNum;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getHeaderHtml() {
        return headerHtml;
    }

    public void setHeaderHtml(String headerHtml) {
        this.headerHtml = headerHtml;
    }
}

/*
 * Carries one mail attachment's metadata and transfer state between Android components. Eleven
 * fields are held with plain accessors, and source has only a setter. writeToParcel flattens the
 * fields into a Parcel, and CREATOR rebuilds an instance by reading them back through the setters
 * in the same order. toString lists every field for logging.
 */
package com.neusoft.snap.pingan.mail.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description 邮件附件类
 */
public class MailFileVo implements Parcelable {

    /** 附件id */
    private String id;

    /** 邮件id */
    private String mailId;

    /** 附件标题 */
    private String title;

    /** 附件大小 */
    private String attSize;

    /** 附件格式 */
    private String attType;

    /** 附件来源 */
    private String source;

    /** 盘链接 */
    private String panUrl;

    /**
     * 附件类型
     */
    private int type;

    /**
     * 附件链接
     */
    private String url;

    /**
     * 上传或下载动画状态
     */
    private int loading;

    /**
     * 是否为回复中原始附件
     */
    private int replyFile;


    public int getReplyFile() {
        return replyFile;
    }

    public void setReplyFile(int replyFile) {
        this.replyFile = replyFile;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLoading() {
        return loading;
    }

    public void setLoading(int loading) {
        this.loading = loading;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPanUrl() {
        return panUrl;
    }

    public void setPanUrl(String panUrl) {
        this.panUrl = panUrl;
    }

    /**
     * source has no getter; it is read back only through the parcel and toString.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public String getAttType() {
        return attType;
    }

    public void setAttType(String attType) {
        this.attType = attType;
    }

    public String getAttSize() {
        return attSize;
    }

    public void setAttSize(String attSize) {
        this.attSize = attSize;
    }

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "MailFileVo [id=" + id + ", mailId=" + mailId + ", tittle=" + title
                + ", attSize=" + attSize + ", attType=" + attType + ", source=" + source + ", panUrl=" + panUrl + ", type="
                + type + ", url=" + url + ", loading=" + loading + ", isReplyFile=" + replyFile + "]";
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with readVo: strings and ints are read back by position.
        // Adding, removing or reordering a field here without the same change there shifts every
        // later value into the wrong field.
        dest.writeString(id);
        dest.writeString(mailId);
        dest.writeString(title);
        dest.writeString(attSize);
        dest.writeString(attType);
        dest.writeString(source);
        dest.writeString(panUrl);
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeInt(loading);
        dest.writeInt(replyFile);
    }

    /**
     * The Parcelable framework looks up this public static CREATOR field by name to rebuild
     * MailFileVo objects and arrays of them.
     */
    public static final Parcelable.Creator<MailFileVo> CREATOR = new Parcelable.Creator<MailFileVo>() {

        @Override
        public MailFileVo createFromParcel(Parcel in) {
            return readVo(in);
        }

        @Override
        public MailFileVo[] newArray(int size) {
            return newVoArray(size);
        }

        // Reads in exactly the order writeToParcel wrote: seven strings through panUrl, then the
        // int type, then url, loading and replyFile. Null strings written by writeString come back
        // as null.
        private MailFileVo readVo(Parcel in) {
            MailFileVo vo = new MailFileVo();
            vo.setId(in.readString());
            vo.setMailId(in.readString());
            vo.setTitle(in.readString());
            vo.setAttSize(in.readString());
            vo.setAttType(in.readString());
            vo.setSource(in.readString());
            vo.setPanUrl(in.readString());
            vo.setType(in.readInt());
            vo.setUrl(in.readString());
            vo.setLoading(in.readInt());
            vo.setReplyFile(in.readInt());
            return vo;
        }

        // Only allocates the array; its slots stay null until the framework fills them.
        private MailFileVo[] newVoArray(int size) {
            return new MailFileVo[size];
        }
    };
}

/*
 * Carries one pushed article (its title, brief, cover image, link and time) together with the id,
 * name and avatar of the account that pushed it. Being Serializable, an instance can be written
 * whole with Java object serialization.
 */
package com.neusoft.snap.vo;

import java.io.Serializable;

/**
 * An article pushed by an official account.
 */
public class OfficialAccountsMsgVO implements Serializable {
    private String articleId;
    private String title;
    private String brief;
    private String avatar;
    private String url;
    /**
     * Stored as a long, unlike the string times of MeetingVO, and 0 until setTime runs.
     */
    private long time;
    /**
     * Set through setType but with no getter, so nothing in this class reads it back.
     */
    private String type;
    private String pubAccountId;
    private String pubAccountName;
    /**
     * Has a getter but no setter, so an instance filled only through the setters keeps it null.
     */
    private String pubAccountAvatar;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPubAccountId() {
        return pubAccountId;
    }

    public void setPubAccountId(String pubAccountId) {
        this.pubAccountId = pubAccountId;
    }

    public String getPubAccountName() {
        return pubAccountName;
    }

    public void setPubAccountName(String pubAccountName) {
        this.pubAccountName = pubAccountName;
    }

    /**
     * Avatar id of the account that pushed the article, for ApiUrls.getUserMiddleAvatarUrl.
     */
    public String getPubAccountAvatar() {
        return pubAccountAvatar;
    }
}

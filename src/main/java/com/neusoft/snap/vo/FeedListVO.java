/*
 * Holds one feed post for a list row, every field a string, including the image and thumbnail
 * sizes, the counts and the flags. It is Serializable, and since every field is a String, a row
 * can be written with Java serialization as a single object. Most fields have both getter and
 * setter; the avatar URL, scope id, image id and the four sizes can only be set here, while the
 * image URL, attachment and best answer can only be read.
 */
package com.neusoft.snap.vo;

import java.io.Serializable;

/**
 * One feed post as a feed list row shows it; the flags and counts are strings ("true"/"false", "0").
 */
public class FeedListVO implements Serializable {
    private String feedId;
    private String resourceId;
    private String feedType;
    private String commendType;
    private String userId;
    private String userName;
    private String userAvatarUrl;
    private String content;
    private String createTime;
    /**
     * scopeId, scopeName and scopeType describe the post's scope, but only the name and type can
     * be read back.
     */
    private String scopeId;
    private String scopeName;
    private String scopeType;
    private String imageId;
    private String imageUrl;
    private String mthumbnailUrl;
    /**
     * Widths and heights are strings, so any layout math on them needs parsing first, and a null
     * or non-numeric value fails at that point.
     */
    private String imageWidth;
    private String imageHeight;
    private String mthumbnailWidth;
    private String mthumbnailHeight;
    private String attachment;
    private String positionDes;
    private String longitude;
    private String latitude;
    /**
     * commentAmount and supportAmount are counts held as strings, such as "0"; setting one does
     * not touch the other or the flags.
     */
    private String commentAmount;
    private String supportAmount;
    /**
     * supportFlag and favoriteFlag hold strings such as "true" or "false", so they are compared as
     * strings, not as booleans.
     */
    private String supportFlag;
    private String favoriteFlag;
    /**
     * A single string here, unlike the four separate best-answer fields of FeedDetailVO.
     */
    private String bestAnswer;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public String getCommendType() {
        return commendType;
    }

    public void setCommendType(String commendType) {
        this.commendType = commendType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public String getScopeName() {
        return scopeName;
    }

    public void setScopeName(String scopeName) {
        this.scopeName = scopeName;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMthumbnailUrl() {
        return mthumbnailUrl;
    }

    public void setMthumbnailUrl(String mthumbnailUrl) {
        this.mthumbnailUrl = mthumbnailUrl;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setMthumbnailWidth(String mthumbnailWidth) {
        this.mthumbnailWidth = mthumbnailWidth;
    }

    public void setMthumbnailHeight(String mthumbnailHeight) {
        this.mthumbnailHeight = mthumbnailHeight;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getPositionDes() {
        return positionDes;
    }

    public void setPositionDes(String positionDes) {
        this.positionDes = positionDes;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getCommentAmount() {
        return commentAmount;
    }

    public void setCommentAmount(String commentAmount) {
        this.commentAmount = commentAmount;
    }

    public String getSupportAmount() {
        return supportAmount;
    }

    public void setSupportAmount(String supportAmount) {
        this.supportAmount = supportAmount;
    }

    public String getSupportFlag() {
        return supportFlag;
    }

    /**
     * Changes only the flag; if the shown count should follow a support action, supportAmount has
     * to be updated separately with setSupportAmount.
     */
    public void setSupportFlag(String supportFlag) {
        this.supportFlag = supportFlag;
    }

    public String getFavoriteFlag() {
        return favoriteFlag;
    }

    public void setFavoriteFlag(String favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    public String getBestAnswer() {
        return bestAnswer;
    }
}

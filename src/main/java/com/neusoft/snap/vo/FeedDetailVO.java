/*
 * Holds one feed post for the detail page as strings: who posted it, what and when, its image,
 * attachment and position, its counts and flags, and the best answer's id, author, text and time.
 * The class takes no constructor arguments, and apart from the support and favourite flags it
 * offers only getters, so those two are the only values a caller can change through it.
 */
package com.neusoft.snap.vo;

/**
 * One feed post in full, as the feed detail page shows it, with its best answer if it is a question.
 */
public class FeedDetailVO {
    private String feedId;
    private String resourceId;
    private String resourceType;
    private String feedType;
    private String commendType;
    private String userId;
    private String userName;
    private String content;
    private String createTime;
    private String scopeName;
    private String imageUrl;
    private String mthumbnailUrl;
    private String attachmentName;
    private String positionDes;
    private String longitude;
    private String latitude;
    /**
     * Counts are strings, not numbers, so a caller must parse them before doing arithmetic, and a
     * null or non-numeric value fails there rather than here.
     */
    private String commentAmount;
    private String supportAmount;
    private String supportFlag;
    private String favoriteFlag;
    /**
     * The four best fields describe the best answer as flat strings on the post rather than as a
     * nested object.
     */
    private String bestAnswerId;
    private String bestUserName;
    private String bestContent;
    private String bestAnswerTime;

    public String getFeedId() {
        return feedId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getCommendType() {
        return commendType;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getScopeName() {
        return scopeName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMthumbnailUrl() {
        return mthumbnailUrl;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public String getPositionDes() {
        return positionDes;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getCommentAmount() {
        return commentAmount;
    }

    public String getSupportAmount() {
        return supportAmount;
    }

    public String getSupportFlag() {
        return supportFlag;
    }

    /**
     * Lets the page update the support flag after the user acts without reloading the post; the
     * support count is a separate field and this setter does not change it.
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

    public String getBestAnswerId() {
        return bestAnswerId;
    }

    public String getBestUserName() {
        return bestUserName;
    }

    public String getBestContent() {
        return bestContent;
    }

    public String getBestAnswerTime() {
        return bestAnswerTime;
    }
}

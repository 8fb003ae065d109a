/*
 * Holds one feed comment as plain strings: its id, the author's id, name and avatar, the text and
 * the time. The class offers only getters, so no caller can change a comment's values through it.
 */
package com.neusoft.snap.vo;

/**
 * A comment on a feed post.
 */
public class CommentVO {
    private String commentId;
    private String userId;
    private String userName;
    private String userAvatar;
    private String content;
    private String commentTime;

    public String getCommentId() {
        return commentId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getContent() {
        return content;
    }

    public String getCommentTime() {
        return commentTime;
    }
}

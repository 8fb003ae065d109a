package com.neusoft.snap.reponse;

import com.neusoft.snap.reponse.team.inner.TeamDiscussComment;

/**
 * 发表评论返回
 */
public class TeamCommentResponse {
    public String code;
    public TeamDiscussComment comment;
}

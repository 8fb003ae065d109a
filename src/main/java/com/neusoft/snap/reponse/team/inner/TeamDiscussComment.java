package com.neusoft.snap.reponse.team.inner;

/**
 * 团队动态或会议的一条评论
 */
public class TeamDiscussComment {
    public String commenter;
    public String commenterName;
    public String content;
    /** Epoch milliseconds */
    public long time;
}

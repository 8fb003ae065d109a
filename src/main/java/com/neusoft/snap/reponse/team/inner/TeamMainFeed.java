package com.neusoft.snap.reponse.team.inner;

/**
 * 团队主页的一条动态：a discussion or a meeting. bodyParameter holds the content as a JSON string,
 * read as TeamDiscussContentResponse for discussions and as TeamMeetContent for meetings.
 */
public class TeamMainFeed {
    public String id;
    public String teamId;
    public String discussId;
    /** "discussion" or "meeting" */
    public String feedType;
    public String bodyParameter;
    /** Epoch milliseconds as a numeric string */
    public String createTime;
    public String sourceUserId;
    public String sourceUserName;
    public String sourceUserPosition;
    public String sourceUserCompany;
    public String sourceUserDept;
    public boolean likeStatus;
    public int likeCount;
    public int commentCount;
}

package com.neusoft.snap.reponse.team.inner;

import java.util.List;

/**
 * 团队动态详情。bodyParameter is a JSON string read as TeamDiscussContentResponse.
 */
public class TeamDiscussDetail {
    public String id;
    public String bodyParameter;
    /** Epoch milliseconds */
    public long createTime;
    public String sourceUserId;
    public String sourceUserName;
    public String sourceUserPosition;
    public String sourceUserCompany;
    public String sourceUserDept;
    public boolean likeStatus;
    public int likeCount;
    public int commentCount;
    /** One page of comments */
    public List<TeamDiscussComment> comments;
}

package com.neusoft.snap.reponse.team.inner;

import com.neusoft.snap.reponse.TeamMeetContent;

import java.util.List;

/**
 * 团队会议详情
 */
public class TeamMeetDetail {
    public TeamMeetContent bodyParameter;
    public boolean likeStatus;
    public int likeCount;
    public int commentCount;
    /** One page of comments */
    public List<TeamDiscussComment> comments;
}

package com.neusoft.snap.reponse;

import com.neusoft.snap.reponse.team.inner.TeamMainFeed;

import java.util.List;

/**
 * 团队动态分页返回
 */
public class TeamMainFeedsResponse {
    public String code;
    public List<TeamMainFeed> feeds;
}

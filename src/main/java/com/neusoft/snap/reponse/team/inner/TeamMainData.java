package com.neusoft.snap.reponse.team.inner;

import java.util.List;

/**
 * 团队主页：团队信息及第一页动态
 */
public class TeamMainData {
    public String teamName;
    public String creatorId;
    /** Avatar id; empty when the team has none */
    public String avatar;
    public List<TeamMainFeed> feeds;
}

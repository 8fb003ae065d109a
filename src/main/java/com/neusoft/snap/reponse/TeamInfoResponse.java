package com.neusoft.snap.reponse;

import com.neusoft.snap.reponse.team.inner.TeamInfo;

import java.util.List;

/**
 * 团队信息返回
 */
public class TeamInfoResponse {
    public String code;
    public List<TeamInfo> data;
}

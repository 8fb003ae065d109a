package com.neusoft.snap.reponse;

import com.neusoft.snap.reponse.team.inner.TeamMainData;

import java.util.List;

/**
 * 团队主页返回
 */
public class TeamMainResponse {
    public String code;
    public List<TeamMainData> data;
}

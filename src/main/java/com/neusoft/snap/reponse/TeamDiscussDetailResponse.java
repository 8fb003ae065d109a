package com.neusoft.snap.reponse;

import com.neusoft.snap.reponse.team.inner.TeamDiscussDetail;

/**
 * 团队动态详情返回
 */
public class TeamDiscussDetailResponse {
    public String code;
    public TeamDiscussDetail discussion;
}

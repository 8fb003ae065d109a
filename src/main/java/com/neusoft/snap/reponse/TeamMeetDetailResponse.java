package com.neusoft.snap.reponse;

import com.neusoft.snap.reponse.team.inner.TeamMeetDetail;

/**
 * 团队会议详情返回（会议也在 discussion 下返回）
 */
public class TeamMeetDetailResponse {
    public String code;
    public TeamMeetDetail discussion;
}

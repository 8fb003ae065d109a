package com.neusoft.snap.reponse.team.inner;

import java.util.List;

/**
 * 会议阅读状态返回
 */
public class TeamMeetingReadResponse {
    public String code;
    public List<TeamMeetingReadMember> data;
}

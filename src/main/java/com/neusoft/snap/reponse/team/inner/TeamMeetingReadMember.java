package com.neusoft.snap.reponse.team.inner;

/**
 * 会议成员及其阅读状态
 */
public class TeamMeetingReadMember {
    public String memberId;
    public String memberName;
    /** "1" means the member has read the meeting notice */
    public String readedStatus;
}

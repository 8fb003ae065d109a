/*
 * Holds one meeting of a team as read-only data. Every field has a getter and none has a setter,
 * so the class itself never writes them, and a newly built instance has all fields null.
 */
package com.neusoft.snap.vo;

import java.util.List;

/**
 * A team meeting; time and createTime are millisecond timestamps as strings, members and memberNames go in the same order.
 */
public class MeetingVO {
    private String teamId;
    private String discussionId;
    private String meetingName;
    private String theme;
    private String userName;
    private String place;
    private String time;
    private String createTime;
    private String meetingSwitch;
    private List<String> members;
    private List<String> memberNames;

    public String getTeamId() {
        return teamId;
    }

    public String getDiscussionId() {
        return discussionId;
    }

    public String getMeetingName() {
        return meetingName;
    }

    public String getTheme() {
        return theme;
    }

    public String getUserName() {
        return userName;
    }

    public String getPlace() {
        return place;
    }

    public String getTime() {
        return time;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getMeetingSwitch() {
        return meetingSwitch;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that changes it changes this meeting
     * and must keep memberNames in step.
     */
    public List<String> getMembers() {
        return members;
    }

    public List<String> getMemberNames() {
        return memberNames;
    }
}

package com.neusoft.snap.reponse;

import java.util.List;

/**
 * 团队会议内容
 */
public class TeamMeetContent {
    public String meetingId;
    public String meetingName;
    public String theme;
    public String place;
    public String contentDisplay;
    /** Creator */
    public String userId;
    public String userName;
    /** Meeting time, epoch milliseconds */
    public long time;
    public long createTime;
    public long modifyTime;
    /** "0" cancelled, "2" ended, anything else open */
    public String meetingSwitch;
    /** Same values as meetingSwitch; the detail screen reads this one */
    public String meetingSwitchNow;
    /** Member ids */
    public List<String> members;
    /** Ids of the members who have read it */
    public List<String> readedMembers;
}

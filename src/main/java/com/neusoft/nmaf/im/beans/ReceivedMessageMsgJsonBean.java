package com.neusoft.nmaf.im.beans;

import java.io.Serializable;

/**
 * The msgJson part of a message: meeting notices, team events and web link previews.
 * Its fields are read and written directly, by the JSON key names.
 */
public class ReceivedMessageMsgJsonBean implements Serializable {

    public String content;

    public String referUsers;

    public long createTime;

    public String meetingId;

    public String meetingName;

    public String meetingSwitch;

    public String memberNames;

    public String members;

    public long modifyTime;

    public String operation;

    public String place;

    public String teamId;

    public String theme;

    public long time;

    public String userId;

    public String userName;

    public String chatroomMsg;

    public String title;

    public String description;

    public String avatar;
}

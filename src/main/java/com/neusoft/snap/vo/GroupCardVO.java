package com.neusoft.snap.vo;

/**
 * A group card sent in a chat message, from which the receiver can apply to join the group.
 */
public class GroupCardVO {
    public String groupId;
    public String groupName;
    public String groupCoverUrl;
    public int groupType;
    public int groupCount;
}

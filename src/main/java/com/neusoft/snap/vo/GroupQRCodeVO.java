package com.neusoft.snap.vo;

import java.io.Serializable;

/**
 * What the QR code page shows for a group; groupType is "1" for a talk group and "3" for a team.
 */
public class GroupQRCodeVO implements Serializable {
    public String groupId;
    public String groupName;
    public String avatarId;
    public int groupMemberCount;
    public String groupType;
}

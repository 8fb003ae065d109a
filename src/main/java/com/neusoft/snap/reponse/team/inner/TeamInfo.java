package com.neusoft.snap.reponse.team.inner;

import java.util.List;

/**
 * 团队详细信息
 */
public class TeamInfo {
    public String teamId;
    public String teamName;
    public String introduce;
    /** Avatar id; an empty string when the team has none */
    public String avatar;
    public String creatorId;
    public String creatorName;
    public List<String> adminUserIds;
    public List<TeamInfoMember> members;
    public int memberCount;
    /** 0 means message notification is on */
    public int notifyStatus;
    public boolean dissolveStatus;
}

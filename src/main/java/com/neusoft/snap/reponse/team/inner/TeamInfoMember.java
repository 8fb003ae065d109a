package com.neusoft.snap.reponse.team.inner;

/**
 * 团队成员
 */
public class TeamInfoMember {
    public String userId;
    public String name;
}

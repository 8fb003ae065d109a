package com.neusoft.snap.reponse.team.inner;

/**
 * 团队动态的正文和配图
 */
public class TeamDiscussContent {
    public String text;
    /** Image ids joined by commas */
    public String imgList;
}

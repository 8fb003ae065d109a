package com.neusoft.snap.vo;

/**
 * A group row of the local group table (GroupDao keeps lists of them).
 */
public class GroupsInfoVO {
}

package com.neusoft.snap.vo;

/**
 * The server's answer to a group notification query: code "0" on success, data.status 0 when muted.
 */
public class GroupNotifyVO {
    public String code;
    public String msg;
    public Data data;

    /**
     * The group's notification status.
     */
    public static class Data {
        public int status;
    }
}

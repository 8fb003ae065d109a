package com.neusoft.snap.vo;

/**
 * The server's answer about the user's new-message settings: code "0" on success, each switch "1" when on.
 */
public class NewMsgNotifyVO {
    public String code;
    public String msg;
    public Data data;

    /**
     * The new-message switches, each "1" (on) or "0" (off).
     */
    public static class Data {
        public String notificationStatus;
        public String sound;
        public String vibration;
    }
}

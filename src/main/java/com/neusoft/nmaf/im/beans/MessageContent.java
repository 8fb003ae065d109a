package com.neusoft.nmaf.im.beans;

/**
 * What a SEND frame carries: the message id, its text and an optional attached file.
 */
public class MessageContent {

    private String id;

    private String msg;

    private MessageFileInfo file;

    public MessageContent(String id, String msg, MessageFileInfo file) {
        this.id = id;
        this.msg = msg;
        this.file = file;
    }

    /** A message with text only. */
    public MessageContent(String msg) {
        this(null, msg, null);
    }

    public String getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }

    public MessageFileInfo getFile() {
        return file;
    }
}

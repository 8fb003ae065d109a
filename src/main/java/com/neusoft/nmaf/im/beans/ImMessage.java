package com.neusoft.nmaf.im.beans;

/**
 * One STOMP frame received from the IM server: its command, headers and parsed body.
 * The topic of a MESSAGE frame is its destination header.
 */
public class ImMessage {

    private String command;

    private String contentLength;

    private String contentType;

    private String destination;

    private String messageId;

    private String subscription;

    /** No frame header sets this, so it stays "": ImManager skips only frames whose ack is "0". */
    private String ack = "";

    private ReceivedMessageBodyBean body;

    public String getTopic() {
        return destination;
    }

    public String getAck() {
        return ack;
    }

    public ReceivedMessageBodyBean getBody() {
        return body;
    }

    public void setBody(ReceivedMessageBodyBean body) {
        this.body = body;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setContentLength(String contentLength) {
        this.contentLength = contentLength;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }
}

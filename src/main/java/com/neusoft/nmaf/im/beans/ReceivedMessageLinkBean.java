package com.neusoft.nmaf.im.beans;

/**
 * A link found in message text: start offset, length (in end), kind ("link_url" or
 * "link_phone") and the matched text.
 */
public class ReceivedMessageLinkBean {

    public String start;

    public String end;

    public String type;

    public String text;
}

package com.neusoft.nmaf.im;

import com.neusoft.nmaf.im.beans.ImMessage;

/**
 * Subscriber of one IM topic. ImManager delivers every frame whose destination matches
 * getTopic(): a frame whose body is plain text goes to onStringMessage, any other to onMessage.
 */
public interface ImTopicListener {

    String getTopic();

    void onMessage(ImMessage message);

    void onStringMessage(String message);
}

package com.neusoft.nmaf.im;

/**
 * Told by ImManager about the IM connection: the STOMP session is up, the socket failed, or the
 * socket closed.
 */
public interface ConnectionListener {

    void onConnected(String message);

    void onError(Exception e);

    void onClose(int code, String reason, boolean remote);
}

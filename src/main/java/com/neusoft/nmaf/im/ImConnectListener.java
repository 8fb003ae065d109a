package com.neusoft.nmaf.im;

/**
 * Outcome of connecting to the IM server: connected, closed with a code, or failed with an error.
 */
public interface ImConnectListener {

    void onConnected(String connId);

    void onConnectFailed(int code, String errMsg, boolean reconnect);

    void onConnectError(Exception exception);
}

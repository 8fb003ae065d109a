package com.neusoft.saca.cloudpush.sdk.http;

import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;

/**
 * Events of HTTPPersistentConnection: server replies, pushed lines and the end of the long
 * connection.
 */
public interface ConnectionListener {

	void onMessage(String message);

	void onError(BaseException e);

	void onConnectionClosed();

	void onSuccessful(ConnectionType connectionType, String result);

	void onOfflineMsg(String message);
}

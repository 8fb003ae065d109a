package com.neusoft.saca.cloudpush.sdk.code;

/**
 * Which server call a ConnectionListener.onSuccessful reports.
 */
public enum ConnectionType {
	LOGIN, PASSWORD, CONNECTION, RECONNECTION, UNREGISTER
}

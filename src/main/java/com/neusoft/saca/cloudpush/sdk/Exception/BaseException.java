package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * Base of the SDK's checked errors; the message is what listeners receive.
 */
public class BaseException extends Exception {

	public BaseException(String message) {
		super(message);
	}
}

package com.neusoft.saca.cloudpush.sdk.util;

import android.util.Base64;

/**
 * The SDK's Base64, with the flags of android.util.Base64.
 */
public class SacaBase64 {

	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}

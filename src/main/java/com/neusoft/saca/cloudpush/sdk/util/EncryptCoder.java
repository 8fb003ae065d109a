package com.neusoft.saca.cloudpush.sdk.util;

import android.util.Base64;

/**
 * Base64 text of key material.
 */
public class EncryptCoder {

	public static String encryptBASE64(byte[] key) {
		return Base64.encodeToString(key, Base64.NO_WRAP);
	}
}

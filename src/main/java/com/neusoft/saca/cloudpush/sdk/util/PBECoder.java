/*
 * Base64-decodes message data and decrypts it with a key derived from a password and a salt.
 * Derivation and decryption both use PBEWithMD5AndDES with 100 iterations.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based decryption of encrypted push messages (ENC=1): the password and salt come from
 * the server's rest/anc/passwd reply.
 */
public class PBECoder {

	public static final String ALGORITHM = "PBEWithMD5AndDES";

	private static final int ITERATION_COUNT = 100;

	public static byte[] decryptBASE64(String key) {
		return Base64.decode(key, Base64.DEFAULT);
	}

	public static byte[] decrypt(byte[] data, String password, byte[] salt) throws Exception {
		// The key spec holds only the password; the salt and iteration count reach the cipher
		// through PBEParameterSpec, so the sender must use the same salt and count.
		Key key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password.toCharArray()));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, ITERATION_COUNT));
		// A wrong password or salt usually shows up here as a padding exception, thrown to the
		// caller.
		return cipher.doFinal(data);
	}
}

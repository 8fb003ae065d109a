/*
 * Both methods parse the Base64 key string as an X.509 public key and run the data through one RSA
 * PKCS#1 operation; they differ only in cipher mode.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the Base64 public key of the SDK certificate (EncryptUtil.getPublicKey).
 */
public class RSACoderCert {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public static byte[] encryptByPrivateKey(byte[] data, String key) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decryptByPublicKey(byte[] data, String key) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, data, key);
	}

	/**
	 * The data must fit a single RSA block. When encrypting with PKCS#1 padding the limit is the
	 * key size in bytes minus 11, so 117 bytes for a 1024-bit key; larger input throws.
	 */
	private static byte[] doFinal(int mode, byte[] data, String key) throws Exception {
		Key publicKey = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, publicKey);
		return cipher.doFinal(data);
	}
}

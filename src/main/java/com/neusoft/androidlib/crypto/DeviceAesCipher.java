/*
 * Encrypts and decrypts strings with AES, using a key derived once per process from a device
 * identifier. The constructor takes the Build serial, or the Android ID when the serial is empty
 * or cannot be read, appends a fixed salt, hashes it with SHA-256 and keeps the first 16 hex
 * characters as the key. getInstance creates the single instance lazily. encrypt returns Base64
 * text without line breaks, decrypt reverses it, and both return null on any failure instead of
 * throwing.
 */
package com.neusoft.androidlib.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 设备AES加密，用设备标识的hash值对称加密
 */
public class DeviceAesCipher {
	
	private String key;
	
	private static volatile DeviceAesCipher instance = null;
	
	private DeviceAesCipher(Context context){
		String salt = "#$ERDTS$D%F^Gojikbh";
		
		// The 64-character hex digest is cut to 16 ASCII characters, which become 16 key bytes, so
		// AES runs with a 128-bit key.
		key = sha256Hex(getDeviceSerial(context) + salt).substring(0, 16);
	}
	
	/**
	 * Double-checked locking on the volatile field: only the context passed on the first call
	 * decides the key, and later contexts are ignored.
	 */
	public static DeviceAesCipher getInstance(Context context){
		if(instance == null){
			synchronized (DeviceAesCipher.class) {
				if(instance == null){
					instance = new DeviceAesCipher(context);
				}
			}
		}
		return instance;
	}
	
	@SuppressLint("HardwareIds") 
	private String getDeviceSerial(Context context){
		String serial = null;
		try {
			// Reading SERIAL by reflection sends a missing field or any access failure into the
			// catch, which falls back to ANDROID_ID.
			Field field = Build.class.getField("SERIAL");
			serial = (String) field.get(null);
			if(TextUtils.isEmpty(serial))
				serial = Settings.Secure.getString(context.getContentResolver(), 
						Settings.Secure.ANDROID_ID);
		}
		catch(Exception e) { 
			serial = Settings.Secure.getString(context.getContentResolver(), 
					Settings.Secure.ANDROID_ID); 
		}
		return serial;
    }
	
	private String sha256Hex(String str){
		String passwordhash = null;
		// Null or empty input yields null, otherwise 64 lowercase hex characters.
		if(str != null && str.length() > 0){
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(str.getBytes());
				
				byte[] bytesOfPassword = digest.digest();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < bytesOfPassword.length; i++) { 
					// Masking turns the signed byte into 0..255, e.g. byte -1 gives "ff" and byte
					// 10 gives "a", padded to "0a" so each byte is always two characters.
					String hex = Integer.toHexString(0xFF & bytesOfPassword[i]); 
					if (hex.length() == 1) { 
						sb.append('0'); 
					} 
					sb.append(hex); 
				} 
				passwordhash = sb.toString(); 
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return passwordhash;
	}
	
	public String encrypt(String source) {
		String result = null;
		try {
			Cipher cs = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cs.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
			// A null source throws inside the try and the method returns null.
			byte[] encipherByte = cs.doFinal(source.getBytes());
			result = Base64.encodeToString(encipherByte, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public String decrypt(String source) {
		String result = null;
		try {
			// Input must be NO_WRAP Base64 made by encrypt with the same key; bad Base64, a
			// different key or damaged text fails in decode or doFinal and yields null.
			byte[] encipherByte = Base64.decode(source, Base64.NO_WRAP);
			Cipher cs = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cs.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
			byte[] decipherByte = cs.doFinal(encipherByte);
			result = new String(decipherByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

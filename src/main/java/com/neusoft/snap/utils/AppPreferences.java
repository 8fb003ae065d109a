/*
 * A singleton wraps one private SharedPreferences file holding app flags, unread counts, paths, a
 * login value, a department name and a token. Setters write through apply, which returns before
 * the disk write finishes, and getters fall back to "", 0 or false when a key is missing. The
 * token is encrypted with DesCipherUtil on write and decrypted on read with the same key.
 * getTenantId returns a constant and does not read the file.
 */
package com.neusoft.snap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.neusoft.nmaf.crypto.DesCipherUtil;
import com.neusoft.snap.SnapApplication;

public class AppPreferences {

	private SharedPreferences preferences;
	private static AppPreferences instance = null;
	private static final String PREFERENCES_NAME = "snap_shared_preference";
	private static final String OHWYAA_TOKEN = "ohwyaa_token";
	private static final String OHWYAA_TOKEN_LAST_TIME = "ohwyaa_token_last_time";
	private static final String CHAT_CAMERA_PIC_PATH = "chat_camera_pic_path";
	private static final String PRIVOCY_POLICY = "privocy_policy";
	private static final String UN_READ_GROUP_APPLY = "un_read_group_apply";
	private static final String UN_READ_FRIEND_COUNT = "un_read_friend_count";
	private static final String IS_MAIN_LOAD = "is_main_load";
	private static final String WEB_LOGIN_VALUE = "web_login_value";

	/**
	 * Created on first use; this needs SnapApplication's instance to exist already, because the
	 * constructor opens the file through it.
	 */
	public static AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	private AppPreferences() {
		preferences = SnapApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void setChatCameraPicPath(String picPath) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(CHAT_CAMERA_PIC_PATH, picPath);
		editor.apply();
	}

	public String getChatCameraPicPath() {
		return preferences.getString(CHAT_CAMERA_PIC_PATH, "");
	}

	public void setUnReadFriendCount(int unReadCount){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(UN_READ_FRIEND_COUNT, unReadCount);
		editor.apply();
	}

	public int getUnReadFriendCount(){
		return preferences.getInt(UN_READ_FRIEND_COUNT,0);
	}

	public void setUnReadGroupApply(int unReadCount){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(UN_READ_GROUP_APPLY, unReadCount);
		editor.apply();
	}

	public int getUnReadGroupApply(){
		return preferences.getInt(UN_READ_GROUP_APPLY,0);
	}

	public void setMainLoaded(boolean isLoaded) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(IS_MAIN_LOAD, isLoaded);
		editor.apply();
	}

	public boolean isMainLoaded() {
		return preferences.getBoolean(IS_MAIN_LOAD, false);
	}

	public void setWebLoginValue(String webLoginValue) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(WEB_LOGIN_VALUE, webLoginValue);
		editor.apply();
	}

	public String getWebLoginValue() {
		return preferences.getString(WEB_LOGIN_VALUE, "");
	}

	public void setOhwyaaTokenLastTime(long time) {
		// Stores the argument plus one day. Example: 1,000,000 ms is stored as 87,400,000 ms, and
		// that is what getOhwyaaTokenLastTime returns.
		long longTime = time + 1000L * 60 * 60 * 24;
		SharedPreferences.Editor editor = preferences.edit();
		if(editor!=null) {
			editor.putLong(OHWYAA_TOKEN_LAST_TIME, longTime);
			editor.apply();
		}
	}

	/**
	 * A missing or empty stored value returns "" without decrypting; anything else must have been
	 * written by setOhwyaaToken so the key matches.
	 */
	public String getOhwyaaToken() {
		if(preferences==null) {
			return "";
		}

		String token = preferences.getString(OHWYAA_TOKEN, "");
		if(TextUtils.isEmpty(token)) {
			return "";
		}

		return DesCipherUtil.decrypt("CIPHER_KEY_PLACEHOLDER", token);
	}

	public long getOhwyaaTokenLastTime() {
		long lastTime = 0;
		if(preferences!=null) {
			lastTime = preferences.getLong(OHWYAA_TOKEN_LAST_TIME, 0);
		}
		return lastTime;
	}
	
	public void setOhwyaaToken(String token) {
		// The token is encrypted before storing, and getOhwyaaToken relies on the same key to
		// reverse it.
		token = DesCipherUtil.encrypt("CIPHER_KEY_PLACEHOLDER", token);

		SharedPreferences.Editor editor = preferences.edit();
		if(editor!=null){
			editor.putString(OHWYAA_TOKEN, token);
			editor.apply();
		}
	}

	/**
	 * ApiClient reads this value for every tenant request.
	 */
	public String getTenantId() {
		return "TENANT_ID_PLACEHOLDER";
	}

	/**
	 * Uses the literal key "depart_name", which has no named constant.
	 */
	public void setDepartName(String name) {
		SharedPreferences.Editor editor = preferences.edit();
		if(editor!=null){
			editor.putString("depart_name", name);
			editor.apply();
		}
	}

	public String getDepartName() {
		if (preferences == null) {
			return "";
		}
		return preferences.getString("depart_name", "");
	}

	public boolean isPrivacyPolicyAccepted() {
		return preferences.getBoolean(PRIVOCY_POLICY, false);
	}

	public void setPrivacyPolicyAccepted(boolean accepted) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PRIVOCY_POLICY, accepted);
		editor.apply();
	}
}

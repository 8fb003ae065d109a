package com.neusoft.sdk;

import android.content.Context;

/**
 * Keeps the time the app last left the foreground, which decides whether the next resume starts
 * a new session, and reads the account set by setAccount.
 */
public class MainService {

	private static MainService instance;

	/**
	 * Seconds; 0 until the app has been left once.
	 */
	long lastTime = 0;

	public static synchronized MainService getInstance() {
		if (instance == null) {
			instance = new MainService();
		}
		return instance;
	}

	public void setLastTime() {
		lastTime = System.currentTimeMillis() / 1000L;
	}

	public String getAccount(Context context) {
		return DataCore.getInstance().getUsername(context);
	}
}

package com.neusoft.sdk;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The SDK's single way into DBOperate. DBOperate shares its database handles between calls, so
 * every call goes through here one at a time.
 */
public class DataCore {

	private static DataCore instance;

	public static synchronized DataCore getInstance() {
		if (instance == null) {
			instance = new DataCore();
		}
		return instance;
	}

	/**
	 * @param type S for the static (session) message, D for dynamic records
	 */
	public synchronized void saveJsonData(Context context, JSONObject data, String type) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		list.add(data);
		DBOperate.saveJsonData(context, list, type);
	}

	/**
	 * @return the next batch of cached sessions, {"Data": [...]}
	 */
	public synchronized JSONObject getAllCache(Context context) {
		return DBOperate.getAllCache(context, new ArrayList<JSONObject>()).get(0);
	}

	/**
	 * Removes what the last getAllCache returned.
	 */
	public synchronized void deleteOldCache(Context context) {
		DBOperate.deleteOldCache(context, null);
	}

	/**
	 * @return the current session with the given event as its only operation, {"Data": [...]}
	 */
	public synchronized JSONObject getEventDate(Context context, String event) {
		return DBOperate.getEventDate(context, new ArrayList<JSONObject>(), event).get(0);
	}

	public synchronized void saveUsername(Context context, String username) {
		DBOperate.saveUsername(context, username);
	}

	public synchronized String getUsername(Context context) {
		return DBOperate.getUsername(context);
	}
}

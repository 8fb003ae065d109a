package com.neusoft.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers of the SDK: logging, null strings, network state and event parameters.
 */
public class Utils {

	private static final String TAG = "NeuSoftSDK";

	/**
	 * Debug logging; set from the manifest meta NeuSoftSDK_DEBUG_FLAG by SaveConfigThread.
	 * Errors are logged either way.
	 */
	public static boolean LOG_FLAG = false;

	/**
	 * @param level d, i or e (either case)
	 */
	public static void logger(String level, String msg) {
		logger(level, msg, null);
	}

	public static void logger(String level, String msg, Throwable e) {
		if ("e".equalsIgnoreCase(level)) {
			Log.e(TAG, msg, e);
		} else if (LOG_FLAG) {
			if ("i".equalsIgnoreCase(level)) {
				Log.i(TAG, msg, e);
			} else {
				Log.d(TAG, msg, e);
			}
		}
	}

	/**
	 * @return s, or "" for null
	 */
	public static String nvl(String s) {
		return s == null ? "" : s;
	}

	public static boolean isConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Copies params (null counts as empty) and puts names[i] = values[i] into the copy; these fixed
	 * keys replace the caller's keys of the same name.
	 */
	public static Map<String, Object> formatMap(Map<String, Object> params, String[] names, Object[] values) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (params != null) {
			map.putAll(params);
		}
		for (int i = 0; i < names.length; i++) {
			map.put(names[i], values[i]);
		}
		return map;
	}
}

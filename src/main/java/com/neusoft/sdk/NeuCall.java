package com.neusoft.sdk;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Asks the system whether the app is in the foreground.
 */
public class NeuCall {

	/**
	 * @return true when this app's process is not the foreground process
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(context.getPackageName())) {
				return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}

package com.neusoft.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;

import com.neusoft.sdk.codeless.WebSocketServerC;

import java.util.UUID;

/**
 * Device facts the SDK sends: the device id and the screen and version data of the codeless
 * handshake.
 */
public class DeviceInfoUtil {

	private Context context;

	public DeviceInfoUtil(Context context) {
		this.context = context;
	}

	/**
	 * @return a random id made on first use and kept in the SDK's preferences
	 */
	public String getUdidNew() {
		SharedPreferences pref = context.getSharedPreferences("Neusoft_Stat_SDK_SendRem", Context.MODE_PRIVATE);
		String udid = pref.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			pref.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	/**
	 * Fills WebSocketServerC's densityDpi, width, height and app_version (0 when the version name
	 * is not a number).
	 */
	public void getDevide() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		WebSocketServerC.densityDpi = dm.densityDpi;
		WebSocketServerC.width = dm.widthPixels;
		WebSocketServerC.height = dm.heightPixels;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			WebSocketServerC.app_version = Float.parseFloat(pi.versionName);
		} catch (Exception e) {
			Utils.logger("d", "DeviceInfoUtil app version is not a number");
		}
	}
}

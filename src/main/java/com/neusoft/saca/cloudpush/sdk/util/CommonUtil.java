/*
 * Gathers static helpers for the push SDK. App and encryption keys come from the manifest
 * meta-data, and the device token and connection URL live in process-wide static fields set by
 * callers. REST endpoint URLs are built by appending fixed paths to a base URL, which is either
 * the caller's URL or the configured server URL. Config-backed flags read ServiceConfig through
 * XmlConfigUtil and fall back to fixed defaults when no config is found. Network, SD card, top
 * activity and toast helpers wrap Android system services.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.neusoft.saca.cloudpush.sdk.config.ServiceConfig;
import com.neusoft.saca.cloudpush.sdk.config.XmlConfigUtil;

import java.util.List;
import java.util.regex.Pattern;

public class CommonUtil {

	public static final String TAG = CommonUtil.class.getSimpleName();

	private static String mDeviceToken;
	private static String mConnectionURL;
	public final static String KEY_APP_KEY = "CLOUDPUSH_APPKEY";
	public final static String ENCRYPT_KEY = "CLOUDPUSH_ENCRYPT";

	public final static String MANUFACTURER_SEPERATOR = ":";
	
	/**
	 * 检查输入的Tag或Alias字符串是否合法，目前支持中文、英文字母（不区分大小写）、数字、下划线、减号
	 */
	public static boolean isValidTagAndAlias(String s) {
		// The {0,} quantifier lets the empty string pass as valid, and the pattern is compiled
		// anew on each call.
		Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");
		return p.matcher(s).matches();
	}

	/**
	 * Reads the CLOUDPUSH_APPKEY meta-data of the calling package; an unknown package, an absent
	 * meta-data bundle or an absent key all yield null.
	 */
	public static String getAppKey(Context context) {
		String pakageName = context.getPackageName();
		String appKey = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pakageName, PackageManager.GET_META_DATA);
			Bundle ebundle = null;
			if (appInfo != null) {
				ebundle = appInfo.metaData;
			}
			if (ebundle != null) {
				String key = ebundle.getString(KEY_APP_KEY);
				if (key != null) {
					appKey = key;
				}
			}
		} catch (NameNotFoundException e) {

		}

		return appKey;
	}

	/**
	 * Works the same way as getAppKey, but for the CLOUDPUSH_ENCRYPT meta-data entry; it returns
	 * null when the entry cannot be found.
	 */
	public static String getEncryptKey(Context context) {
		String pakageName = context.getPackageName();
		String encryptKey = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pakageName, PackageManager.GET_META_DATA);
			Bundle ebundle = null;
			if (appInfo != null) {
				ebundle = appInfo.metaData;
			}
			if (ebundle != null) {
				String encrypt = ebundle.getString(ENCRYPT_KEY);
				if (encrypt != null) {
					encryptKey = encrypt;
				}
			}
		} catch (NameNotFoundException e) {

		}
		return encryptKey;
	}

	/**
	 * 获取终端用户唯一识别码
	 * 
	 * @param context
	 * @return String
	 */
	public static String getUniqueId(Context context) {
		return CopyOfPhoneStatusInfo.createUniqueDeviceId(context);
	}

	/**
	 * The context is ignored; this returns the value last passed to setDeviceToken, or null before
	 * any call.
	 */
	public static String getDeviceToken(Context context) {
		return mDeviceToken;
	}

	public static void setDeviceToken(String device_token) {
		mDeviceToken = device_token;
	}

	public static String getConnectionURL(Context context) {
		return mConnectionURL;
	}

	public static void setConnectionURL(String connection_url) {
		mConnectionURL = connection_url;
	}

	/**
	 * A non-empty url argument wins; a null or empty one falls back to the configured server URL,
	 * and the result is null when there is no config.
	 */
	public static String getLoginURL(Context context, String url) {

		ServiceConfig config = XmlConfigUtil.getConfig(context);

		String loginURL;
		if (StringUtil.isEmpty(url)) {
			if (config != null) {
				loginURL = config.getServerUrl();
			} else {
				loginURL = null;
			}
		} else {
			loginURL = url;
		}
		return loginURL;
	}

	public static boolean isSocket(final Context rContext) {
		ServiceConfig config = XmlConfigUtil.getConfig(rContext);
		return config != null ? config.isSocket() : false;
	}

	public static String getRegisterURL(Context context, String url) {
		String loginURL = getLoginURL(context, url);
		String registerURL = null;
		if (!StringUtil.isEmpty(loginURL)) {
			// The path is concatenated with no separator, so the base must already end in a slash
			// for a well-formed endpoint.
			registerURL = loginURL + "rest/anc/login";
		}
		return registerURL;
	}

	public static String getPasswordURL(Context context, String url) {
		String loginURL = getLoginURL(context, url);
		String registerURL = null;
		if (!StringUtil.isEmpty(loginURL)) {
			registerURL = loginURL + "rest/anc/passwd";
		}
		return registerURL;
	}

	public static String getUnRegisterURL(Context context, String url) {
		String loginURL = getLoginURL(context, url);
		String registerURL = null;
		// Unlike the login and password URLs, this checks only for null, so an empty base yields
		// the bare path.
		if (loginURL != null) {
			registerURL = loginURL + "rest/anc/deregister";
		}
		return registerURL;
	}

	public static String getAliasURL(Context context, String url) {
		String loginURL = getLoginURL(context, url);
		String registerURL = null;
		if (loginURL != null) {
			registerURL = loginURL + "rest/aliasbind";
		}
		return registerURL;
	}

	public static String getOfflineURL(Context context, String url) {
		String loginURL = getLoginURL(context, url);
		String registerURL = null;
		if (loginURL != null) {
			registerURL = loginURL + "rest/anc/offlinemsg";
		}
		return registerURL;
	}

	public final static boolean debugMode(final Context rContext) {
		ServiceConfig serviceConfig = XmlConfigUtil.getConfig(rContext);
		// With no config this returns true, while the no-argument debugMode() reads a separate
		// static flag that ignores the config.
		return serviceConfig != null ? serviceConfig.isDebug() : true;
	}

	private static boolean debug = false;

	public static boolean debugMode() {
		return debug;
	}

	public static void setDebugMode(boolean debug) {
		CommonUtil.debug = debug;
	}

	public static int getHeartbeatTime(Context context) {
		// Fixed at 180000 ms; the context is not consulted.
		return 3 * 60 * 1000; // 3 minutes
	}

	public static String getVersion(Context context) {

		// Stays "Unknown" only when the package lookup fails; otherwise it returns versionName as
		// stored.
		String versionName = "Unknown";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (NameNotFoundException e) {
		}

		return versionName;

	}

	/**
	 * Toast needs a Looper on the calling thread, so this posts the toast to the main looper to
	 * show it.
	 */
	public static void showToast(final String toast, final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Starts as true and returns it at once when the active network is connected. Otherwise any
	 * available Wi-Fi returns true, and the connection states decide the rest. For example, Wi-Fi
	 * disconnected with mobile connected gives true, both disconnected gives false, and no Wi-Fi
	 * info at all gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isNetworkAvailable = true;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isConnected()) {
			// 没有活动的网络连接
			// 检查Wifi和3G网络的状态
			NetworkInfo wifiNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			State wifiState = null;
			if (wifiNetInfo != null) {
				if (wifiNetInfo.isAvailable()) {
					return isNetworkAvailable;
				}
				wifiState = wifiNetInfo.getState();
			}
			NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			State mobileState = null;
			if (mobileInfo != null) {
				mobileState = mobileInfo.getState();
			}
			if (wifiState != null && mobileState != null && State.CONNECTED != wifiState && State.CONNECTED == mobileState) {
				// 手机网络连接成功
				isNetworkAvailable = true;
			} else if (wifiState != null && mobileState != null && State.CONNECTED != wifiState && State.CONNECTED != mobileState) {
				// 手机没有任何的网络
				isNetworkAvailable = false;
			} else if (wifiState != null && State.CONNECTED == wifiState) {
				// 无线网络连接成功
				isNetworkAvailable = true;
			} else {
				isNetworkAvailable = false;
			}
		}
		return isNetworkAvailable;
	}

	public final static boolean isSdcardDB(final Context rContext) {
		ServiceConfig serviceConfig = XmlConfigUtil.getConfig(rContext);
		return serviceConfig != null ? serviceConfig.isSdcardDb() : false;
	}

	public final static boolean isWifiStatus(final Context rContext) {
		ServiceConfig serviceConfig = XmlConfigUtil.getConfig(rContext);
		return serviceConfig != null ? serviceConfig.isWifiStatus() : true;
	}

	public static boolean isWeblink(String tempUrl) {
		// The match is a case-sensitive prefix check on the two schemes.
		return tempUrl.indexOf("http://") == 0 || tempUrl.indexOf("https://") == 0;
	}

	/**
	 * 查看网络状态，true 是已连接，false未连接
	 * 
	 * @param activity
	 */
	public static boolean isNetWorkConnected(Context activity) {

		// A null context or no active network gives false, and availability rather than connection
		// decides the result.
		if (activity != null) {
			NetworkInfo active = null;
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			active = cm.getActiveNetworkInfo();
			if (active != null) {
				return active.isAvailable();
			}
		}
		return false;

	}

	/**
	 * 查看SDCard是否存在，true是存在
	 */
	public static boolean isExitsSdcard() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public static String getTopActivity(Context context) {
		String recentActivityName = "";
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at only the most recent task. The result is an empty string when the list is null or empty.
		List<RunningTaskInfo> runs = manager.getRunningTasks(1);

		if (runs != null && !runs.isEmpty()) {
			RunningTaskInfo recentTask = runs.get(0);
			recentActivityName = recentTask.topActivity.getClassName();
		}
		return recentActivityName;
	}

	/**
	 * Returns false whatever the context is.
	 */
	public static boolean isSslVerify(final Context rContext) {

		return false;
	}

	public final static String getHost(final Context rContext) {

		ServiceConfig serviceConfig = XmlConfigUtil.getConfig(rContext);
		if (serviceConfig != null) {
			return serviceConfig.getHost();
		} else {
			return null;
		}
	}

	public final static String getSslPubkey(final Context rContext) {
		ServiceConfig serviceConfig = XmlConfigUtil.getConfig(rContext);
		if (serviceConfig != null) {
			return serviceConfig.getSslPubkey();
		} else {
			return null;
		}
	}
	
	public final static String getDefaultManuFacturer(final Context rContext) {
		ServiceConfig serviceConfig = XmlConfigUtil.getConfig(rContext);
		if (serviceConfig != null) {
			// Appends ":" to the configured manufacturer, so "X" becomes "X:"; with no config the
			// result is the empty string.
			return serviceConfig.getDefaultManufacturer() + MANUFACTURER_SEPERATOR;
		} else {
			return "";
		}
	}

}

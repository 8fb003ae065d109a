/*
 * Uploads cached statistics to the collector server in a loop, posting what DataCore.getAllCache
 * returns until that is an empty array, the network is gone or a request fails. Each pass reads
 * the host, HTTPS flag and encryption setting from manifest meta-data and the SendRem preferences,
 * then posts through HttpsClient. Only on an "ok" reply does it call deleteOldCache before the
 * next pass. The class lock and the static isLoading flag keep runs from uploading at the same
 * time.
 */
package com.neusoft.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.neusoft.sdk.util.HttpsClient;
import com.neusoft.sdk.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Description:数据提交线程，将缓存的数据提交至服务器，HTTP接口
 */
@SuppressWarnings("deprecation")
public class UploadDataThread implements Runnable {

	private WeakReference<Context> contextRef;
	/**
	 * Ends the loop when set false on failure; it is reset to true on every exit so later runs
	 * loop again.
	 */
	boolean isNetOk = true;
	boolean isback;
	static boolean isLoading = false;

	public UploadDataThread(Context context, boolean isback) {
		this.contextRef = new WeakReference<>(context);
		this.isback = isback;
	}

	@Override
	public void run() {
		// The lock covers the whole loop, network calls included, so runs on other threads wait
		// until this one finishes.
		synchronized (UploadDataThread.class) {
			if (isLoading == false) {
				isLoading = true;
			} else
				return;
			while (true && isNetOk) {
				if (this.contextRef != null) {
					Context context = this.contextRef.get();
					try {
						if (!Utils.isConnect(context)) {
							break;
						}
						SharedPreferences pref = context.getSharedPreferences(
								"Neusoft_Stat_SDK_SendRem", 0);
						// 仅WIFI上传时，非WIFI网络下不上传
						boolean onlyWifi = pref.getBoolean("onlyWIFI", false);
						// With onlyWIFI set and no active Wi-Fi, the run ends and the cache stays
						// for a later run.
						if (onlyWifi && !Utils.isWifiActive(context)) {
							Utils.logger("e", "ONLY_WIFI\u03aatrue WIFI activity ");
							isLoading = false;
							isNetOk = true;
							return;
						}
						String sendStr = "";
						sendStr = DataCore.getInstance().getAllCache(context)
								.getJSONArray("Data").toString();
						// An empty array is the normal end of the loop after the last upload.
						if (!"[]".equalsIgnoreCase(sendStr)) {
							String urlStr = "";
							String servicesUrl = "";
							Bundle metaData = context.getApplicationContext()
									.getPackageManager()
									.getApplicationInfo(
											context.getApplicationContext()
													.getPackageName(),
											PackageManager.GET_META_DATA).metaData;
							servicesUrl = metaData == null ? null : metaData.getString("NeuSoftSDK_SERVICE_URL");
							if (servicesUrl == null || "".equals(servicesUrl)) {
								servicesUrl = "ci.collector.example";
							}
							urlStr = "http://" + servicesUrl
									+ "/ci-receiver/mbcollect";
							ApplicationInfo appInfo = context.getPackageManager()
									.getApplicationInfo(context.getPackageName(),
											PackageManager.GET_META_DATA);
							boolean isHttps = false;
							if (appInfo != null && appInfo.metaData != null
									&& appInfo.metaData
											.containsKey("NeuSoftSDK_HTTPS_FLAG")) {
								isHttps = appInfo.metaData
										.getBoolean("NeuSoftSDK_HTTPS_FLAG");
							}
							if (isHttps) {
								urlStr = "https://" + servicesUrl
										+ "/ci-receiver/ubm/mbcollect.action";
							}
							if (pref.getBoolean("encryptFlag", false)) {
								urlStr = (isHttps ? "https://" : "http://") + servicesUrl
										+ "/ci-receiver/ubm/mbandroid2collect.action";
								byte[] tmpData = Base64.encode(sendStr
										.getBytes("UTF-8"), Base64.DEFAULT);
								sendStr = new String(tmpData);
							}
							Utils.logger("d", "UploadDataThread:HTTP url: "
									+ urlStr);
							HttpsClient httpsClient = new HttpsClient(urlStr);
							Utils.logger("d", "UploadDataThread:HTTP data: "
									+ sendStr);
							String isUploadOk = httpsClient.requestHttp(context,
									sendStr, "POST");
							// The cache is deleted only after "ok", so data that failed to send
							// stays cached and is sent again by a later run.
							if ("ok".equals(isUploadOk)) {
								if (isback) {
								}
								DataCore.getInstance().deleteOldCache(context);
							} else {
								Utils.logger("e", "Upload data fail.");
								isNetOk = false;
								break;
							}
						} else {
							isLoading = false;
							isNetOk = true;
							return;
						}
					} catch (Exception e) {
						Utils.logger("e", "UploadDataThread error", e);
						isNetOk = false;
						isLoading = false;
						break;
					}
				} else {
					Utils.logger("e", "UploadDataThread context is null");
					isNetOk = false;
					break;
				}
			}
			isLoading = false;
			isNetOk = true;
			return;
		}
	}
}

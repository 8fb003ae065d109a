/*
 * Fetches the codeless-tracking configuration from the collector's autotrack endpoint with a GET
 * and stores it in local files. The request carries the app key, a debug or base mode and the ut
 * value saved by the previous fetch. When the reply's release is not "no", the new ut and the
 * whole reply are written and CreateDeviceViewNeu.initLisenerT is called. The static isLoading
 * flag stops a second run from starting while one is in progress.
 */
package com.neusoft.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.neusoft.sdk.codeless.CreateDeviceViewNeu;
import com.neusoft.sdk.util.Const;
import com.neusoft.sdk.util.FileInputOutput;
import com.neusoft.sdk.util.HttpsClient;
import com.neusoft.sdk.util.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 无埋点配置请求线程
 * 
 * <pre>
 * 从服务器获取无埋点配置并保存到本地文件
 * </pre>
 */
public class UploadDataThreadCodeless implements Runnable {

	private WeakReference<Context> contextRef;
	/**
	 * Volatile because it is cleared outside the lock, after the request has run.
	 */
	static volatile boolean isLoading = false;

	public UploadDataThreadCodeless(Context context) {
		contextRef = new WeakReference<>(context);
	}

	@Override
	public void run() {
		synchronized (UploadDataThreadCodeless.class) {
			if (isLoading == false) {
				isLoading = true;
			} else
				return;
		}
		if (contextRef != null) {
			Context context = contextRef.get();
			try {

				if (!Utils.isConnect(context)) {
					isLoading = false;
					return;
				}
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
				String appKey = metaData == null ? null : metaData.getString("NeuSoftSDK_APP_ID");
				// Keys of eight characters or fewer get "android" appended, e.g. "abc12345"
				// becomes "abc12345android"; longer keys are sent as they are.
				if(appKey!=null && appKey.length()<=8){
					appKey = appKey + "android";
				}

				JSONObject jsonObject = FileInputOutput
						.onReadFile(Const.pathMatchRequest);
				// Sent as "0" until a ut has been saved.
				String utSource = "0";
				if (jsonObject != null) {
					utSource = jsonObject.getString("ut");
				}

				ApplicationInfo appInfo = context.getApplicationContext()
						.getPackageManager()
						.getApplicationInfo(
								context.getApplicationContext()
										.getPackageName(),
								PackageManager.GET_META_DATA);
				boolean isDebug = appInfo.metaData != null && appInfo.metaData
						.getBoolean("NeuSoftSDK_DEBUG_FLAG");

				String urlStr;
				if (isDebug) {
					urlStr = "http://" + servicesUrl
							+ "/ci-receiver/autotrack?appKey=" + appKey
							+ "&devmode=debug&ut=" + utSource;
				} else {
					urlStr = "http://" + servicesUrl
							+ "/ci-receiver/autotrack?appKey=" + appKey
							+ "&devmode=base&ut=" + utSource;
					
				}
				
				// 请求的URL
				Utils.logger("d", "UploadDataThread:HTTP url: " + urlStr);
				HttpsClient httpsClient = new HttpsClient(urlStr);
				JSONObject requestJSON = httpsClient.requestHttpCodeLess(
						context, "", "GET");

				// A null reply, or a release of "no", leaves both stored files as they were.
				if (requestJSON != null) {
					String release = requestJSON.get("release").toString();
					if (release.equals("no")) {
						isLoading = false;
						return;
					} else {
						// Saved under the ut key so the next run reads it from pathMatchRequest
						// into its URL.
						String ut = requestJSON.get("ut").toString();
						JSONObject sUT = new JSONObject();
						sUT.put("ut", ut);
						FileInputOutput.onWriteFile(Const.pathMatchRequest,
								sUT);

						jsonObject = FileInputOutput
								.onReadFile(Const.pathMatchConfInfo);
						if (jsonObject != null) {
							
						}
						// Written before initLisenerT so that call runs with the new configuration
						// already on disk.
						FileInputOutput.onWriteFile(Const.pathMatchConfInfo,
								requestJSON);

						CreateDeviceViewNeu.initLisenerT();
					}
				}
			} catch (Exception e) {
				Utils.logger("e", "UploadDataThreadCodeless error", e);
			}
		} else {
			Utils.logger("e", "UploadDataThreadCodeless context is null");
		}
		// Reached on every path except the early returns, which clear the flag themselves.
		isLoading = false;

		return;
	}

}

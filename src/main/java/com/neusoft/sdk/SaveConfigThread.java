/*
 * Runnable that reads the app's manifest meta-data and copies the SDK settings into the private
 * SharedPreferences file "Neusoft_Stat_SDK_SendRem". Missing keys fall back to defaults, a short
 * app id is extended and the session timeout clamped before all eight values are written in one
 * commit. It keeps only a weak reference to the Context, so the host is not kept alive while the
 * task waits to run, and it switches Utils.LOG_FLAG to the debug flag it read.
 */
package com.neusoft.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.neusoft.sdk.util.Utils;

import java.lang.ref.WeakReference;

/**
 * 保存配置
 *
 */
public class SaveConfigThread implements Runnable {

	private WeakReference<Context> contextRef;
	
	public SaveConfigThread(Context context){
		this.contextRef = new WeakReference<Context>(context);
	}
	
	@Override
	public void run() {
		// contextRef is never null after construction, but contextRef.get() may return null. That null, or a
		// missing metaData bundle, throws inside the try; the catch logs it and nothing is saved.
		if (contextRef != null) {
			try {
				Context context = contextRef.get();
				// GET_META_DATA is needed for appInfo.metaData to be filled; without that flag the
				// bundle is null.
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (null != appInfo) {
					String channel = "";
					String appID = "";
					String sendStrategy = "";
					int sessionTimeout = 30;
					boolean onlyWIFI = false;
					boolean exceptionLog = false;
					boolean debugFlag = false;
					boolean encryptFlag = false;
					
					// channel 参数
					if (appInfo.metaData.containsKey("NeuSoftSDK_CHANNEL")) {
						channel = appInfo.metaData.getString("NeuSoftSDK_CHANNEL");
					} else {
						Utils.logger("E", "channel is null");
					}

					// app id 参数
					if (appInfo.metaData.containsKey("NeuSoftSDK_APP_ID")) {
						appID = appInfo.metaData.getString("NeuSoftSDK_APP_ID");
						// Ids of 8 characters or fewer get "android" appended: "abc123" (6)
						// becomes "abc123android", while a 9-character id is kept as is.
						if (null != appID && appID.length() <= 8) {
							appID += "android";
						}
					} else {
						Utils.logger("E", "app id is null");
					}

					// SEND_STRATEGY 发送数据时机
					if (appInfo.metaData.containsKey("NeuSoftSDK_SEND_STRATEGY")) {
						sendStrategy = appInfo.metaData.getString("NeuSoftSDK_SEND_STRATEGY");
					} else {
						// This default is used only when the key is absent; a present key is taken
						// as given.
						sendStrategy = "SESSIONID_CHANG";
					}

					// 捕获错误和异常开关
					if (appInfo.metaData.containsKey("NeuSoftSDK_EXCEPTION_LOG")) {
						exceptionLog = appInfo.metaData.getBoolean("NeuSoftSDK_EXCEPTION_LOG");
					}

					// ONLY_WIFI 只在WIFI网络发送数据
					if (appInfo.metaData.containsKey("NeuSoftSDK_ONLY_WIFI")) {
						onlyWIFI = appInfo.metaData.getBoolean("NeuSoftSDK_ONLY_WIFI");
					} 
					
					// session超时设置
					if (appInfo.metaData.containsKey("NeuSoftSDK_SESSION_TIMEOUT")) {
						sessionTimeout = appInfo.metaData.getInt("NeuSoftSDK_SESSION_TIMEOUT");
					} 
					
					if(appInfo.metaData.containsKey("NeuSoftSDK_DEBUG_FLAG")){
					    debugFlag = appInfo.metaData.getBoolean("NeuSoftSDK_DEBUG_FLAG");
					}
					if(appInfo.metaData.containsKey("NeuSoftSDK_ENCIPHERMENT_FLAG")){
						encryptFlag = appInfo.metaData.getBoolean("NeuSoftSDK_ENCIPHERMENT_FLAG");
					}
					//  timeout  最大600
					int timeout = sessionTimeout;
					// Clamp to 1..600: 900 becomes 600, 0 or -5 become 1, and the default 30 is
					// kept.
					if (timeout > 600) {
						Utils.logger("E", "SESSION 600");
						timeout = 600;
					} else if (timeout < 1) {
						Utils.logger("E", "SESSION 1");
						timeout = 1;
					} 
					
					SharedPreferences sp = context.getSharedPreferences("Neusoft_Stat_SDK_SendRem", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("channel", channel);
					editor.putString("appId", appID);
					editor.putString("sendStrategy", sendStrategy);
					editor.putInt("sessionTimeout", timeout);
					editor.putBoolean("onlyWIFI", onlyWIFI);
					editor.putBoolean("exceptionLog", exceptionLog);
					editor.putBoolean("debugFlag",debugFlag);
					editor.putBoolean("encryptFlag",encryptFlag);
					// Set in memory right away, before the preference commit a few lines later.
					Utils.LOG_FLAG=debugFlag;
					
			        
			        Utils.logger(
							"d",
							"metaData: channel -> " + channel + ", appID -> " + appID + ", sendStrategy -> "
									+ sendStrategy + ", sessionTimeout -> " + timeout + ", onlyWIFI -> "
									+ onlyWIFI + ", exceptionLog -> " + exceptionLog);


					// commit() writes synchronously on the calling thread; nothing is written if
					// an exception is thrown before this point.
					editor.commit();
				}
			} catch (Exception e) {
				Utils.logger("e", "SaveConfigThread error", e);
			}
		} else {
			Utils.logger("e", "SaveConfigThread context is null");
		}

	}

}

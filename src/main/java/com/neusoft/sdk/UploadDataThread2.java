/*
 * Posts the cached events that DataCore.getEventDate selects for param to the real-time endpoint
 * in one request, with no retry and no cache cleanup. It returns without sending when offline,
 * when NeuSoftSDK_SERVICE_URL is missing or empty (there is no default host), or when the events
 * array is empty.
 */
package com.neusoft.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.neusoft.sdk.util.HttpsClient;
import com.neusoft.sdk.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Description:数据提交线程，将缓存的事件数据提交至服务器，HTTP接口
 */
@SuppressWarnings("deprecation")
public class UploadDataThread2 implements Runnable {

	private WeakReference<Context> contextRef;
	private String param;

	public UploadDataThread2(Context context, String param) {
		this.contextRef = new WeakReference<>(context);
		this.param = param;
	}

	@Override
	public void run() {
		if (this.contextRef != null) {
			Context context = this.contextRef.get();
			try {
				if (!Utils.isConnect(context)) {
					return;
				}

				/* 判断是否需要上报 */
				String servicesUrl = "";
				// Without an application meta-data bundle this chain throws, and the catch below
				// only logs it.
				servicesUrl = context.getApplicationContext()
						.getPackageManager()
						.getApplicationInfo(
								context.getApplicationContext()
										.getPackageName(),
								PackageManager.GET_META_DATA).metaData
						.getString("NeuSoftSDK_SERVICE_URL");
				if (servicesUrl == null || "".equals(servicesUrl)) {
					return;
				}
				context.getSharedPreferences("Neusoft_Stat_SDK_SendRem", Context.MODE_PRIVATE);

				String sendStr = "";
				sendStr = DataCore.getInstance().getEventDate(context, param)
						.getJSONArray("Data").toString();
				if (!"[]".equalsIgnoreCase(sendStr)) {
					String urlStr = "";

					urlStr = "http://" + servicesUrl
							+ "/ubm/ubm/mbrt_collect.action";

					// The reply is not checked, so whatever the server answers, this class does
					// not send the events again.
					HttpsClient httpsClient = new HttpsClient(urlStr);
					Utils.logger("d", "UploadDataThread2:HTTP data: " + sendStr);
					// 一次立即上送不做网络问题处理
					httpsClient.requestHttp(context, sendStr, "POST");
				}
			} catch (Exception e) {
				Utils.logger("e", "UploadDataThread error", e);
			}
		} else {
			Utils.logger("e", "UploadDataThread context is null");
		}
		return;
	}
}

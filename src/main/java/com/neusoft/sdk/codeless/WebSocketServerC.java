/*
 * Opens a web socket to the configured service and reacts to its commands. _run builds the URL
 * from manifest meta-data, replaces the static webSocketClient and connects. On open the client
 * sends a registration JSON with the app key and device details. Incoming messages either close
 * the socket or post a snapshot request (arg1 1) to m_handler, which must be set before such a
 * message arrives; ViewInfoNeu assigns it before calling _run.
 */
package com.neusoft.sdk.codeless;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.neusoft.sdk.NeuSdkApplication;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import com.neusoft.sdk.util.DeviceInfoUtil;
import com.neusoft.sdk.util.Utils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketServerC {

	/**
	 * Receives snapshot requests; set by the constructor or assigned directly by callers.
	 */
	public static Handler m_handler = null;

	public WebSocketServerC(Handler m_handler) {
		super();
		WebSocketServerC.m_handler = m_handler;
	}

	/**
	 * Sent as strings in the open message with whatever values they hold then, 0 if nothing has
	 * assigned them.
	 */
	public static int densityDpi = 0;
	public static float app_version = 0;
	public static int height = 0;
	public static int width = 0;
	public static float os_version = 0;
	/**
	 * Connection timeout handed to the client, in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 30000;

	/**
	 * Set to 1 once a snapshot request has been posted; nothing here resets it.
	 */
	public static int iStart = 0;

	public static void _run() {
		Map<String, String> headers = new HashMap<String, String>();
		Context m_context = NeuSdkApplication.neuSdkContext();
		String CODELESS_SERVICE_URL = null;
		try{
			ApplicationInfo ai = m_context.getApplicationContext().getPackageManager()
					.getApplicationInfo(m_context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bd = ai.metaData;
			// A failed lookup is printed and treated like a missing value, so the fallback host
			// below is used.
			CODELESS_SERVICE_URL = bd == null ? null : bd.getString("NeuSoftSDK_SERVICE_URL");
		}catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}

		// fall back to the default service host when none is configured
		if (CODELESS_SERVICE_URL == null || "".equals(CODELESS_SERVICE_URL))
			CODELESS_SERVICE_URL = "ci.analytics.example";
		
		String setUrl = "ws://" + CODELESS_SERVICE_URL
				+ "/ci-manager/websocket/codeless";
		URI uri = URI.create(setUrl);
		// Each call replaces the static client; nothing here closes an earlier instance.
		webSocketClient = new WebSocketClient(uri, new Draft_17(), headers,
				CONNECT_TIMEOUT) {

			@Override
			public void onOpen(ServerHandshake handshakedata) {
				System.out.println("client onOpen");
				JSONObject stObj = new JSONObject();
				try {
					Context m_context = NeuSdkApplication.neuSdkContext();
					String CODELESS_APP_ID = "";

					ApplicationInfo ai = m_context.getApplicationContext().getPackageManager()
							.getApplicationInfo(m_context.getApplicationContext().getPackageName(), 128);
					Bundle bd = ai.metaData;
					CODELESS_APP_ID = bd == null ? null : bd.getString("NeuSoftSDK_APP_ID");
					if(CODELESS_APP_ID != null && CODELESS_APP_ID.length() <= 8){
						CODELESS_APP_ID +="android";
					}
					DeviceInfoUtil dev = new DeviceInfoUtil(m_context);
					dev.getDevide();
					String type = "1";
					stObj.put("type", type);
					stObj.put("appkey", CODELESS_APP_ID);

					JSONObject deviceInfoJson = new JSONObject();
					deviceInfoJson.put("sdk", "android");
					deviceInfoJson.put("sdk_version", "1.1");
					deviceInfoJson.put("os", "Android");
					// Null build fields are sent as UNKNOWN.
					deviceInfoJson.put("os_version", Build.VERSION.RELEASE == null ? "UNKNOWN" : Build.VERSION.RELEASE);
					deviceInfoJson.put("manufacturer", Build.MANUFACTURER == null ? "UNKNOWN" : Build.MANUFACTURER);
					deviceInfoJson.put("brand", Build.BRAND == null ? "UNKNOWN" : Build.BRAND);
					deviceInfoJson.put("dpi", "" + densityDpi);
					deviceInfoJson.put("model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);
					deviceInfoJson.put("width", "" + width);
					deviceInfoJson.put("height", "" + height);
					deviceInfoJson.put("app_version", "" + app_version);
					stObj.put("deviceinfo", deviceInfoJson);

					String sData = stObj.toString();
					// Sent only if every put and the meta-data lookup succeeded; otherwise the
					// error is printed and no registration goes out.
					webSocketClient.send(sData);
					Utils.logger("i", "web socket open");
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onMessage(String message) {
				JSONObject jsonObject;
				try {
					// A message without a type or code string throws JSONException, which is
					// printed and otherwise ignored.
					jsonObject = new JSONObject(message);
					String type = jsonObject.getString("type");
					String code = jsonObject.getString("code");
					// && binds tighter than ||, so three type/code pairs close the socket.
					if (type.equals("2") && code.equals("6")
							|| type.equals("1") && code.equals("3")	|| type.equals("1") && code.equals("4")) {
						
						webSocketClient.close();
						
					} else if (type.equals("2") && code.equals("5")) {
						Message m = new Message();
						m.arg1 = 1;
						m_handler.sendMessage(m);

						iStart = 1;
						Utils.logger("i", "web socket send msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				if (null != reason) {
					Utils.logger("i", "web socketonClose " + reason);
				}
			}

			@Override
			public void onError(Exception ex) {
				Utils.logger("i", "websocket onError");
			}
		};
		webSocketClient.connect();
	}

	public static WebSocketClient webSocketClient = null;
}

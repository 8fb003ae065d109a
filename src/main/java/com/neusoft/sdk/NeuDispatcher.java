package com.neusoft.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.neusoft.sdk.codeless.CreateDeviceViewNeu;
import com.neusoft.sdk.util.DeviceInfoUtil;
import com.neusoft.sdk.util.HttpsClient;
import com.neusoft.sdk.util.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The engine behind NeuService (which calls it one call at a time). It keeps the session: the
 * first page start of the process, or the first after the app was in the background longer than
 * the session timeout, opens a new one, whose id is indexID and whose static message goes to
 * userInfo. Page times and events are stored as the session's dynamic records, and cached
 * sessions are uploaded when a session opens, when the app goes to the background (NotifyApp)
 * and on setAccount with autoSend.
 */
public class NeuDispatcher {

	private static NeuDispatcher instance;

	/**
	 * Set by NeuService.onExit: the next page start checks the session timeout.
	 */
	public static boolean firstLoadFlag = true;

	/**
	 * Set by NeuService.onExit: the next page start wakes NotifyApp's waiter again.
	 */
	public static boolean isFromBk = false;

	/**
	 * Id of the current session; 1 until one is opened.
	 */
	public int indexID = 1;

	private boolean waiterStarted = false;

	/**
	 * Start times (seconds) of open pages by name, and of open onEventStart pages by id.
	 */
	private Map<String, Long> pageTimes = new HashMap<String, Long>();
	private Map<String, Long> eventTimes = new HashMap<String, Long>();

	public static synchronized NeuDispatcher getInstance() {
		if (instance == null) {
			instance = new NeuDispatcher();
		}
		return instance;
	}

	/**
	 * Session ids are the second the session opened, kept increasing.
	 */
	public void setIndexID() {
		int id = (int) (System.currentTimeMillis() / 1000L);
		indexID = id > indexID ? id : indexID + 1;
	}

	/**
	 * @param page an Activity (or other Context) or a support Fragment
	 * @param name the page name; "" means the page's class name
	 */
	public void onResume(Object page, String name, long time) {
		Context context = contextOf(page);
		if (context == null) {
			Utils.logger("e", "onResume: no context for " + page);
			return;
		}
		onPageStart(context, pageName(page, name), time);
		if (page instanceof Activity) {
			Activity activity = (Activity) page;
			CreateDeviceViewNeu deviceView = CreateDeviceViewNeu.getCreateDeviceView();
			deviceView.onInit(activity);
			deviceView.onResumey(activity);
			// Shaking the phone opens the codeless socket only within 60 s of this.
			CreateDeviceViewNeu.lastUpdateTime = time;
		}
	}

	public void onPause(Object page, String name, long time) {
		Context context = contextOf(page);
		if (context == null) {
			Utils.logger("e", "onPause: no context for " + page);
			return;
		}
		if (page instanceof Activity) {
			CreateDeviceViewNeu.getCreateDeviceView().onPausey((Activity) page);
		}
		onPageEnd(context, pageName(page, name), time);
	}

	public void onPageStart(Context context, String pageName, long time) {
		init(context);
		checkSession(context, time);
		pageTimes.put(pageName, time);
	}

	public void onPageEnd(Context context, String pageName, long time) {
		init(context);
		Long start = pageTimes.remove(pageName);
		if (start == null) {
			Utils.logger("e", "onPageEnd without onPageStart: " + pageName);
			return;
		}
		savePage(context, null, pageName, start, time);
	}

	public void onEventStart(Context context, String pageId, String pageName, long time) {
		init(context);
		checkSession(context, time);
		eventTimes.put(pageId, time);
	}

	public void onEventEnd(Context context, String pageId, String pageName, long time) {
		init(context);
		Long start = eventTimes.remove(pageId);
		if (start == null) {
			Utils.logger("e", "onEventEnd without onEventStart: " + pageId);
			return;
		}
		savePage(context, pageId, pageName, start, time);
	}

	/**
	 * A page seen at one moment, without a duration.
	 */
	public void onEvent(Context context, String pageId, String pageName, long time) {
		init(context);
		checkSession(context, time);
		savePage(context, pageId, pageName, time, time);
	}

	/**
	 * @param params the parameters as a JSON object's text
	 */
	public void eventCustom(Context context, String eventId, String params, String value, long time) {
		try {
			JSONObject record = new JSONObject();
			record.put("type", "event");
			record.put("event_id", eventId);
			record.put("params", new JSONObject(params));
			record.put("value", value);
			record.put("time", time);
			DataCore.getInstance().saveJsonData(context, record, "D");
		} catch (Exception e) {
			Utils.logger("e", "eventCustom error", e);
		}
	}

	/**
	 * Stores the account in accountList and in the current session's message.
	 */
	public void setAccount(Context context, String userId, boolean autoSend) {
		init(context);
		DataCore.getInstance().saveUsername(context, userId);
		if (autoSend) {
			onUpload(context, false);
		}
	}

	/**
	 * Sends the cached sessions in the background (UploadDataThread).
	 */
	public void onUpload(Context context, boolean isback) {
		new Thread(new UploadDataThread(context, isback)).start();
	}

	/**
	 * GET http://host/ci-receiver/rec?appKey&uid&modelId[&itemId] (host from the manifest meta
	 * NeuSoftSDK_SERVICE_URL); the JSON answer, or null, goes to the callback on a background
	 * thread. uid is NeuService.getRecUID.
	 */
	public void doQueryRec(final Context context, final String modelId, final String itemId,
			final RecResultCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result = null;
				try {
					Bundle metaData = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
					String servicesUrl = metaData == null ? null : metaData.getString("NeuSoftSDK_SERVICE_URL");
					if (servicesUrl == null || "".equals(servicesUrl)) {
						servicesUrl = "ci.collector.example";
					}
					SharedPreferences pref = context.getSharedPreferences("Neusoft_Stat_SDK_SendRem", Context.MODE_PRIVATE);
					String urlStr = "http://" + servicesUrl + "/ci-receiver/rec?appKey="
							+ URLEncoder.encode(pref.getString("appId", ""), "UTF-8")
							+ "&uid=" + URLEncoder.encode(NeuService.getRecUID(context), "UTF-8")
							+ "&modelId=" + URLEncoder.encode(modelId, "UTF-8");
					if (itemId != null) {
						urlStr += "&itemId=" + URLEncoder.encode(itemId, "UTF-8");
					}
					result = new HttpsClient(urlStr).requestHttpCodeLess(context, "", "GET");
				} catch (Exception e) {
					Utils.logger("e", "doQueryRec error", e);
				}
				callback.onResult(result);
			}
		}).start();
	}

	private Context contextOf(Object page) {
		if (page instanceof Fragment) {
			return ((Fragment) page).getActivity();
		}
		if (page instanceof Context) {
			return (Context) page;
		}
		return NeuSdkApplication.neuSdkContext();
	}

	private String pageName(Object page, String name) {
		return "".equals(name) ? page.getClass().getName() : name;
	}

	/**
	 * On the first context the SDK gets: keep it and store the manifest settings (SaveConfigThread).
	 */
	private void init(Context context) {
		if (context == null || NeuSdkApplication.neuSdkContext() != null) {
			return;
		}
		NeuSdkApplication.setContext(context);
		new SaveConfigThread(context).run();
	}

	/**
	 * After the process starts or the app comes back (firstLoadFlag), opens a new session unless
	 * the app came back within the session timeout; and keeps NotifyApp's waiter watching for the
	 * app going to the background.
	 */
	private void checkSession(Context context, long time) {
		if (firstLoadFlag) {
			firstLoadFlag = false;
			SharedPreferences pref = context.getSharedPreferences("Neusoft_Stat_SDK_SendRem", Context.MODE_PRIVATE);
			if (indexID == 1 || time - MainService.getInstance().lastTime > pref.getInt("sessionTimeout", 30)) {
				startSession(context, time);
			}
		}
		if (!waiterStarted) {
			waiterStarted = true;
			NotifyApp.getInstance().initWait();
		} else if (isFromBk) {
			NotifyApp.getInstance().sendNotify();
		}
		isFromBk = false;
	}

	/**
	 * Opens a session: new indexID, its static message, then uploads the sessions before it and
	 * fetches the codeless config.
	 */
	private void startSession(Context context, long time) {
		setIndexID();
		try {
			SharedPreferences pref = context.getSharedPreferences("Neusoft_Stat_SDK_SendRem", Context.MODE_PRIVATE);
			JSONObject msg = new JSONObject();
			msg.put("session_id", indexID);
			msg.put("app_id", pref.getString("appId", ""));
			msg.put("channel", pref.getString("channel", ""));
			msg.put("udid", new DeviceInfoUtil(context).getUdidNew());
			msg.put("username", DataCore.getInstance().getUsername(context));
			msg.put("os", "Android");
			msg.put("os_version", Build.VERSION.RELEASE);
			msg.put("model", Build.MODEL);
			msg.put("manufacturer", Build.MANUFACTURER);
			msg.put("start_time", time);
			DataCore.getInstance().saveJsonData(context, msg, "S");
		} catch (Exception e) {
			Utils.logger("e", "startSession error", e);
		}
		onUpload(context, false);
		new Thread(new UploadDataThreadCodeless(context)).start();
	}

	/**
	 * @param pageId null for pages known by name only
	 */
	private void savePage(Context context, String pageId, String pageName, long start, long end) {
		try {
			JSONObject record = new JSONObject();
			record.put("type", "page");
			record.put("page_id", pageId);
			record.put("name", pageName);
			record.put("start_time", start);
			record.put("end_time", end);
			record.put("duration", end - start);
			DataCore.getInstance().saveJsonData(context, record, "D");
		} catch (Exception e) {
			Utils.logger("e", "savePage error", e);
		}
	}
}

/*
 * Holds process-wide state for the app: a static application context, three static contact lists
 * shared by every caller in the process, and a lazily created RTC engine. onCreate runs the SDK,
 * push, screen-receiver and Weibo setup only when the current process name equals the package
 * name; any other process just logs. The RTC event handler is created in that same branch, so
 * initRtcEngine and registerEventHandler rely on onCreate having run in the main process first.
 */
package com.neusoft.snap;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.huawei.android.pushagent.api.PushManager;
import com.neusoft.nmaf.util.AppContextHolder;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.nmaf.base.NMafApplication;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.snap.activities.teleconfrence.BaseEngineEventHandlerActivity;
import com.neusoft.snap.activities.teleconfrence.EngineEventHandler;
import com.neusoft.snap.receivers.ScreenOnOffReceiver;
import com.neusoft.snap.security.screenlock.storage.ScreenLockPrefs;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.List;

public class SnapApplication extends NMafApplication {

	public static Context appContext;

	public static float density;

	/**
	 * These lists are static and are changed in place by the setters, so a reference returned
	 * earlier by a getter or bindInstance sees later changes. The setters copy the elements rather
	 * than keep the caller's list.
	 */
	public static List<ContactsInfoVO> contacts = new ArrayList<>();
	public static List<ContactsInfoVO> groupContacts = new ArrayList<>();
	public static List<ContactsInfoVO> pendingContacts = new ArrayList<>();

	/**
	 * Returns the live contacts list itself, so callers that modify it change the shared state.
	 */
	public static List<ContactsInfoVO> bindInstance() {
		return contacts;
	}

	public static void setContacts(List<ContactsInfoVO> persons) {
		contacts.clear();
		contacts.addAll(persons);
	}

	/**
	 * Appends without any duplicate check. Adding the same person twice leaves two entries.
	 */
	public static void addContacts(List<ContactsInfoVO> persons) {
		contacts.addAll(persons);
	}

	/**
	 * Removes every entry whose userId equals id, not just the first. The i-- re-examines the slot
	 * the next element shifted into. For example, with [a, a, b] and id a, the entry at i=0 is
	 * removed, i goes back to 0, the second a is removed, then b is kept. Each stored entry needs
	 * a non-null userId, or the equals call throws.
	 */
	public static void removeContact(String id) {
		for (int i = 0; i < contacts.size(); i++) {
			ContactsInfoVO item = contacts.get(i);
			if (item.getUserId().equals(id)) {
				contacts.remove(item);
				i--;
			}
		}
	}

	public static void setGroupContacts(List<ContactsInfoVO> persons) {
		groupContacts.clear();
		groupContacts.addAll(persons);
	}

	public static List<ContactsInfoVO> getGroupContacts() {
		return groupContacts;
	}

	public static void setPendingContacts(List<ContactsInfoVO> persons) {
		pendingContacts.clear();
		pendingContacts.addAll(persons);
	}

	public static List<ContactsInfoVO> getPendingContacts() {
		return pendingContacts;
	}

	private RtcEngine rtcEngine;
	private EngineEventHandler eventHandler;
	ScreenOnOffReceiver screenReceiver = null;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so classes in secondary dex files can
		// already be loaded when onCreate and the SDK setup run.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		appContext = getApplicationContext();
		AppContextHolder.getInstance().init(getApplicationContext());
		// Application.onCreate runs once in every process of the app. Comparing the process name
		// with the package name limits the heavy setup to the main process.
		String processName = ClickUtils.getProcessName(getApplicationContext(), android.os.Process.myPid());
		if (processName != null && processName.equalsIgnoreCase(getApplicationContext().getPackageName())) {
			// UI进程
			UIEventManager.getInstance();
			SDKInitializer.initialize(this);
			ScreenLockPrefs.init(appContext);

			// Devices reporting the manufacturer HUAWEI request a push token. Every other device
			// registers with the Xiaomi push client instead.
			if (StringUtils.isEqual(Build.MANUFACTURER, "HUAWEI")) {
				PushManager.requestToken(this);
			} else {
				// 注册小米推送服务
				MiPushClient.registerPush(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
			}
			// 语音初始化代码-注册任务监听相关
			eventHandler = new EngineEventHandler();

			// Screen on/off broadcasts are only delivered to receivers registered at runtime, so
			// this receiver is registered here in code.
			screenReceiver = new ScreenOnOffReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(screenReceiver, filter);

			/**
			 * 初始化微博SDK
			 * 在需要调用微博 SDK 功能之前，调用 WbSdk.install(Context context,AuthInfo authInfo) 方法初始化微博 SDK
			 */
			WbSdk.install(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));

		} else {
			// In non-main processes eventHandler and screenReceiver stay null.
			Log.e("snap_im", "enter the service process!");
		}
	}

	/**
	 * Creates the engine at most once. A later call with a different appId is ignored. It passes
	 * eventHandler, which is only set in the main process's onCreate.
	 */
	public void initRtcEngine(String appId) {
		if (rtcEngine != null)
			return;
		rtcEngine = RtcEngine.create(getApplicationContext(), appId, eventHandler);
	}

	public RtcEngine getRtcEngine() {
		return rtcEngine;
	}

	/**
	 * Forwards to the shared EngineEventHandler. This throws if called in a process where onCreate
	 * did not create it.
	 */
	public void registerEventHandler(BaseEngineEventHandlerActivity log) {
		this.eventHandler.addEventHandler(log);
	}
}

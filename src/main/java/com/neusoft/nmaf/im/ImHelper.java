/*
 * Manages the IM WebSocket connection through static state. Connection attempts are gated by an
 * IM-login flag, a reconnect-allowed flag and a retry counter, all kept in the "snap_im_config"
 * shared preferences, plus an in-memory connecting flag. connectIm and connect lead into
 * connectToIm, which takes the IM-path cookies from the shared HTTP client, broadcasts a
 * WebSocketStartConn event and then drives ImManager. reconnect(false) disconnects and may start a
 * thread that spends one retry from the stored counter. subscribeChatTopic uses the static chatId
 * and chatType to subscribe, register a listener or send a security invite.
 */
package com.neusoft.nmaf.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.HttpClient;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * 类名：com.neusoft.nmaf.im.ImHelper </br>
 * 简述：ImHelper </br>
 */
public class ImHelper {

	/**
	 * Current chat target read by subscribeChatTopic, which does nothing unless both this and
	 * chatType are non-blank.
	 */
	public static String chatId = "";
	public static String chatType = "";

	/**
	 * Set to true by connectToIm just before connecting. While it stays true, connectToIm returns
	 * early and canReconnect answers false, until it is cleared through
	 * setWebSocketConnecting(false).
	 */
	private static boolean webSocketConnecting = false;
	/**
	 * Opened lazily by getPrefs in MODE_MULTI_PROCESS and cached for every later preference read
	 * and write here.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Synchronized on the ImHelper class, so this and connect() run connectToIm one caller at a
	 * time. That includes the retry thread, which passes true so the canReconnect check applies.
	 */
	public static synchronized void connectIm(boolean isDoRetryConn) {
		connectToIm(isDoRetryConn);
	}

	public static void close() {
		closeImConnection();
	}

	public static void subscribeChatTopic() {
		// Copied into finals so the anonymous listeners keep the values from this call even if the
		// statics change afterwards.
		final String chatType = ImHelper.chatType;
		final String chatId = ImHelper.chatId;
		if (!StringUtils.isBlank(chatType) && !StringUtils.isBlank(chatId)) {
			final ImManager manager = ImManager.getInstance();
			// For direct and micro-app chats, registers a listener on MOBILE_CHAT_START's string
			// followed by chatId. A message arriving on exactly that topic makes the listener
			// remove the topic with that suffix.
			if (TextUtils.equals(chatType, "user")
					|| StringUtils.isEqual(chatType,
							"micro_app_msg")) {
				manager.registerSubscriber(new ImTopicListener() {
					@Override
					public String getTopic() {
						return Constant.Topic.MOBILE_CHAT_START.getTopicStr()
								+ chatId;
					}

					@Override
					public void onMessage(ImMessage message) {
						if (message.getTopic().equals(
								Constant.Topic.MOBILE_CHAT_START
										.getTopicStr()
										+ chatId)) {
							manager.removeTopicWithSuffix(
									Constant.Topic.MOBILE_CHAT_START, chatId);
						}
					}

					@Override
					public void onStringMessage(String errorMsg) {
					}
				});
			} else if (TextUtils.equals(chatType, "security")) {
				Log.d("Imfragement。。。", "最近联系人中发发送密聊邀请。。。");
				// A security chat sends an invite to chatId instead of subscribing to a topic.
				manager.sendSecurityInvite(chatId);
			} else if (StringUtils.isEqual(chatType, "group")
					|| StringUtils.isEqual(chatType, "teamGroup")
					|| StringUtils.isEqual(chatType,
							"public_account_0")
					|| StringUtils.isEqual(chatType,
							"public_account_1")) {
				// 订阅群聊
				List<String> topicSuffixs = new ArrayList<String>();
				// Group-like chat types subscribe to the group chat topic prefix with a single
				// suffix, the chat id.
				topicSuffixs.add(chatId);
				manager.subscribe(
						Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr(),
						topicSuffixs, new ImTopicListener() {
							@Override
							public void onMessage(ImMessage message) {
							}

							@Override
							public String getTopic() {
								return Constant.Topic.MOBILE_GROUP_CHAT_START
										.getTopicStr()
										+ chatId;
							}

							@Override
							public void onStringMessage(String errorMsg) {
							}
						});
			} else if (StringUtils.isEqual(chatType,
					"security")) {
				manager.subscribe(
						Constant.App.SECURITY_CHAT_OPEN
								.getAppStr(),
						(List<String>) null,
						new ImTopicListener() {
							@Override
							public String getTopic() {
								return Constant.App.SECURITY_CHAT_OPEN
										.getAppStr() + chatId;
							}

							@Override
							public void onMessage(ImMessage message) {
							}

							@Override
							public void onStringMessage(String errorMsg) {
							}
						});
			}
		}
	}

	public static HttpClient getHttpClient() {
		return ApiClient.getClient();
	}

	public static List<Cookie> getWebSocketCookies() {
		org.apache.http.client.CookieStore httpCookieStore = ApiClient
				.getClient().getCookieStore();
		List<Cookie> webSocketCookies = new ArrayList<Cookie>();

		List<Cookie> cks = httpCookieStore.getCookies();
		// Matching is exact string equality on the cookie path, so cookies set on a parent or
		// child path are left out. The returned list is new and may be empty.
		String imCookiePath = ApiUrls.getImPath();
		Log.e("snap_im", "imCookiePath:" + imCookiePath);
		for (Cookie ck : cks) {
			if (imCookiePath.equals(ck.getPath())) {
				webSocketCookies.add(ck);
				Log.e("snap_im_cookie", "websocket_cookie:" + ck.getName());
			}
		}

		return webSocketCookies;
	}

	/**
	 * 重连IM
	 */
	public static void reconnect(boolean useThread) {
		// With useThread true, only the retry budget is reset to 5; no disconnect or connection
		// attempt happens.
		if (useThread) {
			// 首次进入方法先给重连次数赋值
			setRetryCount(5);

		} else {
			final ImManager manager = ImManager.getInstance();
			// Disconnects before the canReconnect check, so the check sees a disconnected manager.
			manager.disconnect();
			//1,判断是否可以重连。//2,给定重连次数
			
			if (canReconnect()) {
				final Thread r = new Thread() {
					@Override
					public void run() {
						try {
							// Waits one second before reading the counter and rechecking whether a
							// reconnect is allowed.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Each thread makes at most one attempt. With a stored count of 5, it
						// calls connectIm(true) and stores 4. Once 0 is reached, calls only log,
						// until connectToIm(false) or reconnect(true) restores 5.
						int count = getRetryCount();
						if (count > 0 && canReconnect()) {
							connectIm(true);
							Log.i("snap_im", "try reconnect the im: count="
									+ (count));
							setRetryCount(--count);
						} else {
							Log.i("snap_im",
									"no need reconnect the im for: count="
											+ (count)
											+ " ,isNetworkAvailable="
											+ NetworkUtils
													.isNetworkAvailable()
											+ " isImLogined():"
											+ isImLogined()
											+ "  IS_CONNECTED:"
											+ isConnected()
											+ " isconnecting:"
											+ ImManager.getInstance()
													.isConnecting());
						}
					}
				};
				r.start();

			}
		}
	}

	/**
	 * 是否正常连接中
	 */
	public static boolean isConnected() {
		// Passing false keeps this a pure query with no reconnect side effect.
		return checkConnected(false);
	}

	/**
	 * 检测是否连通
	 * 
	 * @param autoReconnect
	 *            如果连接断开，是否自动重连
	 * @return
	 */
	public static boolean checkConnected(boolean autoReconnect) {
		final ImManager manager = ImManager.getInstance();
		// The value returned is the one read here, before any reconnect attempt is started below.
		boolean isConnected = manager.isConnected();
		if (autoReconnect && !isConnected) {
			if (canReconnect()) {
				connectIm(false);
			}
		}

		return isConnected;
	}

	public static synchronized void connect() {
		connectIm(false);
	}

	public static void connectToIm(boolean isDoRetryConn) {
		Log.i("snap_im", "in ImHelper.connectToIm(" + isDoRetryConn + ")");
		// The gates run in order: IM login flag, then in-progress flag, then retry policy.
		boolean imLogined = isImLogined();
		if (!imLogined) {
			Log.i("snap_im",
					"ImHelper.connectToIm() imLogined=false,then no need reconnect!");
			return;
		}

		boolean isWebSocketConnIn = isWebSocketConnecting();
		if (isWebSocketConnIn) {
			Log.i("snap_im",
					"ImHelper.connectToIm() isWebSocketConnecting=true,the no need reconnect!");
			return;
		}

		// A fresh connect resets the budget to 5 and skips canReconnect. A retry connect must pass
		// canReconnect.
		if (!isDoRetryConn) {
			setRetryCount(5);
		} else {
			boolean can = canReconnect();

			if (!can) {
				Log.i("snap_im",
						"ImHelper.connectToIm() isDoRetryConn=false,then no need reconnect!");
				return;
			}
		}

		Log.i("snap_im", "start connectToIm...");
		// Set before the cookies are fetched, so an overlapping call or canReconnect sees an
		// attempt in progress.
		setWebSocketConnecting(true);

		// 取存在于ApiClient httpclient中的cookie
		List<Cookie> cookies = getWebSocketCookies();
		if (cookies == null) {
			Log.e("snap_im", "ImHelper->connectToIm cookies is null!");
		} else {
			ImManager manager = ImManager.getInstance();
			if (manager != null) {
				UIEvent event = new UIEvent();
				event.setType(UIEventType.WebSocketStartConn);
				UIEventManager.getInstance().broadcast(event);

				// Drops any existing connection before connecting with the filtered cookies.
				manager.disconnect();
				manager.connect(cookies);
				manager.reconnect();
			}
		}
	}

	public static void closeImConnection() {
		// Cleared first so that canReconnect returns false, which stops the retry thread and
		// checkConnected(true) from reopening the connection after this disconnect.
		setCanReconnect(false);
		Log.i("snap_im", "ImHelper.closeImConnection()");
		ImManager.getInstance().disconnect();
	}

	/**
	 * 查询当前登录状态
	 */
	public static boolean isLoggedIn() {
		SharedPreferences prefs = getPrefs();
		// Answers false when the key has never been written.
		return prefs.getBoolean("LOGIN_KEY", false);
	}

	/**
	 * 设置当前登录状态
	 */
	public static void setLoggedIn(boolean loggedIn) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("LOGIN_KEY", loggedIn);
		// commit writes synchronously, so a following read already sees the new state.
		editor.commit();
	}

	public static boolean isImLogined() {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean("im_is_login", false);
	}

	public static SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = SnapApplication.getInstance().getSharedPreferences(
					"snap_im_config", Context.MODE_MULTI_PROCESS);
		}
		return prefs;
	}

	public static int getRetryCount() {
		SharedPreferences prefs = getPrefs();
		// Defaults to 5 when never written, the same value the resets use.
		return prefs.getInt("im_current_try_count", 5);
	}

	public static void setRetryCount(int count) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("im_current_try_count", count).commit();
	}

	public static boolean isWebSocketConnecting() {
		return webSocketConnecting;
	}

	public static void setWebSocketConnecting(boolean webSocketConnecting) {
		ImHelper.webSocketConnecting = webSocketConnecting;
	}

	public static void setImLogined(boolean imLogined) {
		SnapApplication.getInstance();
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("im_is_login", imLogined);
		editor.commit();
		// Marking IM as logged out also disconnects and calls ImManager.resetInstance on the
		// current manager.
		if (!imLogined) {
			if (ImManager.getInstance() != null) {
				ImManager.getInstance().disconnect();
				ImManager.resetInstance();
			}
		}
	}

	/**
	 * Returns the stored flag, which defaults to false, only when IM is not connected, not
	 * connecting, logged in, and the network is available. For example, with the flag true but the
	 * network down, the result is false and an error is logged.
	 */
	public static boolean canReconnect() {
		SharedPreferences prefs = getPrefs();
		boolean isDoRetryConn = prefs.getBoolean("im_can_re_conn", false);
		// 如果当前im已经连接或者正在连接,或者incogind=false则不允许重连
		if (isConnected() || isWebSocketConnecting() || !isImLogined()) {
			isDoRetryConn = false;
		} else if (!NetworkUtils.isNetworkAvailable()) {
			isDoRetryConn = false;
			Log.e("snap_im", "isDoRetryConn()=false for network unAvailable");
		}
		Log.i("snap_im", "isDoRetryConn:" + isDoRetryConn);
		return isDoRetryConn;
	}

	/**
	 * Written as false by closeImConnection. Reconnects stay blocked until true is stored here
	 * again.
	 */
	public static void setCanReconnect(boolean canReconnect) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("im_can_re_conn", canReconnect);
		editor.commit();
	}

}

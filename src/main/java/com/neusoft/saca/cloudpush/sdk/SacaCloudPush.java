/*
 * Public static entry point of a push-client SDK. Every public init, resume, password and
 * unregister call funnels through two private init methods. The 12-argument one resolves the app
 * key, prefixed by a tenant id when there is one. It then creates directories and checks the
 * network, reads or stores the server URL and unique id through CloudPushDatabaseManager, and
 * picks a register, password or unregister URL. Finally it packs everything into extras on an
 * Intent that starts the CloudPushManager service. Static fields carry state between calls:
 * appKeys, the URL and debug values saved by initDebug, and the last context. setAlias sends an
 * HTTP request on a worker thread and waits for its result.
 */
package com.neusoft.saca.cloudpush.sdk;

import android.content.Context;
import android.content.Intent;

import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.database.ServerUrlTable;
import com.neusoft.saca.cloudpush.sdk.database.TenantTable;
import com.neusoft.saca.cloudpush.sdk.database.UniqueIdTable;
import com.neusoft.saca.cloudpush.sdk.http.HTTPPersistentConnection;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.message.AliasMessage;
import com.neusoft.saca.cloudpush.sdk.task.AliasUpdateTask;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.sdk.util.PathUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SacaCloudPush {
	private static final String TAG = SacaCloudPush.class.getSimpleName();
	/**
	 * App keys, possibly tenant-prefixed such as "t1_abc", added by each full init that gets past
	 * the network check; stopPush removes a key together with its prefixed variants.
	 */
	private static List<String> appKeys = new ArrayList<String>();
	/**
	 * 连接服务器url
	 */
	public static final String EXTRA_CONTROL_URL = "CONTROL_URL";
	/**
	 * 注册的key
	 */
	public static final String EXTRA_APPKEY = "APPKEY";
	/**
	 * 本地存储文件名
	 */
	public static final String EXTRA_LOCAL_FILENAME = "localfile";
	public static final String EXTRA_LOCAL_FILENAME_WEB = "localfile_web";
	/**
	 * 需要获取远程静态文件的存储路径
	 */
	public static final String EXTRA_REMOTE_PATHNAME = "remotepath";
	/**
	 * 获取远程静态文件的url
	 */
	public static final String EXTRA_WEB_URL = "weburl";
	/**
	 * 消息类型,1为静态文件,0为数据
	 */
	public static final String EXTRA_MESSAGE_TYPE = "messagetype";



	/**
	 * 终端的IMEI
	 */
	public static final String EXTRA_IMEI = "IMEI";

	/**
	 * EXTRA_REGISTRATION_ID = "EXTRA_REGISTRATION_ID";
	 */
	public static final String EXTRA_REGISTRATION_ID = "EXTRA_REGISTRATION_ID";

	/**
	 * 注册用户提交的设备ID token
	 */
	public static final String EXTRA_DEVICE_TOKEN = "DEVICE_TOKEN";

	/**
	 * 消息内容
	 */
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

	/**
	 * 消息标题
	 */
	public static final String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_TITLE";

	/**
	 * 消息ID
	 */
	public static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";

	/**
	 * 消息应用是否处于激活状态(方便根据状态对界面进行控制)
	 */
	public static final String EXTRA_ALERT = "EXTRA_ALERT";
	/**
	 * 消息额外体
	 */
	public static final String EXTRA_EXTRA = "EXTRA_EXTRA";

	/**
	 * 报文提示
	 */
	public static final String EXTRA_HEART_BEAT = "EXTRA_HEART_BEAT";

	/**
	 * 是否是注销
	 */
	public static final String EXTRA_UNREGISTER = "EXTRA_UNREGISTER";

	/**
	 * 是否是resume
	 */
	public static final String EXTRA_RESUME = "EXTRA_RESUME";
	
	/**
	 * 密码
	 */
	public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
	/**
	 * KEY_ACTION
	 */
	public static final String KEY_ACTION = "action";
	/**
	 * KEY_USER_NAME
	 */
	public static final String KEY_USER_NAME = "username";
	/**
	 * 是否非法用户
	 */
	public static final String EXTRA_NONPARTY = "EXTRA_NONPARTY";
	

	public static final String COM_NEUSOFT_SACA_REMOTE_SERVICE = "com.neusoft.saca.REMOTE_SERVICE";
	/**
	 * DEV
	 */
	public static final String EXTRA_PHONE = "DEBUG"; // boolean 

	/**
	 * DEV
	 */
	public static final String EXTRA_DEBUG = "DEBUG"; // boolean

	/**
	 * Extra carrying the optional mail string; it is added only when it is non-empty.
	 */
	public static final String EXTRA_MAIL = "MAIL";
	/**
	 * 别名
	 */
	public static final String EXTRA_ALIAS_NAME = "ANM";
	/**
	 * 推送报文SERVICE中的ACTION定义
	 */
	public static final String ACTION_ANC_CONNECT = "com.neusoft.saca.cloudpush.sdk.ACTION_ANC_CONNECT";

	/**
	 * 推送报文SERVICE中的ACTION定义
	 */
	public static final String ACTION_HEART_BEAT = "com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT";

	/**
	 * 推送报文SERVICE中的ACTION定义
	 */
	public static final String ACTION_MESSAGE_RECEIVED = "com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED";

	/**
	 * 由注册服务返回的注册ID
	 */
	public static final String ACTION_REGISTER_ID = "com.neusoft.saca.cloudpush.sdk.REGISTRATION";

	public static final int REGISTER_OVER = 55;

	public static final String ACTION_UNREGISTER_ID = "com.neusoft.saca.cloudpush.sdk.UNREGISTRATION";

	public static final String ACTION_NOTIFICATION_RECEIVED = "com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED";

	public static final String ACTION_SHOW_NOTIFICATION = "com.neusoft.saca.client.SHOW_NOTIFICATION";

	public static final String ACTION_PASSWORD = "com.neusoft.saca.cloudpush.sdk.ACTION_PASSWORD";

	/**
	 * 重新连接
	 */
	public static final String ACTION_RECONNECT = "com.neusoft.saca.cloudpush.sdk.ACTION_RECONNECT";
	/**
	 * PREFERENCES
	 */
	public static final String SHARE_PREFERENCES = "saca_client_share_prefercences";
	/**
	 * PREFERENCES NAME
	 */
	public static final String UNIQUEID = "uniqueid";
	/**
	 * DEVICETOKEN
	 */
	public static final String DEVICETOKEN = "devicetoken";

	// Unique string used for broadcasts
	public static final String PERM_BROADCAST = "com.neusoft.saca.cloudpush.sdk";

	public static final int RESULT_OK = 2000;
	public static final int CONNECTIONTHREADSTOPPED = -100;
	public static final int SERVICESTOPPED = -99;

	public static final String SERVICESTOPPEDINSTRINGMODE = "SERVICE STOPPED";

	/**
	 * Set only by initDebug and replayed by resumePush and passwordPush; until initDebug runs they
	 * are null and false, so those calls fall back to the stored server URL.
	 */
	private static String mNewUrl = null;
	private static boolean mDebug = false;
	/**
	 * Assigned at the very start of the full init, before any early return, so getContext returns
	 * it even when init stopped for a missing app key or no network.
	 */
	private static Context mContext = null;

	public static void init(Context context) {
		SacaCloudPush.init(context, null, false, false, null, false, false, null, null);
	}

	/**
	 * Keeps url and debug in static fields so that later resumePush and passwordPush calls reuse
	 * them.
	 */
	public static void initDebug(Context context, String url, boolean debug) {
		mNewUrl = url;
		mDebug = debug;
		SacaCloudPush.init(context, null, false, false, url, debug, false, null, null);
	}

	public static void init(Context context, String uniqueId) {
		SacaCloudPush.init(context, uniqueId, false, false, null, false, false, null, null);
	}

	/**
	 * The tenant id is passed last to the 9-argument init, unlike its position in this signature.
	 */
	public static void init(Context context, String uniqueId, String tenantId,
			String url) {
		SacaCloudPush.init(context, uniqueId, false, false, url, false, false,
				null, tenantId);
	}

	/**
	 * A null, empty or "neusoft" (any case) tenant clears the stored tenant row and becomes ""
	 * rather than null. This matters because the full init only reads the database tenant when the
	 * value is null, so "" gives an unprefixed app key.
	 */
	public static void initTenant(Context context, String tenantId,
			String uniqueId, String url, boolean debug) {
		CloudPushDatabaseManager dbManager = CloudPushDatabaseManager.getInstance(context);
		if (!StringUtil.isEmpty(tenantId) && !"neusoft".equalsIgnoreCase(tenantId)) {
			TenantTable tenantTable = new TenantTable();
			tenantTable.setTenantId(tenantId);
			dbManager.delete(tenantTable, 0);
			dbManager.insert(tenantTable);
		} else {
			dbManager.delete(new TenantTable(), 0);
			tenantId = "";
		}
		SacaCloudPush.init(context, uniqueId, false, false, url, debug, false, null, tenantId);
	}

	/**
	 * Calls the 12-argument init directly to pass mail and debugInfo; tenantId is null, so the
	 * stored tenant is used.
	 */
	public static void init(Context context, String uniqueId, String url, String mail, String debugInfo) {
		SacaCloudPush.init(context, null, uniqueId, false, false, url, false, false, null, mail, debugInfo, false);
	}

	public static void init(Context context, String uniqueId, String url, 
			boolean preheat, String mail, String debugInfo) {
		SacaCloudPush.init(context, null, uniqueId, false, false, url, preheat, false, null, mail, debugInfo, false);
	}

	public static void init(Context context, String uniqueId, String url, 
			boolean preheat, String alias, String mail, String debugInfo) {
		SacaCloudPush.init(context, null, uniqueId, false, false, url, preheat, false, alias, mail, debugInfo, false);
	}

	public static void init(Context context, String uniqueId, String url, boolean preheat) {
		SacaCloudPush.init(context, uniqueId, false, false, url, preheat, false, null, null);
	}

	public static void init(Context context, String uniqueId, String url, boolean preheat, String alias) {
		SacaCloudPush.init(context, uniqueId, false, false, url, preheat, false, alias, null);
	}

	/**
	 * Passes resume through, so the service intent gets EXTRA_RESUME.
	 */
	public static void init(Context context, String uniqueId, String url, boolean preheat, boolean resume) {
		SacaCloudPush.init(context, uniqueId, resume, false, url, preheat, false, null, null);
	}

	/**
	 * Adapter for the shorter overloads: mail and debugInfo are null and isNonParty is false.
	 */
	private static void init(Context context, String uniqueId, boolean resume, boolean unRegister, 
			String url, boolean preheat, boolean password, String alias, String tenantId) {
		SacaCloudPush.init(context, tenantId, uniqueId, resume, unRegister, url, preheat, password, alias, null, null, false);
	}

	private static void init(Context context, String tenantId, String uniqueId, 
			boolean resume, boolean unRegister, String url, boolean preheat, 
			boolean password, String alias, String mail, String debugInfo, boolean isNonParty) {
		SacaCloudPush.mContext = context;
		// Every call resets the log flag from preheat, so a plain init(context) switches debug
		// logging off.
		CPLog.debug = preheat;

		// check app key
		String appKey = CommonUtil.getAppKey(context);
		// Without an app key nothing is stored and no service starts.
		if (appKey == null) {
			CPLog.e(TAG, "appKey not config!");
			return;
		}
		
		CloudPushDatabaseManager dbManager = CloudPushDatabaseManager.getInstance(context);
		// Null means "use the stored tenant", while "" means no tenant. Example: tenant "t1" and
		// app key "abc" give "t1_abc", which is used for the directories, appKeys and
		// EXTRA_APPKEY.
		if (tenantId == null) {
			tenantId = dbManager.getTenantId();
		}
		if (!StringUtil.isEmpty(tenantId)) {
			appKey = tenantId + "_" + appKey;
		}
		// create dirs by app key
		PathUtil.initDirs(appKey, context);

		// Returning here skips persisting url and uniqueId, so a new URL passed while offline is
		// not saved.
		if (!CommonUtil.isNetworkAvailable(context)) {
			CPLog.e(TAG, "network not connected!");
			return;
		}

		Intent intent = new Intent(context, CloudPushManager.class);
		// appkey
		intent.putExtra(EXTRA_APPKEY, appKey);
		
		if (!StringUtil.isEmpty(alias)) {
			intent.putExtra(EXTRA_ALIAS_NAME, alias);
		}

		// url
		if (StringUtil.isEmpty(url)) {
			url = dbManager.getServerUrl();
		} else {
			ServerUrlTable serverUrlTable = new ServerUrlTable();
			serverUrlTable.setUrl(url);
			dbManager.delete(serverUrlTable, 0);
			dbManager.insert(serverUrlTable);
		}

		// uniqueid
		if (StringUtil.isEmpty(uniqueId)) {
			uniqueId = dbManager.getUniqueId();
			if (uniqueId == null) {
				uniqueId = CommonUtil.getUniqueId(context);
				UniqueIdTable uniqueIdTable = new UniqueIdTable();
				uniqueIdTable.setUdid(uniqueId);
				dbManager.delete(uniqueIdTable, 0);
				dbManager.insert(uniqueIdTable);
			}
		} else {
			UniqueIdTable uniqueIdTable = new UniqueIdTable();
			uniqueIdTable.setUdid(uniqueId);
			dbManager.delete(uniqueIdTable, 0);
			dbManager.insert(uniqueIdTable);
		}

		// choose control url: register, password or unregister
		if (!unRegister) {
			// 密码
			if (password) {
				url = CommonUtil.getPasswordURL(context, url);
				intent.putExtra(EXTRA_PASSWORD, true);
			} else {
				url = CommonUtil.getRegisterURL(context, url);
			}
		} else {
			intent.putExtra(EXTRA_UNREGISTER, true);
			url = CommonUtil.getUnRegisterURL(context, url);
		}

		// add push service id list
		if (!StringUtil.isEmpty(appKey)) {
			// The contains check keeps each key once across repeated init calls.
			if (!appKeys.contains(appKey)) {
				appKeys.add(appKey);
			}
		}
		intent.putExtra(EXTRA_CONTROL_URL, url);

		if (!StringUtil.isEmpty(uniqueId)) {
			intent.putExtra(EXTRA_IMEI, uniqueId);
		}
		// resume
		if (resume) {
			intent.putExtra(EXTRA_RESUME, true);
		}
		// debug
		if (preheat) {
			intent.putExtra(EXTRA_DEBUG, true);
		}

		// 邮箱
		if (!StringUtil.isEmpty(mail)) {
			intent.putExtra(EXTRA_MAIL, mail);
		}

		// EXTRA_DEBUG is the same "DEBUG" key used for the preheat boolean, so a non-empty
		// debugInfo string replaces that boolean in the intent.
		if (!StringUtil.isEmpty(debugInfo)) {
			intent.putExtra(EXTRA_DEBUG, debugInfo);
		}

		// Device Token添加
		String deviceToken = CommonUtil.getDeviceToken(context);
		// The device token is sent only when there is no tenant.
		if (!StringUtil.isEmpty(deviceToken) && StringUtil.isEmpty(tenantId)) {
			intent.putExtra(EXTRA_DEVICE_TOKEN, deviceToken);
		}
		
		intent.putExtra(EXTRA_NONPARTY, isNonParty);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// If the service is already running, Android delivers this intent to it again, so each
		// call can redirect it to a new URL or action.
		context.startService(intent);
	}

	/**
	 * 初始化 SDK，会自动连接并获得长连接状态，在没有用户账号体系时使用
	 *
	 * @param resume
	 *            是否为恢复推送
	 *
	 */
	public static void init(Context context, String uniqueId, boolean resume) {
		// Uses the stored URL, with preheat off.
		SacaCloudPush.init(context, uniqueId, resume, false, null, false, false, null, null);
	}

	public static void init(Context context, String uniqueId, boolean resume, boolean preheat) {
		SacaCloudPush.init(context, uniqueId, resume, false, null, preheat, false, null, null);
	}

	/**
	 * 
	 * 停止消息的接收，连同Service一起终止
	 *
	 */
	public static void stopPush(Context context) {
		// remove app key from the push service list
		String appKey = CommonUtil.getAppKey(context);
		// First removes the exact key, then scans backwards so removals don't shift unvisited
		// indices. Example: ["abc","t1_abc","xyz"] with key "abc" gives ["t1_abc","xyz"]. Index 1
		// is kept, index 0 ends with "_abc" and is removed, leaving ["xyz"].
		if (!StringUtil.isEmpty(appKey)) {
			appKeys.remove(appKey);
			for (int i = appKeys.size() - 1; i >= 0; i--) {
				if (appKeys.get(i).endsWith("_" + appKey)) {
					appKeys.remove(i);
				}
			}
		}

		Intent intent = new Intent(context, CloudPushManager.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The service is stopped whether or not the key was found in the list.
		context.stopService(intent);
	}

	/**
	 * Uses the stored unique id, the resume flag, and the URL and debug values from initDebug.
	 */
	public static void resumePush(Context context) {
		SacaCloudPush.init(context, null, true, false, mNewUrl, mDebug, false, null, null);
	}

	/**
	 * Same as resumePush but without resume, and with the password endpoint and the EXTRA_PASSWORD
	 * flag.
	 */
	public static void passwordPush(Context context) {
		SacaCloudPush.init(context, null, false, false, mNewUrl, mDebug, true, null, null);
	}

	/**
	 * 
	 * 开启调试模式
	 *
	 * @param debuggable
	 */
	public static void setDebugMode(boolean debuggable) {
		CommonUtil.setDebugMode(debuggable);
	}

	public static boolean isDebugMode() {
		return CommonUtil.debugMode();
	}

	/**
	 * 
	 * 获取appkey
	 *
	 * @param context
	 * @return
	 */
	public static String getAppkey(Context context) {
		return CommonUtil.getAppKey(context);
	}

	/**
	 * 获取UDID
	 */

	public static String getUdid(Context context) {
		// Reads through CommonUtil.getUniqueId, not the database row that init writes, so it can
		// differ from a uniqueId given to init.
		return CommonUtil.getUniqueId(context);
	}

	/**
	 * 注册
	 * 
	 * @param appId
	 * @return
	 */
	public static String register(Context context, String appId) {
		// Returns the constant "deviceID" for any inputs.
		return "deviceID";
	}

	/**
	 * 注销
	 */
	public static void unRegister(Context context) {
		// Unregisters with the stored URL and tenant, since a null tenant is looked up.
		SacaCloudPush.init(context, null, false, true, null, false, false, null, null);
	}
	
	public static void unRegister(Context context, boolean debug) {
		SacaCloudPush.init(context, null, false, true, null, debug, false, null, null);
	}

	/**
	 * 注销
	 */
	public static void unRegister(Context context, String url,
			boolean preheat) {
		// A null tenant here means the stored tenant is used by init.
		unRegisterTenant(context, null, url, preheat);
	}
	
	public static void unRegisterTenant(Context context, String tenantId, String url,
			boolean preheat) {
		CPLog.d(TAG, "begin uninit");
		// Goes through the same full init path with unRegister set, so the network check and
		// persistence also apply here.
		SacaCloudPush.init(context, null, false, true, url, preheat, false, null, tenantId);
	}

	/**
	 * 获取设备标识码
	 * 
	 * @return
	 */
	public static String getDeviceToken(Context context) {
		return CommonUtil.getDeviceToken(context);
	}

	/**
	 * 获取连接地址
	 * 
	 * @return
	 */
	public static String getConnectionURL(Context context) {
		return CommonUtil.getConnectionURL(context);
	}

	/**
	 * 根据传入的URL获取连接帐号
	 * 
	 * @return
	 */
	public static String getLoginURL(Context context, String controlURL) {
		return CommonUtil.getLoginURL(context, controlURL);
	}

	/**
	 * 根据默认的URL获取连接帐号
	 * 
	 * @return
	 */
	public static String getLoginURL(Context context) {
		return CommonUtil.getLoginURL(context, null);
	}

	public static String GetVersion(Context context) {
		// A fixed string, independent of the context.
		return "1.5.5";
	}

	/**
	 * 设置别名
	 * 
	 * @param context
	 * @param token
	 * @param alias
	 * @return
	 */
	public static boolean setAlias(Context context, String token, String alias) {
		// Null tenant and URL mean the saved server URL is used.
		return setAlias(context, null, token, alias);
	}

	public static boolean setAlias(Context context, String url, String token, String alias) {
		return setAlias(context, null, url, token, alias);
	}

	/**
	 * 设置别名
	 * 
	 * @param context
	 * @param token
	 * @param alias
	 * @return
	 */
	public static boolean setAlias(Context context, String tenantId, String url,
			String token, String alias) {

		// Unlike init, a null tenant is not looked up in the database; only an explicit tenant
		// prefixes the key.
		String appKey = CommonUtil.getAppKey(context);
		if (StringUtil.isEmpty(appKey)) {
			CPLog.i(TAG, "app key is null");
			return false;
		}
		if (!StringUtil.isEmpty(tenantId)) {
			appKey = tenantId + "_" + appKey;
		}
		
		CloudPushDatabaseManager dbManager = CloudPushDatabaseManager.getInstance(context);
		// Saving an explicit URL here also changes the URL that later init calls read.
		if (StringUtil.isEmpty(url)) {
			url = dbManager.getServerUrl();
		} else {
			ServerUrlTable serverUrlTable = new ServerUrlTable();
			serverUrlTable.setUrl(url);
			dbManager.delete(serverUrlTable, 0);
			dbManager.insert(serverUrlTable);
		}
		
		url = CommonUtil.getAliasURL(context, url);
		
		HTTPPersistentConnection hpc = new HTTPPersistentConnection(url);

		AliasMessage alm = new AliasMessage();
		alm.setAppid(appKey);
		alm.setToken(token);
		// 非空且非""时设定别名
		if (StringUtil.isEmpty(alias)) {
			alm.setAction("remove");
		} else {
			alm.setAction("set");
			alm.setAlias(alias);
		}
		
		// A new pool is made per call; shutdown lets the submitted task finish, and get() blocks
		// the calling thread until the HTTP task returns.
		ExecutorService executor = Executors.newCachedThreadPool();
		AliasUpdateTask task = new AliasUpdateTask(hpc, alm);
		FutureTask<Boolean> futureTask = new FutureTask<Boolean>(task);
		executor.submit(futureTask);
		executor.shutdown();
		
		try {
			// Returns the task's result; an interrupt or a failure inside the task is printed and
			// turns into false.
			return futureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	
	/**
     * 设置定制桌面图标显示的个数.
     *
     * @param context
     * @param badgeCount
     * @return
     */
    public static boolean setBadge(Context context, int badgeCount) {
        // Negative counts return false without calling ShortcutBadger; zero and positive values
        // are passed on and its result is returned.
        if (badgeCount >= 0) {
            return ShortcutBadger.applyCount(context, badgeCount);
        }
        return false;
    }

	/**
	 * Returns the context saved by the last full init call, or null if init has not run.
	 */
	public static Context getContext() {
		return mContext;
	}
}

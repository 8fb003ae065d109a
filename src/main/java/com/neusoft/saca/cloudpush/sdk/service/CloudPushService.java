/*
 * Runs a bound Android service that keeps a push connection to a server and delivers what arrives
 * to client apps as broadcasts. Binder calls from the inner stub, and callbacks from the
 * connection objects, post coded messages to a main-thread handler. The handler decrypts,
 * deduplicates, stores and routes each message. The stub calls register (login), then password,
 * then connect to the access-node URL that the login reply returns. The password and salt maps and
 * the database are shared: the stub fills the maps, and the handler reads them and reads and
 * writes stored rows.
 */
package com.neusoft.saca.cloudpush.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;
import com.neusoft.saca.cloudpush.sdk.database.AppInfoTable;
import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.database.MessageEncTable;
import com.neusoft.saca.cloudpush.sdk.database.MessageTable;
import com.neusoft.saca.cloudpush.sdk.heartbeat.HeartbeatService;
import com.neusoft.saca.cloudpush.sdk.http.ConnectionListener;
import com.neusoft.saca.cloudpush.sdk.http.HTTPPersistentConnection;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.message.AckMessage;
import com.neusoft.saca.cloudpush.sdk.message.CloudPushMessage;
import com.neusoft.saca.cloudpush.sdk.message.ContentObj;
import com.neusoft.saca.cloudpush.sdk.message.MessageType;
import com.neusoft.saca.cloudpush.sdk.message.OfflineMessageResp;
import com.neusoft.saca.cloudpush.sdk.reconnect.ReconnectService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.task.FileDownloadTask;
import com.neusoft.saca.cloudpush.sdk.task.LoadVideoImageTask;
import com.neusoft.saca.cloudpush.sdk.task.OfflineMsgUpdateTask;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.sdk.util.EncryptUtil;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.neusoft.saca.cloudpush.sdk.util.PathUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 *
 * 说明: 推送服务
 *
 */
public class CloudPushService extends Service {
	private static final String TAG = "CloudPushService";
	private static int notifyId = 0;// 消息ID

	/**
	 * Set to true in onCreate. The connect call passes this field to the connection, not its own
	 * isSocket argument.
	 */
	private boolean isSocket;
	private CloudPushServiceImpl cloudPushImpl;
	private Context mContext;

	// 启动heart beat服务（心跳机制）
	private HeartbeatService startHeartbeat = null;
	/**
	 * Each heartbeat and reconnect object is run as a Runnable on a fresh thread whenever it is
	 * used. The instances built with true run when a connection is lost or torn down. The start
	 * instances run after a received message or a successful connection.
	 */
	private HeartbeatService stopHeartbeat = null;

	// 开启断线重连服务
	private ReconnectService startReconnect = null;
	private ReconnectService stopReconnect = null;

	/**
	 * Values of Message.what that the stub posts to the handler; the switch in handleMessage picks
	 * the broadcast path from them.
	 */
	private final int WHAT_NOTIFICATION_MESSAGE = 1;
	private final int WHAT_NOTIFICATION_FAILURE = 2;
	private final int WHAT_NOTIFICATION_SUCCESS = 3;
	private final int WHAT_NOTIFICATION_UNREGISTER = 4;
	private final int WHAT_NOTIFICATION_REGISTER = 5;
	private final int WHAT_NOTIFICATION_OFFLINE_MSG = 6;

    /**
     * Created lazily by getAppIcon or getStartIntent, from the context passed to whichever runs
     * first.
     */
    private PackageManager mPackageManager = null;
    
    /**
     * Built once, on the first offline-message batch, from the server URL stored in the database;
     * later batches reuse it.
     */
    HTTPPersistentConnection offlineOkSender = null;
    
    private CloudPushDatabaseManager mDbmanager = null;
    private String mMessageTitle = "New Message";

    /**
     * Maps appKey to a two-slot array: slot 0 is the current password and slot 1 the new one,
     * taken from a PASSWORD reply. mapSalt keeps salts in the same layout.
     */
    private Map<String, String[]> mapPwd = new HashMap<String, String[]>();
    private Map<String, String[]> mapSalt = new HashMap<String, String[]>();
	
	public CloudPushService() {
	}

	@Override
	public void onCreate() {
	    cloudPushImpl = new CloudPushServiceImpl();

		// Both pairs are built once per service instance and reused for every start and stop
		// request.
		startHeartbeat = new HeartbeatService(getApplicationContext(), false);
		stopHeartbeat = new HeartbeatService(getApplicationContext(), true);

		startReconnect = new ReconnectService(getApplicationContext(), false);
		stopReconnect = new ReconnectService(getApplicationContext(), true);
		
		mContext = this;
		isSocket = true;

        mDbmanager = CloudPushDatabaseManager.getInstance(getApplicationContext());
        // Asks the database manager to delete messages on each service start, before any binder
        // call arrives.
        mDbmanager.deleteMessage();
        mMessageTitle = "CloudPush通知消息";
		
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Clients receive the AIDL stub; CloudPushServiceBinder is not what this returns.
		return cloudPushImpl;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		CPLog.i(TAG, "onDestroy");

		// The stub's disconnect runs off the main thread, after super.onDestroy has already run.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Prepares a Looper so Handler-based code on this thread can be created.
				// Looper.loop is never called, so the thread ends once disconnect returns.
				Looper.prepare();

				// 关闭接收消息
				try {
					if (cloudPushImpl != null) {
						cloudPushImpl.disconnect();
						cloudPushImpl = null;
					}
				} catch (RemoteException e) {
					CPLog.e(TAG, "onDestroy", e);
				}
			}
		}).start();
	}

	/**
	 * Local-binder pattern: getService returns the enclosing service instance to code in the same
	 * process.
	 */
	public class CloudPushServiceBinder extends Binder {
		/**
		 * get CloudPushService object
		 * @return
		 */
		CloudPushService getService() {
			return CloudPushService.this;
		}
	}
	
	/**
	 * Falls back to the system info icon when the resolved package cannot be found. Because
	 * getPkgNameByAppKey never returns null, an unknown appKey yields this app's own icon.
	 */
	private int getAppIcon(Context context, String appKey){
		int icon = android.R.drawable.ic_dialog_info;
        String packageName = getPkgNameByAppKey(context, appKey);
		
		PackageInfo packageInfo = null;
        if (mPackageManager == null) {
        	mPackageManager = context.getPackageManager();
        }
        
		try {
			packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			icon = packageInfo.applicationInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			CPLog.e(TAG, "Could'nt retrieve package:" + packageName);
			packageInfo = null;
		}
		
        return icon;
	}
	
    /**
     * Same lookup as the complete-matching variant, but it falls back to this app's package name
     * instead of returning null.
     */
    private String getPkgNameByAppKey(Context context, String appKey) {
        String pkgName = getPkgNameByAppKeyCompleteMatching(context, appKey);
        if (pkgName == null) {
            pkgName = context.getPackageName();
        }
        return pkgName;
    }
	
    /**
     * Returns null when appKey is null or when no AppInfoTable row (written by register) names a
     * package for it. The handler uses this null to skip broadcasting.
     */
    private String getPkgNameByAppKeyCompleteMatching(Context context, String appKey) {
    	String pkgName = null;
        if (null != appKey) {
        	AppInfoTable ai = mDbmanager.findAppInfo(appKey);
            if (ai != null && ai.getPackageName() != null) {
                pkgName = ai.getPackageName();
            }
        }

        return pkgName;
    }
    
    /**
     * Returns the package's launcher intent, or an empty Intent when the package has none.
     */
    private Intent getStartIntent(Context context, String appKey) {
        String packageName = getPkgNameByAppKey(context, appKey);
        
        if (mPackageManager == null) {
        	mPackageManager = context.getPackageManager();
        }
        
        Intent intent = mPackageManager.getLaunchIntentForPackage(packageName);
        if(intent == null){
        	intent = new Intent();
        }
        return intent;
    }
    
    /**
     * index must be 0 (current) or 1 (new), because the arrays have two slots. A slot stays null
     * if the PASSWORD reply carried only one part, and null is also returned when no reply has
     * been seen for appKey.
     */
    private String getPasswd(String appKey, int index) {
    	String[] arrc = mapPwd.get(appKey);
    	if (arrc == null) {
    		return null;
    	}
    	return arrc[index];
    }
    
    /**
     * Same layout and rules as getPasswd, read from mapSalt.
     */
    private String getSalt(String appKey, int index) {
    	String[] arrc = mapSalt.get(appKey);
    	if (arrc == null) {
    		return null;
    	}
    	return arrc[index];
    }

    /**
     * Implements the AIDL interface for clients and the listener interface for its own
     * connections. Every outgoing request replaces the single register connection, and replies
     * come back through onSuccessful or onError. The flags record the lifecycle of the persistent
     * connection.
     */
    private class CloudPushServiceImpl extends ICloudPushService.Stub implements ConnectionListener {
		// for push service
        private HTTPPersistentConnection sender = null;
        private HTTPPersistentConnection register = null;
		private HTTPPersistentConnection connection = null;
		
		// 已连接
		private boolean isConnected = false;
		// 已注销
		private boolean isUnRegister = false;
        /**
         * Set by connect before a new connection starts. Only onError, a CONNECTION or
         * RECONNECTION success, or an UNREGISTER success clears it again.
         */
        private boolean isConnecting = false;
		
		/**
		 * CloudPushServiceImpl constructor.
		 */
		public CloudPushServiceImpl() {
		}
		
		// 终止连接
		public synchronized void disconnect() throws RemoteException {
			// 停止心跳机制
			new Thread(stopHeartbeat).start();
			// 停止断线重连
			new Thread(stopReconnect).start();

			// register and sender are only dropped; stop is called solely on the persistent
			// connection.
			try {
				// close
				// close http connection.
				if(register != null){
					register = null;
				}
				if(sender != null){
					sender = null;
				}

				if(connection != null){
					connection.stop();
					connection = null;
				}
				
			    CPLog.v(TAG, "stop listen success!");
			}
			catch(Exception e){
				// Even when stop throws, the reference is cleared, so a later connect still builds
				// a new connection.
				connection = null;
			CPLog.e(TAG, "stop listen error: ", e);
			}
			
			// 更新已连接属性
			isConnected = false;
		}
		
		/**
		 * 是否连接
		 */
		public boolean isConnected() {
			return isConnected;
		}
		
		/**
		 * 向服务器发送心跳
		 */
		public void heartbeat() throws RemoteException {
			CPLog.d(TAG, "heartbeat begin");
			// A connection counts as live only if it exists and has not stopped; otherwise the
			// else branch restarts via reconnect.
			if (connection != null && !connection.isStoped()) {
				CPLog.d(TAG, "check heartbeat from server.");
				// A failed heartbeat tears the connection down through disconnect, which already
				// starts a stop-heartbeat thread, and then schedules a reconnect.
				if (!connection.heartbeat()) {
					CPLog.d(TAG, "server is timeout...");
					disconnect();

					// 停止心跳机制
					new Thread(stopHeartbeat).start();

					// 重新连接服务
					new Thread(startReconnect).start();
				}
			} else {
				new Thread(stopHeartbeat).start();

				new Thread(startReconnect).start();

				CPLog.d(TAG, "connection is null or stoped. restart connect...");
			}
		}
		
		public void onMessage(String message) {

			Message msg = handler.obtainMessage();
			// The heartbeat marker is replaced with a small JSON text before posting. Every
			// received message, heartbeat or not, restarts the heartbeat runnable.
			if (!"EXTRA_HEART_BEAT".equals(message)) {
				msg.obj = message;
			} else {
				msg.obj = "{ok:1}\r\n";
			}
			msg.what = WHAT_NOTIFICATION_MESSAGE;
			handler.sendMessage(msg);

			new Thread(startHeartbeat).start();
		}
		
		/**
		 * The error text is posted as FAILURE, which the handler only logs. State is then reset so
		 * that connect may start again once reconnect calls it.
		 */
		public void onError(BaseException e) {
			Message msg = handler.obtainMessage();
			msg.obj = e.getMessage();
			msg.what = WHAT_NOTIFICATION_FAILURE;
			handler.sendMessage(msg);

			isConnecting = false;
			isConnected = false;

			// 停止心跳机制
			new Thread(stopHeartbeat).start();

			// 开启断线重连
			new Thread(startReconnect).start();
		}
		
		@Override
		public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
		}
		
		/**
		 * Synchronized with password and connect, so two requests cannot swap the register field
		 * at once. Always returns 0; the outcome arrives later through the listener.
		 */
		public synchronized int register(String url, RegInfo regInfo) {
			if (register != null) {
				register = null;
			}
			// The registration connection carries empty token and verification values; only the
			// persistent connection built in connect gets real ones.
			register = new HTTPPersistentConnection(url, "", "");
			register.setOnConnectionListener(this);
			regInfo.setDefaultManuFacturer(CommonUtil.getDefaultManuFacturer(mContext));
			register.login(regInfo);
			
			// Records the appKey-to-package pair once. An existing row is kept, so a later
			// registration with another package name does not overwrite it.
			AppInfoTable aiFromDb = mDbmanager.findAppInfo(regInfo.getAppKey());
			if (aiFromDb == null || aiFromDb.getAppKey() == null) {
				AppInfoTable ai = new AppInfoTable();
				ai.setAppKey(regInfo.getAppKey());
				ai.setPackageName(regInfo.getAppPackageName());
				mDbmanager.insert(ai);
			}
			return 0;
		}
		
		/**
		 * The reply fills mapPwd and mapSalt in the PASSWORD branch of onSuccessful. Returns 0
		 * regardless of outcome.
		 */
		public synchronized int password(String url, RegInfo regInfo) {
			if (register != null) {
				register = null;
			}
			register = new HTTPPersistentConnection(url, "", "");
			register.setOnConnectionListener(this);
			register.password(regInfo);
			return 0;
		}
		
		/**
		 * Unlike register and password, this method is not synchronized. The reply is handled in
		 * the UNREGISTER branch of onSuccessful.
		 */
		public int unregister(String url, RegInfo regInfo) {
			if (register != null) {
				register = null;
			}
			register = new HTTPPersistentConnection(url, "", "");
			register.setOnConnectionListener(this);
			register.unregister(regInfo);
			return 0;
		}

		/**
		 * 开始连接
		 * 
		 * @param url
		 * @param isSocket
		 */
		public synchronized int connect(String url, String deviceToken, String verificationCode, boolean isSocket) throws RemoteException {
			// Example: connection null, url and token non-empty, isConnecting false leads to
			// disconnect and then a new connection. If isConnecting is true but isConnected is
			// also true, the else branch still rebuilds. Only the state where a connection is in
			// progress and not yet connected is skipped.
			if (connection == null || connection.isStoped()) {
				// url或deviceToken不能为空
				if (!StringUtil.isEmpty(url) && !StringUtil.isEmpty(deviceToken)) {
					if (isConnecting && !isConnected) {// 已经在连接中
						CPLog.i(TAG, "connecting...");
					} else {
						// disconnect后再启动，重用自动重连
						CPLog.d(TAG, "before connecting, disconnect old connection.");
						// disconnect stops any old heartbeat and reconnect and clears isConnected
						// before the new attempt.
						disconnect();
						isConnecting = true;
						
						connection = new HTTPPersistentConnection(url, deviceToken, verificationCode);
						connection.setOnConnectionListener(this);
						// The outer field is passed here. The LOGIN branch calls this method with
						// false, but that value does not reach start.
						connection.start(CloudPushService.this.isSocket);
					}
				}
				// url或deviceToken为空
				else {
					CPLog.i(TAG, "connect url/deviceToken is oempty");
				}
			}
			// connection已经创建并且在运行状态
			else {
				CPLog.i(TAG, "connection is null or IS NOT STOP.");
			}
			return 0;
		}

		/**
		 * Only drops the reference and hands recovery to the reconnect runnable; isConnecting and
		 * isConnected are left as they are.
		 */
		public void onConnectionClosed() {
			connection = null;
			// 停止心跳机制
			new Thread(stopHeartbeat).start();

			// 开启断线重连机制
			new Thread(startReconnect).start();
		}

		/**
		 * Each branch sets message and notifyid, and all branches end by posting one handler
		 * message and stopping reconnect. notifyid defaults to SUCCESS, which no handler case
		 * matches, so plain acknowledgements such as CONNECTION or PASSWORD are only logged.
		 */
		@Override
		public void onSuccessful(ConnectionType methodName, String result) {
			Message msg = null;
			String message = "";
			int notifyid = WHAT_NOTIFICATION_SUCCESS;
			if(ConnectionType.LOGIN.equals(methodName)) {
				Gson gson = new Gson();
				AckMessage response = gson.fromJson(result, AckMessage.class);
				if(response != null) {
					// A reply that arrives while a live connection exists changes nothing beyond
					// the log; the post then carries an empty message with the SUCCESS code.
					if (connection != null && !connection.isStoped()) {
						CPLog.d(TAG, "already connected the server : "
								+ response.getAccessNodeURL());
					} else {
						try {
							CPLog.d(TAG, "connect to access node server:" + response.getAccessNodeURL());
							String recvUrl = response.getAccessNodeURL();

							// 注册成功的消息
							message = "register successed. url=" + recvUrl;
							
							CommonUtil.getDeviceToken(mContext);
							// The device token and access-node URL from the reply are saved before
							// connecting. The raw reply becomes the REGISTER payload, which the
							// handler parses again for its appKey.
							String deviceToken = response.getDeviceToken();
							CommonUtil.setDeviceToken(response.getDeviceToken());
							notifyid = WHAT_NOTIFICATION_REGISTER;

							// 把服务器的应答交给handler
							message = result;
							
							CommonUtil.setConnectionURL(recvUrl);
							
							// 开始连接
							connect(recvUrl, deviceToken, response.getVerificationCode(), false);
						}
						catch(RemoteException re){
							CPLog.e(TAG, "error", re);
			                
						}
					}
				}
			}
			else if(ConnectionType.PASSWORD.equals(methodName)){
				// Example reply values: a pwd of "x:y" sets slot 0 to x and slot 1 to y, while "x"
				// alone sets only slot 0 and keeps any earlier slot 1.
				Gson gson = new Gson();
				AckMessage response = gson.fromJson(result, AckMessage.class);
				if(response != null){
					String appKey = response.getAppKey();
					
					String pwd = response.getPwd();
					// The array for an appKey is created on first use and then updated in place,
					// so slots not in this reply keep their values.
					String[] arrc = mapPwd.get(appKey);
					if (arrc == null) {
						arrc = new String[2];
						mapPwd.put(appKey,	arrc);
					}
					if (pwd != null) {
						// 临时密码
						String[] cha = pwd.split(":");
						arrc[0] = cha[0]; // 当前密码

						if (cha.length > 1) {
							arrc[1] = cha[1]; // 新密码
						}
					}

					String salt = response.getSalt();
					arrc = mapSalt.get(appKey);
					if (arrc == null) {
						arrc = new String[2];
						mapSalt.put(appKey, arrc);
					}
					if (salt != null) {
						String[] cha = salt.split(":");
						arrc[0] = cha[0]; // 当前盐值

						if (cha.length > 1) {
							arrc[1] = cha[1]; // 新盐值
						}
					}
					
					// Every stored message that failed to decrypt is posted again as a new
					// message, so the handler retries it with the new keys. Each failed retry
					// bumps its counter.
					List<MessageEncTable> messageEncList = mDbmanager.findMessageEnc();
		            if(messageEncList != null){
		                int cnt = messageEncList.size();
		                for(int i = 0; i < cnt; i++){
		                    Message msgDecr = handler.obtainMessage();
		                    msgDecr.obj = messageEncList.get(i).getContent();
		                    msgDecr.what = WHAT_NOTIFICATION_MESSAGE;
		                    handler.sendMessage(msgDecr);
		                }
		            }
				}
			}
			else if(ConnectionType.CONNECTION.equals(methodName) || ConnectionType.RECONNECTION.equals(methodName)){
				// Connected state begins here and heartbeats start. The CONNECTION and
				// RECONNECTION replies differ only in the type they carry.
				isConnecting = false;
				isConnected = true;

				message = "connection/reconnection server ok.";
				CPLog.d(TAG, "connection/reconnection server ok.");
				// 向服务器发送心跳
				new Thread(startHeartbeat).start();
			}
			else if(ConnectionType.UNREGISTER.equals(methodName)){
			    // Clears the stored device token and stops both heartbeat and reconnect. The raw
			    // reply is posted as UNREGISTER so the handler can read its appKey.
			    isConnecting = false;
                CommonUtil.setDeviceToken(null);
				notifyid = WHAT_NOTIFICATION_UNREGISTER;
				message = result;
				new Thread(stopHeartbeat).start();
				new Thread(stopReconnect).start();

				CPLog.d(TAG, result);
			}
			
			// Shared tail of every branch: post the chosen payload, then stop reconnect, even
			// after an UNREGISTER that already stopped it.
			msg = handler.obtainMessage();
			
			// 更新信息
			msg.obj = message;
			msg.what = notifyid;

			// 向handler发送消息
			handler.sendMessage(msg);
			
			// 停止断线重连服务
			new Thread(stopReconnect).start();
		}

		/**
		 * Neither argument is used; the call only sends an acknowledgement on the current
		 * persistent connection, if one exists.
		 */
		@Override
		public int sendMessage(String url, com.neusoft.saca.cloudpush.sdk.service.aidl.Message message) {
			if (connection != null) {
				connection.sendAck();
			}
			return 0;
		}

		@Override
		public String getDeviceToken() {
			return CommonUtil.getDeviceToken(mContext);
		}

		@Override
		public void setDebug(boolean debug) {
			CommonUtil.setDebugMode(debug);
		}

		@Override
		public void onOfflineMsg(String message) {
			OfflineMessageResp resp = JsonUtil.fromJson(message, OfflineMessageResp.class);
			// Batches that fail to parse or that list no message IDs are dropped. Otherwise the
			// current device token is attached before the batch goes to the handler.
			if (resp != null && resp.getMessageIds() != null && resp.getMessageIds().size() != 0) {
				resp.setDeviceToken(CommonUtil.getDeviceToken(mContext));
				Message msg = handler.obtainMessage();
				msg.obj = resp;
				msg.what = WHAT_NOTIFICATION_OFFLINE_MSG;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the service, which
	 * for a Service is the main thread. All connection callbacks are therefore serialized here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
	        /// 提示(Messge)
	        boolean sendBrodcast = false;
	        // 提示(Messge - UNREGISTER)
	        boolean sendBrodcastForUnRegister = false;
	        // 提示(Messge - REGISTER)
	        boolean sendBrodcastForRegInfo = false;
	        // 提示(从服务器获取新消息)
	        boolean offline = false;

			String receverMsg = "";
			// Only MESSAGE, REGISTER and UNREGISTER set sendBrodcast, and only OFFLINE_MSG sets
			// offline. FAILURE and SUCCESS reach just the log line below.
			switch (message.what) {
			case WHAT_NOTIFICATION_MESSAGE:
				sendBrodcast = true; // 提示(Messge)
	            sendBrodcastForUnRegister = false;
	            sendBrodcastForRegInfo = false;
	            offline = false;
				break;
			case WHAT_NOTIFICATION_FAILURE:
				sendBrodcast = false;
	            sendBrodcastForUnRegister = false;
	            sendBrodcastForRegInfo = false;
	            offline = false;
				break;
			case WHAT_NOTIFICATION_UNREGISTER:
				sendBrodcast = true; // 提示(Messge)
	            sendBrodcastForUnRegister = true; // 提示(Messge - UNREGISTER)
	            sendBrodcastForRegInfo = false;
	            offline = false;
				break;
			case WHAT_NOTIFICATION_REGISTER:
				sendBrodcastForRegInfo = true; // 提示(Messge - REGISTER)
	            sendBrodcast = true; // 提示(Messge)
	            sendBrodcastForUnRegister = false;
	            offline = false;
				break;
	        case WHAT_NOTIFICATION_OFFLINE_MSG:
	            offline = true; // 提示(从服务器获取新消息)
	            sendBrodcast = false;
	            sendBrodcastForUnRegister = false;
	            sendBrodcastForRegInfo = false;
	            break;
			}

			// 接收服务器发送过来的消息
			CPLog.d(TAG, "receverMsg=" + message.obj);
			if (sendBrodcast) {
		        boolean needAppActive = false;
				receverMsg = String.valueOf(message.obj);
                /**
                 * 送信
                 */
                CloudPushMessage msgRes = JsonUtil.fromJson(receverMsg, CloudPushMessage.class);
                final Intent intent = new Intent();
                
                // Register and unregister payloads are kept out of the message path even when they
                // parse with non-empty content; they take the else branch instead.
                boolean isMsgRes = (msgRes != null)
                        && (!StringUtil.isEmpty(msgRes.getContent()))
                        && (!sendBrodcastForRegInfo)
                        && (!sendBrodcastForUnRegister);
	            if (isMsgRes) {
                    String appkey = msgRes.getAppKey();
                    long msgId = Long.valueOf(msgRes.getMessageId());
                    boolean result = true;
                    // Only payloads flagged with encrypt 1 are decrypted; any other value goes
                    // straight to deduplication.
                    if (1 == msgRes.getEncrypt()) {
                        String tit = msgRes.getTitle();
                        String con = msgRes.getContent();
                        String ext = msgRes.getExtras();
						String android_ext = msgRes.getAndroidExtras();

                        // Decryption first tries the current key pair (slot 0). If the content
                        // fails, it switches to the new pair (slot 1).
                        String pwd = getPasswd(appkey, 0);
                        String salt = getSalt(appkey, 0);

                        if (pwd != null) {
                            String decCon = EncryptUtil.decryptData(con, pwd, salt);
                            if (decCon == null) {
                                pwd = getPasswd(appkey, 1);
                                salt = getSalt(appkey, 1);
                            }
                            // This pwd may be slot 0 (first try succeeded) or slot 1. The content
                            // is decrypted again here, along with title, extras and Android
                            // extras, all with the same pair.
                            if (pwd != null) {
                                decCon = EncryptUtil.decryptData(con, pwd, salt);
                                String decTit = EncryptUtil.decryptData(tit, pwd, salt);
                                String decExt = EncryptUtil.decryptData(ext, pwd, salt);
                                String decAndroExt = EncryptUtil.decryptData(android_ext, pwd, salt);
                                
                                
                                // Only on success is the payload re-serialized with the plain
                                // fields. On failure receverMsg keeps the encrypted JSON that is
                                // stored below.
                                if (decCon != null) {
                                    msgRes.setTitle(decTit);
                                    msgRes.setContent(decCon);
                                    msgRes.setExtras(decExt);
                                    msgRes.setAndroidExtras(decAndroExt);
                                    receverMsg = JsonUtil.toJson(msgRes);
                                }
                                else {
                                    result = false;
                                    msgRes.setTitle("!!Decrypt Data Error!!");
                                }
                            }
                            else {
                                result = false;
                            }
                        }
                        else {
                            result = false;
                        }

                        
                        int retry = 0;
                        // Any earlier failure row for this message is removed whether or not this
                        // attempt succeeded. Its counter plus one becomes the retry number for a
                        // new row.
                        MessageEncTable meFromDb = mDbmanager.findMessageEnc(appkey, msgId);
                        if(meFromDb != null){
	                        retry = meFromDb.getTime()+1;
	                        long recordId = meFromDb.getId();
	                        mDbmanager.delete(meFromDb, (int)recordId);
                        }
                        // Example: the first failure stores retry 0, and each password-driven
                        // replay adds one. Failures with retry 0 through 3 broadcast a password
                        // request and stop here. At retry 4 the message falls through and is
                        // stored and broadcast still encrypted.
                        if (!result) {
                            /**
                             * 复号失败
                             * 保存到文本库
                             */
                            MessageEncTable me = new MessageEncTable();
                            me.setMsgId(msgId);
                            me.setAppKey(appkey);
                            me.setContent(receverMsg);
                            me.setReceiveTime(Calendar.getInstance().getTimeInMillis());
                            me.setTime(retry);
                            mDbmanager.insert(me);
                            // The password broadcast goes out without a target package, and
                            // handling ends here until a PASSWORD reply replays the stored row.
                            if(retry <= 3){
	        		            /**
	        		             * 广播至activity
	        		             */
	    		                intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_PASSWORD");
	    		    			CloudPushService.this.getApplicationContext().sendBroadcast(intent);
	    		    			return;
                            }
                        }
                    }
                
                    // A row with the same appKey and message ID means the message was already
                    // delivered, so the duplicate is dropped.
                    MessageTable msgFromDb = mDbmanager.findMessage(appkey, msgId);
                    if(msgFromDb == null){
                        MessageTable mt = new MessageTable();
                        mt.setMsgId(msgId);
                        mt.setAppKey(appkey);
                        mt.setContent(receverMsg);
                        mt.setReceiveTime(Calendar.getInstance().getTimeInMillis());
                        mDbmanager.insert(mt);

		                /**
		                 * CloudPushService广播至Activity
		                 */
		                intent.setAction("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED");
		                intent.putExtra("APPKEY", appkey);
		                intent.putExtra("EXTRA_MESSAGE", receverMsg);
		                intent.putExtra("EXTRA_NOTIFICATION_ID", msgId);
                    } else {
                        // 消息Id 循环,剔除重复
                        return;
                    }
                    
	                if(!StringUtil.isEmpty(msgRes.getTitle())){
	                }

                    // The type decides the action. Text, user-defined and command types share
                    // MESSAGE_RECEIVED, notification uses NOTIFICATION_RECEIVED, and media types
                    // start downloads that receive the intent.
                    MessageType mt = MessageType.valueOf(msgRes.getType());
                    switch(mt) {
                    case TXT:
                    case USERDEF:
                    case COMMAND:
                        final String title = msgRes.getTitle();
                        
                        /**
                         * CloudPushService广播
                         */
                        intent.setAction("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED");
                        break;
                    case NOTIFICATION:
                        /**
                         * 系统通知送信成功
                         */
                        String content = msgRes.getContent();
                        
			    		/**
			    		 * 广播至activity
			    		 */
			            intent.setAction("com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED");
                        break;
                    case WEBLINK:
                    case IMAGE:
                    case VIDEO:
                    	// Stays true only if every data item has a URL. A parse failure or an
                    	// empty list also leaves it true, with no task started.
                    	boolean sendOk = true;
                        ContentObj cont = JsonUtil.fromJson(msgRes.getContent(), ContentObj.class);
                        if (cont != null) {
                            List<ContentObj.DataObj> dataList = cont.getDataList();
                            if ((dataList != null) && (dataList.size() > 0)) {
                            	int size = dataList.size();
                                for (int cnti = 0; cnti < size; ++cnti) {
                                    // Video items take their main URL and a video-thumbnail path;
                                    // web-link and image items take the thumbnail URL and a path
                                    // built from the type and the URL.
                                    if (MessageType.VIDEO.equals(mt)) {
                                        String url = dataList.get(cnti).getMainUrl();
                                        if (url == null) {
                                            sendOk = false;
                                            continue;
                                        }
                                        
                                        String pathFile = PathUtil.getLocalPathFileVideoThn(appkey, msgId);
                                        /**
                                         * 下载视频缩略图
                                         */
                                        LoadVideoImageTask mLoadVideoImageTask = new LoadVideoImageTask(CloudPushService.this.mContext.getApplicationContext(),
                                            intent, url, pathFile, 160, 160);
                                        // Each task gets the same intent object, so its extras and
                                        // action are shared by every download of this message.
                                        mLoadVideoImageTask.execute();

                                    } else {
                                        String url = dataList.get(cnti).getThumbnailUrl();
                                        if (url == null) {
                                            sendOk = false;
                                            continue;
                                        }
                                        
                                        String pathFile = PathUtil.getLocalPathFile(mt, appkey, msgId, url);
                                        /**
                                         * 从服务器下载文件
                                         */
                                        FileDownloadTask mFileDownloadTask = new FileDownloadTask(CloudPushService.this.mContext.getApplicationContext(), intent, url, pathFile);
                                        mFileDownloadTask.execute();
                                        
                                    }
                                }
                            }
                        }
                        // When all media items had URLs, the broadcast below is skipped and only
                        // the tasks hold the intent. If any item lacked one, the message is
                        // broadcast here as for other types.
                        needAppActive = sendOk;
                        break;
                    }

                    
                    /**
                     * 广播至应用
                     */
                    if (!needAppActive) {
                        // The broadcast is limited to the package registered for this appKey. With
                        // no registered package nothing is sent, even though the message is
                        // already stored.
                        String pkgName = getPkgNameByAppKeyCompleteMatching(CloudPushService.this.mContext, appkey);
                        if (pkgName != null) {
                            intent.setPackage(pkgName);
				                CloudPushService.this.getApplicationContext().sendBroadcast(intent);
                        }
                    }
                    
                } else if(sendBrodcastForUnRegister || sendBrodcastForRegInfo){
    				// The payload is the raw server reply posted by onSuccessful; its appKey picks
    				// the receiving package.
    				AckMessage response = JsonUtil.fromJson(receverMsg, AckMessage.class);
    				String appKey = response.getAppKey();

                	intent.putExtra("EXTRA_MESSAGE", receverMsg);
                    if (sendBrodcastForUnRegister) {
                    	intent.setAction("com.neusoft.saca.cloudpush.sdk.UNREGISTRATION");
                    } else if (sendBrodcastForRegInfo) {
                    	intent.setAction("com.neusoft.saca.cloudpush.sdk.REGISTRATION");
                    	intent.putExtra("DEVICE_TOKEN", CommonUtil.getDeviceToken(mContext));
                    }
                    intent.putExtra("APPKEY", appKey);
                    String packageName = getPkgNameByAppKeyCompleteMatching(CloudPushService.this.mContext, appKey);
                    intent.setPackage(packageName);
                    CloudPushService.this.getApplicationContext().sendBroadcast(intent);
                }
	        }
	        // Offline batches are independent of the broadcast flags and only come from
	        // onOfflineMsg.
	        if (offline) {
	            if(offlineOkSender == null){
	                CloudPushDatabaseManager dbManager = CloudPushDatabaseManager.getInstance(CloudPushService.this.mContext);
	                String serverIP = dbManager.getServerUrl();
                    String url = CommonUtil.getOfflineURL(mContext, serverIP);
                    String applicationKey = CommonUtil.getDeviceToken(mContext);
	                offlineOkSender = new HTTPPersistentConnection(url, "", "");
	            }

	            // A new cached pool per batch runs the update task off the main thread; shutdown
	            // lets the submitted task finish and then frees the pool.
	            ExecutorService mExecutorService = Executors.newCachedThreadPool();
	            OfflineMsgUpdateTask mFutureTask = new OfflineMsgUpdateTask(offlineOkSender, (OfflineMessageResp)message.obj);
	            mExecutorService.submit(new FutureTask(mFutureTask));
	            mExecutorService.shutdown();
	        }

		}
	};
}

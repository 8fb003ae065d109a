/*
 * Keeps the binding to CloudPushService and passes work to it. onCreate registers the alarm
 * receiver and starts the bind. onStartCommand handles an intent that carries EXTRA_CONTROL_URL at
 * once if the service is bound; otherwise it stores the intent in pendingRequest, and
 * onServiceConnected replays it. Only the latest unbound request is kept, so a second one that
 * arrives before the bind completes replaces the first. handleRequest builds a RegInfo from the
 * extras and chooses unregister, then password, then register.
 */
package com.neusoft.saca.cloudpush.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;

/**
 * The service SacaCloudPush.init starts: it binds CloudPushService and hands it each init request
 * (register, password or unregister, from the intent extras), and answers the SDK's alarms and
 * broadcasts: heartbeat, reconnect, and a password request when a message could not be decrypted.
 */
public class CloudPushManager extends Service {
	private static final String TAG = "CloudPushManager";

	/**
	 * Null until the bind completes and again after a disconnect. Every use checks it first,
	 * except handleRequest, which is only reached once it is set.
	 */
	private ICloudPushService cloudPushService;
	/** the request that arrived before the service was bound */
	private Intent pendingRequest;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cloudPushService = ICloudPushService.Stub.asInterface(binder);
			if (pendingRequest != null) {
				handleRequest(pendingRequest);
				// Cleared after the replay, so a later reconnect of the service does not send the
				// request again.
				pendingRequest = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cloudPushService = null;
		}
	};

	private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if (SacaCloudPush.ACTION_HEART_BEAT.equals(action)) {
					if (cloudPushService != null) {
						// Heartbeats are dropped while the service is not bound.
						cloudPushService.heartbeat();
					}
				} else if (SacaCloudPush.ACTION_RECONNECT.equals(action)) {
					// The SDK logs in again when the service is unbound or its link is down; if
					// the connection is live, the alarm does nothing.
					if (cloudPushService == null || !cloudPushService.isConnected()) {
						SacaCloudPush.resumePush(getApplicationContext());
					}
				} else if (SacaCloudPush.ACTION_PASSWORD.equals(action)) {
					SacaCloudPush.passwordPush(getApplicationContext());
				}
			} catch (RemoteException e) {
				// A failed binder call is only logged; the receiver keeps its registration.
				CPLog.e(TAG, "alarm " + action, e);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(SacaCloudPush.ACTION_HEART_BEAT);
		filter.addAction(SacaCloudPush.ACTION_RECONNECT);
		filter.addAction(SacaCloudPush.ACTION_PASSWORD);
		registerReceiver(alarmReceiver, filter);
		// BIND_AUTO_CREATE creates CloudPushService if needed. The connection callback comes later
		// on the main thread, which is why early requests wait in pendingRequest.
		bindService(new Intent(this, CloudPushService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without the control URL, including the null intent of a sticky restart, only
		// keep the service running.
		if (intent != null && intent.hasExtra(SacaCloudPush.EXTRA_CONTROL_URL)) {
			if (cloudPushService != null) {
				handleRequest(intent);
			} else {
				pendingRequest = intent;
			}
		}
		return START_STICKY;
	}

	private void handleRequest(Intent intent) {
		String url = intent.getStringExtra(SacaCloudPush.EXTRA_CONTROL_URL);
		RegInfo regInfo = new RegInfo(intent.getStringExtra(SacaCloudPush.EXTRA_APPKEY),
				intent.getStringExtra(SacaCloudPush.EXTRA_DEVICE_TOKEN),
				intent.getStringExtra(SacaCloudPush.EXTRA_IMEI), getPackageName());
		regInfo.setAppName(getApplicationInfo().loadLabel(getPackageManager()).toString());
		regInfo.setAliasName(intent.getStringExtra(SacaCloudPush.EXTRA_ALIAS_NAME));
		regInfo.setMail(intent.getStringExtra(SacaCloudPush.EXTRA_MAIL));
		// The service takes the nonparty flag as 1 or 0.
		regInfo.setNonParty(intent.getBooleanExtra(SacaCloudPush.EXTRA_NONPARTY, false) ? 1 : 0);
		try {
			// Read as an Object, so only a real Boolean true turns debug on; a missing key or the
			// string "true" gives false. getExtras is non-null here because hasExtra already
			// passed.
			Object debug = intent.getExtras().get(SacaCloudPush.EXTRA_DEBUG);
			cloudPushService.setDebug(Boolean.TRUE.equals(debug));
			// Unregister wins over password when both flags are set; with neither flag the request
			// registers.
			if (intent.getBooleanExtra(SacaCloudPush.EXTRA_UNREGISTER, false)) {
				cloudPushService.unregister(url, regInfo);
			} else if (intent.getBooleanExtra(SacaCloudPush.EXTRA_PASSWORD, false)) {
				cloudPushService.password(url, regInfo);
			} else {
				cloudPushService.register(url, regInfo);
			}
		} catch (RemoteException e) {
			CPLog.e(TAG, "request to " + url, e);
		}
	}

	@Override
	public void onDestroy() {
		// Undoes both steps of onCreate before the superclass tears down.
		unregisterReceiver(alarmReceiver);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

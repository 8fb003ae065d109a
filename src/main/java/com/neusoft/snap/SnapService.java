/*
 * Runs an unbound foreground service that keeps the IM connection alive. onCreate builds a partial
 * wake lock and schedules a repeating wake-up alarm to SnapTickAlarmReceiver every five minutes.
 * onStartCommand reads a "CMD" extra: a missing or empty command counts as TICK, which acquires
 * the wake lock. RESET also acquires the lock and tries an IM reconnect on a background thread.
 * Every start posts the foreground notification. onDestroy releases the lock, cancels the alarm
 * and announces the shutdown by broadcast.
 */
package com.neusoft.snap;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.artnchina.njwl.R;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.receivers.SnapTickAlarmReceiver;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.NetworkUtils;

public class SnapService extends Service {

	/**
	 * Created in onCreate. Acquired without a timeout by TICK and RESET, and released in the shown
	 * code only in onDestroy.
	 */
	PowerManager.WakeLock wakeLock;

	public static int counter = 0;

	private static final String SERVICE_CHANNEL_ID = "snap_service";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	protected void releaseWakeLock() {

		// The isHeld check skips release when nothing is held. A reference-counted wake lock
		// throws if it is released more times than it was acquired.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

	}

	protected void acquireWakeLock() {

		// Checking isHeld keeps the reference count at one, so the single release in onDestroy
		// frees the lock however many commands arrived.
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	protected void scheduleTickAlarm() {
		// First fires at the current time, then every 1000 * 60 * 5 = 300000 ms. RTC_WAKEUP wakes
		// the device for each firing.
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, SnapTickAlarmReceiver.class);
		// The same target, request code 0 and flags are used here and in cancelTickAlarm. The two
		// PendingIntents therefore match, so cancel finds this alarm and a second schedule
		// replaces the first.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 每5分钟触发一次
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				1000 * 60 * 5, pi);
	}

	protected void cancelTickAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, SnapTickAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
	}

	private void tryResetImConnect() {
		Log.i("snap_im",
				"SnapService.tryResetImConnect()" + "=>isNetworkAvailable=" + NetworkUtils.isNetworkAvailable() + ",imconnected="
						+ ImHelper.isConnected());
		// The connection attempt runs off the main thread. The conditions are checked again inside
		// the thread, so the values logged above may differ from those acted on.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ImHelper.canReconnect() && NetworkUtils.isNetworkAvailable()
						&& !ImHelper.isConnected()) {
					Log.i("snap_im",
							"SnapService.tryResetImConnect() do ImHelper.connectToIm() ");
					ImHelper.connectToIm(false);
				}
			}
		}).start();
	}

	@Override
	public void onCreate() {

		super.onCreate();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SnapService");
		scheduleTickAlarm();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// getStringExtra returns null when the extra is absent. That null, an empty string and a
		// null intent all end up as TICK below.
		String type = "";
		if (intent != null) {
			type = intent.getStringExtra("CMD");
		}

		if (type == null || "".equals(type)) {
			type = "TICK";
		}

		if (type.equals("TICK")) {
			acquireWakeLock();
			Log.i("snap_im",
					"SnapService.onStartCommand()" + " TICK invoke.");
		}

		// A separate if, not else-if. A command that is neither TICK nor RESET skips both branches
		// but still reaches the notification code.
		if (type.equals("RESET")) {
			acquireWakeLock();
			tryResetImConnect();
			Log.i("snap_im",
					"SnapService.onStartCommand()" + " RESET invoke.");
		}

		// Android refuses a foreground service without a notification (and id 0): a quiet one is shown.
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. Creating a channel again with the same id
		// does not add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
		}
		startForeground(1, new NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).build());

		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		releaseWakeLock();
		cancelTickAlarm();
		stopForeground(true);
		// Sent after the lock and alarm are released and before super.onDestroy, so receivers hear
		// of the shutdown while the service is still alive.
		sendBroadcast(new Intent("com.neusoft.SnapService.Destory"));
		super.onDestroy();
	}
}

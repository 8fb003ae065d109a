/*
 * Follows the foreground activity through one shared instance, watching its view tree and the
 * accelerometer. onInit obtains the SensorManager, which onResumey needs to register for
 * accelerometer events. onResumey also records the activity and builds an EditBinding on its decor
 * view; onPausey kills that binding and unregisters. The binding runs 2 seconds after creation and
 * after each layout, and while WebSocketServerC reports a started client it hands the activity to
 * ViewInfoNeu, messages handler_ and repeats. Strong shakes near lastUpdateTime call
 * ViewInfoNeu.getBitmap and vibrate for 200 ms.
 */
package com.neusoft.sdk.codeless;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * 创建设备信息类
 * 
 * <pre>
 * 显示行为数据的功能初始化创建对象以及加速度传感器
 * </pre>
 */
public class CreateDeviceViewNeu {
	private SensorManager sensorManager;
	private Vibrator vibrator;
	private Sensor sensor;
	private Activity activity;
	Handler mUiThreadHandler;
	/**
	 * Compared in epoch seconds against currentTimeMillis()/1000, and shakes count only within 60
	 * seconds after it, so with the default 0 none count.
	 */
	public static long lastUpdateTime = 0;
	public static Activity activityTemp = null;
	/**
	 * Receives the arg1 = 1 message from EditBinding.run and must be set before that run finds a
	 * started client.
	 */
	public static Handler handler_ ;
	public static boolean isAddLisenter = false;

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	View rootView = null;
	EditBinding editBinding = null;

	static CreateDeviceViewNeu g_createDeviceView;

	public static synchronized CreateDeviceViewNeu getCreateDeviceView() {
		if (g_createDeviceView == null) {
			g_createDeviceView = new CreateDeviceViewNeu();
		}
		return g_createDeviceView;
	}

	public void onInit(Activity activity) {
		sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);

	}

	public void onResumey(final Activity activity) {
		this.activity = activity;
		activityTemp = activity;
		rootView = CreateDeviceViewNeu.this.activity.getWindow().getDecorView()
				.getRootView();
		mUiThreadHandler = new Handler(Looper.getMainLooper());

		editBinding = new EditBinding(rootView, mUiThreadHandler, activity);

		if (sensorManager != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (sensor != null) {
			sensorManager.registerListener(sensorEventListener, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		}

	}

	public void onPausey(Activity activity) {
		// Requires a prior onResumey, since editBinding starts null.
		editBinding.kill();
		this.activity = activity;

		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	private static class EditBinding implements
			ViewTreeObserver.OnGlobalLayoutListener, Runnable {
		private final WeakReference<View> mViewRoot;
		private final Handler mHandler;
		private boolean mAlive;
		/**
		 * Volatile because kill sets it on the caller's thread while run reads it on the main
		 * looper.
		 */
		private volatile boolean mDying;
		WeakReference<Activity> active;

		public EditBinding(View viewRoot, Handler handler, Activity activity) {
			mViewRoot = new WeakReference<View>(viewRoot);
			mHandler = handler;
			mAlive = true;
			mDying = false;
			active = new WeakReference<Activity>(activity);
			ViewTreeObserver observer = viewRoot.getViewTreeObserver();
			if (observer.isAlive()) {
				observer.addOnGlobalLayoutListener(this);
			}
			ListenOnEvent listenOnEvent = new ListenOnEvent(active.get());
			// Removing first keeps one pending run per binding, so repeated layouts push it 2
			// seconds later instead of queueing several.
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, 2000);
		}

		@Override
		public void onGlobalLayout() {
			ListenOnEvent listenOnEvent = new ListenOnEvent(active.get());
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, 2000);
		}

		@Override
		public void run() {
			if (mAlive) {
				View rootView = mViewRoot.get();
				// After kill, or once the view is collected, the listener is detached, and mAlive
				// false makes later runs do nothing.
				if (rootView == null || mDying) {
					cleanUp();
				} else {
					// Reposts only while a client is started; otherwise the chain waits for the
					// next global layout.
					if (WebSocketServerC.iStart == 1) {
						if (WebSocketServerC.webSocketClient != null) {
							ViewInfoNeu.getViewInfo()
									.setActivity(active.get());
							Message msg = new Message();
							msg.arg1 = 1;
							handler_.sendMessage(msg);
							mHandler.removeCallbacks(this);
							mHandler.postDelayed(this, 2000);
						}
					}
				}
			}
		}

		public void kill() {
			mDying = true;
			mHandler.post(this);
		}

		private void cleanUp() {
			if (mAlive) {
				View rootView = mViewRoot.get();
				if (rootView != null) {
					ViewTreeObserver observer = rootView
							.getViewTreeObserver();
					if (observer.isAlive()) {
						observer.removeGlobalOnLayoutListener(this);
					}
				}
			}
			mAlive = false;
		}
	}

	private SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			float[] values = sensorEvent.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];
			// Readings are in m/s², so a value above 19 on any axis, about twice gravity, counts
			// as a shake.
			if (Math.abs(x) > 19 || Math.abs(y) > 19 || Math.abs(z) > 19) {
				if ((System.currentTimeMillis() / 1000 - lastUpdateTime) <= 60) {
					// Fires once, on the seventh counted shake, because icountV reaches 6 after
					// six increments; nothing in this class resets it afterwards.
					if (icountV == 6) {
						ViewInfoNeu viewInfo = ViewInfoNeu.getViewInfo();
						viewInfo.getBitmap(activity);

						vibrator = (Vibrator) activity.getSystemService("vibrator");
						vibrator.vibrate(200L);
					}
					icountV++;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor accuracySensor, int accuracy) {
		}
	};

	public static int icountV = 0;

	public static void initLisenerT() {
		ListenOnEvent listenOnEvent = new ListenOnEvent(activityTemp);
	}

}

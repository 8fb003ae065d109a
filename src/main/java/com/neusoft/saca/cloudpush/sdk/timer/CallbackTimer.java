/*
 * Schedules a callback through the system alarm service. start() registers a receiver for an
 * action string specific to this instance, builds a broadcast PendingIntent for that action and
 * sets a one-shot or repeating wall-clock alarm at now plus the delay. When the broadcast arrives,
 * the inner receiver calls the ITimerCallback. For a one-shot timer it first drops the
 * PendingIntent and unregisters itself, so start() can be called again. cancel() undoes start()
 * for a pending or repeating timer, and the delay, unit and repeat setters only take effect at the
 * next start().
 */
package com.neusoft.saca.cloudpush.sdk.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.util.concurrent.TimeUnit;

public class CallbackTimer {

	private static String TIME_OUT = "TimeOut";
	private final static String TAG = "CallbackTimer";

	public static int CALL_BACK_TIMER_ERROR_NONE = 0;
	public static int CALL_BACK_TIMER_ERROR_ILLEGAL_ARGUMENTS = 1;
	public static int CALL_BACK_TIMER_ERROR_STARTED = 2;

	private ITimerCallback mCallback = null;
	private long mDelay = 0;
	private TimeUnit mTimeUnit = TimeUnit.MILLISECONDS;
	private boolean mRepeat = false;

	private Context mContext = null;
	private AlarmManager mAlarmManager = null;
	private PendingIntent mIntent = null;
	private String mTag = null;
	// Registered while an alarm is pending and unregistered once it is cancelled or spent, so the
	// context keeps no receiver of a timer that no longer runs.
	private final TimeOutBroadCastReceiver mReceiver = new TimeOutBroadCastReceiver();

	public CallbackTimer(ITimerCallback callback, long delay, TimeUnit unit, boolean repeat, Context context) {

		mContext = context;
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// The hex hash code is appended to "TimeOut" to form the broadcast action, so separate
		// instances normally register for and fire separate actions.
		mTag = Integer.toHexString(this.hashCode());

		mCallback = callback;
		mDelay = delay;;
		mTimeUnit = unit;
		mRepeat = repeat;
	}

	public void setDelay(long delay, TimeUnit unit) {
		mDelay = delay;
		mTimeUnit = unit;
	}

	public void setDelay(long delay) {
		mDelay = delay;
	}

	public void setTimeUnit(TimeUnit unit) {
		mTimeUnit = unit;
	}

	public TimeUnit getDelayTimeUnit() {
		return mTimeUnit;
	}

	public long getDelay() {
		return mDelay;
	}

	public void setRepeat(boolean repeat) {
		mRepeat = repeat;
	}

	boolean isRepeat() {
		return mRepeat;
	}

	public void setCallback(ITimerCallback callback) {
		mCallback = callback;
	}

	/**
	 * Returns CALL_BACK_TIMER_ERROR_STARTED and changes nothing while a PendingIntent is held,
	 * that is, after start() and before cancel() or a one-shot firing; otherwise it arms the alarm
	 * and returns CALL_BACK_TIMER_ERROR_NONE.
	 */
	@SuppressWarnings("deprecation")
	public int start() {
		CPLog.v(TAG, "[start] mTag:" + mTag);
		int error = CALL_BACK_TIMER_ERROR_NONE;
		if (mIntent == null) {
			// The receiver is registered before the alarm is set, so the first broadcast cannot
			// arrive with no listener.
			mContext.registerReceiver(mReceiver, new IntentFilter(TIME_OUT + mTag));
			mIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(TIME_OUT + mTag), 0);
			long delay = getDelayInMills();
			final Time time = new Time();
			time.setToNow();
			// RTC_WAKEUP takes an absolute wall-clock time, so the trigger is now plus the
			// converted delay; for example, 5 SECONDS gives now + 5000 ms.
			long trigerMills = time.toMillis(false) + delay;
			CPLog.v(TAG, "[start] delay:" + delay);
			CPLog.v(TAG, "[start] tiggerMills:" + trigerMills);
			if (mRepeat) {
				// For a repeating timer, the same delay also serves as the interval between later
				// firings.
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, trigerMills, delay, mIntent);
			} else {
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, trigerMills, mIntent);
			}
		} else {
			error = CALL_BACK_TIMER_ERROR_STARTED;
		}
		CPLog.v(TAG, "[start] error:" + error);
		return error;
	}

	public void cancel() {
		CPLog.v(TAG, "[cancel] mItent:" + mIntent);
		if (mIntent != null) {
			// The alarm is cancelled before the receiver is unregistered, and mIntent is cleared
			// last so that start() accepts a new run.
			mAlarmManager.cancel(mIntent);
			mContext.unregisterReceiver(mReceiver);
			mIntent = null;
		}
	}

	/**
	 * Fine units are truncated by integer division; for example, 1,500,000 NANOSECONDS becomes 1
	 * ms and 999 MICROSECONDS becomes 0 ms.
	 */
	private long getDelayInMills() {
		long delay = 0;
		switch (mTimeUnit) {
		case NANOSECONDS:
			delay = mDelay / 1000000;
			break;
		case MICROSECONDS:
			delay = mDelay / 1000;
			break;
		case MILLISECONDS:
			delay = mDelay;
			break;
		case SECONDS:
			delay = mDelay * 1000;
			break;
		case MINUTES:
		case HOURS:
		case DAYS:
			delay = mTimeUnit.toMillis(mDelay);
			break;
		}
		return delay;
	}

	class TimeOutBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			CPLog.v(TAG, "[onReceive] mTag:" + mTag);
			// State is cleared before the callback runs, so a callback can call start() again to
			// re-arm a one-shot timer; repeating timers stay registered until cancel().
			if (!mRepeat) {
				mIntent = null;
				mContext.unregisterReceiver(this);
			}

			if (mCallback != null) {
				mCallback.timedOut(CallbackTimer.this);
			}

		}

	}
}

/*
 * Either schedules or cancels a repeating heartbeat broadcast through AlarmManager, depending on
 * the stop flag passed to the constructor. Both branches build the same broadcast PendingIntent
 * (same action, request code 0, no flags). That match is what lets the cancel in either branch
 * find the alarm that register set.
 */
package com.neusoft.saca.cloudpush.sdk.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

public class HeartbeatService implements Runnable {

    private static final String TAG = "HeartbeatService";

    private Context context;
    private static boolean registered = false;
    /**
     * One minute in milliseconds, used both as the delay before the first broadcast and as the
     * repeat period.
     */
    private int heartbeatInterval = 1000 * 60;
    private boolean stop = false;

    public HeartbeatService(Context context, boolean stop) {
        this.context = context;
        this.stop = stop;
    }

    @Override
    public void run() {
        if (stop) {
            unregister(context);
        } else {
            register(context);
        }
    }

    private synchronized void register(Context context) {
        CPLog.d(TAG, "start Heartbeat alarm.");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        // Clears any alarm already set for this intent before the new one is scheduled, so running
        // the task again replaces the alarm instead of adding another.
        am.cancel(pendingIntent);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device
        // when the alarm is due.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + heartbeatInterval,
                heartbeatInterval, pendingIntent);
    }

    private void unregister(Context context) {
        CPLog.d(TAG, "stop heartbeat alarm.");
        Intent intent = new Intent();
        intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

}

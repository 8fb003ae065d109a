package com.neusoft.saca.cloudpush.sdk.reconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;

/**
 * Starts or stops the repeating reconnect alarm (ACTION_RECONNECT), as HeartbeatService does for
 * the heartbeat; CloudPushManager logs in again on each alarm until the connection is back.
 */
public class ReconnectService implements Runnable {

    private static final String TAG = "ReconnectService";

    private Context context;
    /**
     * 30000 ms, used both as the first delay and as the repeat period.
     */
    private int reconnectInterval = 1000 * 30;
    private boolean stop = false;

    public ReconnectService(Context context, boolean stop) {
        this.context = context;
        this.stop = stop;
    }

    @Override
    public void run() {
        Intent intent = new Intent(SacaCloudPush.ACTION_RECONNECT);
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        if (!stop) {
            CPLog.d(TAG, "start reconnect alarm.");
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + reconnectInterval,
                    reconnectInterval, pendingIntent);
        } else {
            CPLog.d(TAG, "stop reconnect alarm.");
        }
    }
}

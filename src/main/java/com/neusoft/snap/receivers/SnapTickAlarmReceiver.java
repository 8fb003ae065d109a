package com.neusoft.snap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.neusoft.snap.SnapService;

/**
 * Target of SnapService's five-minute wake-up alarm: each tick starts the service again with
 * CMD "TICK", which keeps it and its wake lock alive.
 */
public class SnapTickAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, SnapService.class);
        service.putExtra("CMD", "TICK");
        context.startService(service);
    }
}

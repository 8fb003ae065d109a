/* Stand-in for the Huawei push agent: token only. requestToken hands this device's token (made once,
 * then kept in the app's preferences) to the app's PushEventReceiver subclass by broadcast
 * (action com.huawei.android.push.intent.REGISTRATION, to be declared on it in the manifest); no
 * push channel is opened. */
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.huawei.android.pushagent.PushReceiver;

import java.util.UUID;

public class PushManager {

    public static void requestToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hwpush", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        Log.i("PushManager", "token " + token);
        Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
        context.sendBroadcast(intent);
    }
}

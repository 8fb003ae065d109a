/* Stand-in for the Xiaomi push SDK: registration only. registerPush hands this device's
 * registration id (made once, then kept in the app's preferences) to the app's PushMessageReceiver
 * subclass by the broadcast the vendor SDK uses; no push channel is opened and no notification is
 * shown. */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String COMMAND_REGISTER = "register";
    static final String EXTRA_COMMAND_MESSAGE = "key_command";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = prefs.getString("regId", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("regId", regId).apply();
        }
        Log.i("MiPushClient", "registered app " + appId + " as " + regId);
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_COMMAND_MESSAGE, new MiPushCommandMessage(COMMAND_REGISTER, 0L, Collections.singletonList(regId)));
        context.sendBroadcast(intent);
    }

    /**
     * Clears the notifications this SDK posted; the stand-in posts none.
     */
    public static void clearNotification(Context context) {
    }
}

/* Stand-in for the Huawei push agent: the base of the app's push receiver. It takes the token
 * broadcast of PushManager.requestToken and hands the token to onToken. */
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

public abstract class PushEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushReceiver.ACTION_TOKEN.equals(intent.getAction())) {
            String token = intent.getStringExtra(PushReceiver.EXTRA_TOKEN);
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            onToken(context, token, extras);
        }
    }

    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
    }

    /**
     * @return whether the message was handled
     */
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onPushMsg(Context context, byte[] msg, String token) {
    }

    public void onPushState(Context context, boolean pushState) {
    }

    /**
     * Passes the token on to onToken(Context, String).
     */
    public void onToken(Context context, String token, Bundle extras) {
        onToken(context, token);
    }

    public void onToken(Context context, String token) {
    }
}

/*
 * Turns connectivity changes into a NetworkStatusChanged UI event for every such broadcast. While
 * IM is logged in or has subscribers, it also restarts SnapService with CMD "RESET" to recover the
 * IM connection. Connectivity triggers this only when the network is available and IM is
 * disconnected. The destroy action and user present always trigger it, and boot completed is
 * deliberately ignored.
 */
package com.neusoft.snap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.SnapService;
import com.neusoft.snap.utils.NetworkUtils;

public class SnapReceiver extends BroadcastReceiver {
    /**
     * This custom action string is matched as written against incoming broadcasts.
     */
    private String destroyAction = "com.neusoft.SnapService.Destory";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // The UI event is sent before the login check, so listeners hear about network changes
            // even when IM is idle.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isConn = NetworkUtils.isNetworkAvailable();
                UIEvent uiEvent = new UIEvent(UIEventType.NetworkStatusChanged);
                uiEvent.putData("connected", isConn);
                UIEventManager.getInstance().broadcast(uiEvent);
            }
            Log.i("snap_im", "SnapReceiver.onReceive() action=" + intent.getAction() + NetworkUtils.isNetworkAvailable());
            if (ImHelper.isImLogined() || ImManager.getInstance().hasSubscribers()) {
                // The same RESET service intent serves every branch below.
                Intent service = new Intent(context, SnapService.class);
                service.putExtra("CMD", "RESET");

                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if ((NetworkUtils.isNetworkAvailable()) && (!ImHelper.isConnected())) {
                        // The session is continued before the service is started, and only on the
                        // connectivity path.
                        ImSessionManager.getInstance().continueSession();
                        context.startService(service);
                    }
                } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    // Don't retry when boot completed
                } else if (destroyAction.equals(intent.getAction())) {
                    context.startService(service);
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    context.startService(service);
                }
            } else {
                Log.i("snap_im", "SnapReceiver.onReceive() ImLogined==false or ImProvider No register handlers,then no need handle the reconnect im!");
            }
        }
    }
}

/*
 * Acts on screen broadcasts only while IM is logged in or ImManager has subscribers. Screen off
 * closes an open IM connection, and screen on does nothing. User present starts a background
 * thread that reconnects if the app is in the foreground, logged in, not connected and not already
 * connecting.
 */
package com.neusoft.snap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.snap.utils.ClickUtils;

public class ScreenOnOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.i("snap_im", "ScreenOnOffReceiver.onReceive() action="+intent.getAction());
		if(ImHelper.isImLogined()||ImManager.getInstance().hasSubscribers()){
			if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			    if(ImHelper.isConnected()){
			    	ImHelper.close();
			    }
		    } else if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
		    } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
		    	//应用在前台、已登录且未连接时重新连接
		    	new Thread(new Runnable() {

					@Override
					public void run() {
						Log.d("snap_im", "test2:"+ClickUtils.isAppForeground(context));
						// The checks run on the worker thread at run time, and the connecting
						// check keeps a second attempt from starting while one is in progress.
						if(ClickUtils.isAppForeground(context)&&
								!ImHelper.isWebSocketConnecting()&&ImHelper.isImLogined()&&!ImHelper.isConnected()){
							ImHelper.connect();
						}
					}
				}).start();
		    }
		}else{
			Log.i("snap_im", "ScreenOnOffReceiver.onReceive() ImLogined==false or ImProvider No register handlers,then no need handle the reconnect im!");
		}
	}

}

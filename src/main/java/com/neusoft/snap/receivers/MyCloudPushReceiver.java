/*
 * Filters CloudPush SDK broadcasts down to those whose APPKEY matches this app's configured key,
 * prefixed with the tenant id when one is stored, and then dispatches on the intent action.
 * Registration, custom-message and notification intents all go through processCustomMessage. That
 * method parses the EXTRA_MESSAGE JSON into a ClickUtils.PushMessageInfo and shows a push
 * notification when the user's new-message setting allows it. Unregistration stops the SDK's push,
 * and formatExtras renders a bundle as key/value text for the logs.
 */
package com.neusoft.snap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.neusoft.libuicustom.utils.ConfigUtils;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;
import com.neusoft.saca.cloudpush.sdk.message.AckMessage;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.neusoft.snap.utils.ClickUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CloudPush服务的广播接收器。
 *
 */
public class MyCloudPushReceiver extends BroadcastReceiver
{
    private static int sCounter = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        // The extras are rendered as one "key, value" line per entry; with showNotification false,
        // formatExtras only builds the text.
        Log.d("MyCloudPushReceiver", "onReceive - " + intent.getAction() + ", extras: " + formatExtras(context, bundle, false));

        String appKey = intent.getStringExtra("APPKEY");
        Log.d("MyCloudPushReceiver", "onReceive - appKey = " + appKey);

        // The expected key comes from app config, and the broadcast's APPKEY is compared against
        // it, so any broadcast carrying another key is dropped.
        String myAppk = ConfigUtils.getString(context, "CLOUDPUSH_APPKEY");
        // The SDK sends the key with the tenant prefix ("t1_njwl") when a tenant is set.
        String tenantId = CloudPushDatabaseManager.getInstance(context).getTenantId();
        // Example: configured key "abc" with tenant "t1" gives "t1_abc"; an empty tenant id leaves
        // "abc" unchanged.
        if (!StringUtil.isEmpty(tenantId)) {
            myAppk = tenantId + "_" + myAppk;
        }

        // A mismatch ends handling before the action is even looked at.
        if (!StringUtils.isEqual(appKey, myAppk)) {
            Log.d("MyCloudPushReceiver", "myAppk = " + myAppk + ",not my msg,then return!");
            return;
        }
        // 注册完成
        if ("com.neusoft.saca.cloudpush.sdk.REGISTRATION".equals(action))
        {
             String message = intent.getStringExtra("EXTRA_MESSAGE");
             String exMessage = intent.getStringExtra("EXTRA_EXTRA");
             // A registration's EXTRA_MESSAGE is read as an AckMessage JSON, and its access-node
             // URL is carried forward in the bundle as ANC_URL.
             AckMessage myMessage = JsonUtil.fromJson(message, AckMessage.class);
             String tokenID = bundle.getString("DEVICE_TOKEN");
             String extraText = "CloudPush注册成功。tokenID : " + tokenID;
            // The bundle is rewritten before forwarding: EXTRA_MESSAGE is cleared, the token is
            // stored again, and a summary text goes into EXTRA_EXTRA.
            bundle.putString("EXTRA_MESSAGE", null);
            bundle.putString("DEVICE_TOKEN",tokenID);
            bundle.putString("EXTRA_EXTRA",extraText);
            bundle.putString("ANC_URL",myMessage.getAccessNodeURL());
            processCustomMessage(context, bundle);
            Log.d("MyCloudPushReceiver", "CloudPush注册成功。tokenID : " + tokenID);
            // The token is read a second time from the SDK itself and logged beside the one
            // delivered in the broadcast.
            String tokenID2 = SacaCloudPush.getDeviceToken(context);
            Log.d("MyCloudPushReceiver", "CloudPush注册成功。tokenID2 : " + tokenID2);
        }
        // 反注册
        else if ("com.neusoft.saca.cloudpush.sdk.UNREGISTRATION".equals(action))
        {
        	// The application context is passed, not the receiver's short-lived context.
        	SacaCloudPush.stopPush(context.getApplicationContext());
            Log.d("MyCloudPushReceiver", "反注册成功。");
        }
        // 消息接收
        else if ("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED".equals(action))
        {
            
            // 处理自定义消息
            String message = bundle.getString("EXTRA_MESSAGE");
            Log.d("MyCloudPushReceiver", "接收到推送下来的自定义消息: " + message);
            processCustomMessage(context, bundle);
        }
        // 通知接收
        else if ("com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED".equals(action))
        {
            Log.d("MyCloudPushReceiver", "接收到推送下来的通知");
            // The notification id is read as a long, which matches how formatExtras treats this
            // key.
            long notificationId = bundle.getLong("EXTRA_NOTIFICATION_ID");
            String content = formatExtras(context, bundle, false);
            processCustomMessage(context, bundle);
            Log.d("MyCloudPushReceiver", "接收到推送下来的通知的ID: " + notificationId);
        }
        else
        {
            Log.d("MyCloudPushReceiver", "Unhandled intent - " + intent.getAction());
        }
    }

    private String formatExtras(Context context, Bundle bundle, boolean showNotification)
    {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // EXTRA_NOTIFICATION_ID holds a long, and Bundle.getString returns null for a
            // non-String value, so this key gets getLong while every other key is read as a
            // String.
            if (key.equals("EXTRA_NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getLong(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }

        // When true, the text goes to showNotificationMessage, which only writes it to the log.
        if (showNotification) {
            String title = "演示消息标题";
            showNotificationMessage(context, title, sb.toString());
        }
        return sb.toString();
    }

    /**
     * 处理自定义消息
     */
    private void processCustomMessage(Context context, Bundle bundle)
    {
    	// The expected shape is a JSON object with a CNTT string and an optional EXT string that
    	// holds a JSON array of objects.
    	String message = bundle.getString("EXTRA_MESSAGE");
    	try {
			JSONObject json = new JSONObject(message);
			ClickUtils.PushMessageInfo pushMessageInfo = new ClickUtils.PushMessageInfo();
			pushMessageInfo.setContent(json.getString("CNTT"));
			if(json.has("EXT")){
				String ext = json.getString("EXT");
				JSONArray exts = new JSONArray(ext);
				// Every EXT entry may set any field, so a later entry overwrites an earlier one;
				// for example, [{"type":"a"},{"type":"b"}] leaves type "b".
				for(int i = 0;i<exts.length();i++){
					JSONObject extJson = exts.getJSONObject(i);
					if(extJson.has("type"))
						pushMessageInfo.setType(extJson.getString("type"));
					if(extJson.has("conferenceId"))
						pushMessageInfo.setConferenceId(extJson.getString("conferenceId"));
					//发件人id
					if(extJson.has("sender"))
						pushMessageInfo.setSender(extJson.getString("sender"));
					if(extJson.has("conferenceType"))
						pushMessageInfo.setConferenceType(extJson.getString("conferenceType"));
					if (extJson.has("badge")) {
						pushMessageInfo.setBadge(extJson.getInt("badge"));
					}
				}
			}
			Log.d("snap_im_push","sender:"+pushMessageInfo.getSender());
			// The notification is shown only when the personal setting is on, and whether the app
			// is in the foreground is passed along with it.
			if(UserConfigManager.getInstance().getPersonalSetting().isAcceptNewMsgNotification()){
				ClickUtils.showPushNotification(pushMessageInfo, ClickUtils.isAppForeground(context));
			}else{
				Log.d("snap_im_push","个人设置里新消息通知处于关闭状态");
			}
			
		} catch (Exception e) {
			// Any parse failure, such as a missing CNTT or malformed EXT, skips the notification;
			// only the stack trace is printed and the logging below still runs.
			e.printStackTrace();
		} 
    	
        Log.d("MyCloudPushReceiver", "processCustomMessage:" + message);
        // With false, formatExtras only builds the text and shows nothing.
        String content = formatExtras(context, bundle, false);
    }

    // 演示弹出消息
    private void showNotificationMessage(Context context, String notificationMsg, String msg)
    {
    	Log.d("MyCloudPushReceiver","notificationMsg:"+notificationMsg+",msg="+msg);
    }

}

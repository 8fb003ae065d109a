/*
 * Handles Huawei push events, passing every callback to PushEventReceiver and adding behaviour in
 * two of them. The Bundle form of onPushMsg scans the payload's "extras" array and shows a push
 * notification carrying the badge count of the first entry that has one. The two-argument onToken
 * hands the Huawei token to SacaCloudPush.initTenant, together with the stored tenant id and
 * resource URL, and then uploads it to the IM session when IM is logged in.
 */
package com.neusoft.snap.receivers;

import android.content.Context;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 华为推送的广播接收器。
 */
public class MyHuaWeiPushReceiver extends PushEventReceiver {

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        super.onEvent(context, event, extras);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // The raw bytes are decoded as UTF-8 and parsed as a JSON object expected to hold an
            // "extras" array.
            String message = new String(msg, "UTF-8");
            JSONObject json = new JSONObject(message);
            JSONArray jsonArray = JsonUtils.getJSONArray(json, "extras");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject extJson = jsonArray.getJSONObject(i);
                // Only the first element with a badge key is used, because break stops the scan;
                // getIntOrDefault is given 0 as its fallback.
                if (extJson.has("badge")) {
                    int badgeCount = JsonUtils.getIntOrDefault(extJson, "badge", 0);
                    ClickUtils.PushMessageInfo pushMessageInfo = new ClickUtils.PushMessageInfo();
                    pushMessageInfo.setBadge(badgeCount);
                    ClickUtils.showPushNotification(pushMessageInfo, ClickUtils.isAppForeground(context));
                    break;
                }
            }

        } catch (Exception e) {
            // Any failure is only printed, and the base onPushMsg below still runs and supplies
            // the return value.
            e.printStackTrace();
        }
        return super.onPushMsg(context, msg, bundle);
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String token) {
        super.onPushMsg(context, msg, token);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);
    }

    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);

        // The tenant is initialised with the new token before the same token is uploaded for the
        // IM session.
        SacaCloudPush.initTenant(SnapApplication.appContext, AppPreferences.getInstance().getTenantId(), token, ApiUrls.getResourceUrl(), false);
        if(ImHelper.isImLogined()){
            ImSessionManager.uploadDeviceId(token);
        }

    }
}

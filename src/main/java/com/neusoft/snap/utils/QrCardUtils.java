package com.neusoft.snap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.im.ApplyGroupActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens what a scanned card QR code names. The codes are made by QRCodeActivity:
 * "QRCard,userId,tenantId" for a person and "GroupQRCard,{groupId, groupType},tenantId" for a
 * group, whose middle field holds commas of its own.
 */
public class QrCardUtils {

    public static void handleQrCard(Context context, String result) {
        int first = result.indexOf(',');
        int last = result.lastIndexOf(',');
        if (first < 0 || last <= first) {
            return;
        }
        String body = result.substring(first + 1, last);
        if (result.startsWith("GroupQRCard")) {
            try {
                JSONObject json = new JSONObject(body);
                Intent intent = new Intent(context, ApplyGroupActivity.class);
                intent.putExtra("groupId", json.getString("groupId"));
                intent.putExtra("GROUP_TYPE", String.valueOf(json.getInt("groupType")));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
            args.setUserId(body);
            ContactHelper.openContactDetail(context, args);
        }
    }
}

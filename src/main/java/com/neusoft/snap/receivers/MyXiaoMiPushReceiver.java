/*
 * Handles Xiaomi push callbacks. A tapped notification starts the app's own launcher activity.
 * onCommandResult records the arguments of each successful SDK command in instance fields. A
 * successful register also passes the registration id to SacaCloudPush.initTenant and uploads it
 * to the IM session when IM is logged in. The remaining callbacks only call the base class.
 */
package com.neusoft.snap.receivers;

import android.content.Context;
import android.content.Intent;

import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.AppPreferences;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MyXiaoMiPushReceiver extends PushMessageReceiver {

    /**
     * These fields hold the last successful command arguments and live only as long as this
     * receiver instance.
     */
    private String mRegId;
    private String mAlias;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);

        String packageName = context.getApplicationInfo().packageName;
        // This looks up the launcher intent of the app's own package, so a tap opens the app's
        // entry screen.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(launchIntent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first and second arguments are null when absent; for example, a one-element list
        // sets cmdArg1 and leaves cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            //注册成功
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;

                SacaCloudPush.initTenant(SnapApplication.appContext, AppPreferences.getInstance().getTenantId(), mRegId, ApiUrls.getResourceUrl(), false);
                if (ImHelper.isImLogined()) {
                    ImSessionManager.uploadDeviceId(mRegId);
                }
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            // unset-alias stores cmdArg1 exactly as set-alias does.
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // accept-time is the only command that reads the second argument, storing the pair
                // as start and end.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);
    }
}

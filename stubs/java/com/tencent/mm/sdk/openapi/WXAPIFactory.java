/* Stand-in for the WeChat SDK: no WeChat app is involved. A share request is taken as sent: the
 * answer ERR_OK is delivered, as WeChat would deliver it, by starting the activity
 * <something>.wxapi.WXEntryActivity that the app's manifest declares, with the answer in its extras. */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {

    private static final String TAG = "WXAPI";
    private static final String EXTRA_TOKEN = "wx_token_key";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

    /**
     * checkSignature is ignored in this stub, while the SDK uses it to decide whether to verify
     * WeChat's signing certificate.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new LocalWXAPI(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    private static class LocalWXAPI implements IWXAPI {
        private final Context context;
        private String appId;

        LocalWXAPI(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            // Always true in this stub, unlike the SDK, which reports whether WeChat is actually
            // installed on the device.
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            // Always true here, while the SDK checks whether the installed WeChat supports the
            // API.
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Log.i(TAG, "request " + req.getClass().getSimpleName() + " " + req.transaction + " sent for app " + appId);
            if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                Log.i(TAG, "shared to " + (share.scene == SendMessageToWX.Req.WXSceneTimeline ? "moments" : "a WeChat chat")
                        + ": " + share.message.title + " " + share.message.mediaObject.webpageUrl);
            }
            ComponentName entry = findEntryActivity();
            if (entry == null) {
                Log.w(TAG, "no .wxapi.WXEntryActivity declared; the answer is dropped");
                return true;
            }
            Intent intent = new Intent();
            intent.setComponent(entry);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_TOKEN, appId);
            intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            intent.putExtra(EXTRA_TRANSACTION, req.transaction);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_TOKEN)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }

        private ComponentName findEntryActivity() {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (info.activities != null) {
                    for (ActivityInfo activity : info.activities) {
                        // The first declared activity whose name ends with this suffix is taken,
                        // while WeChat targets the class named after the app's package plus this
                        // suffix.
                        if (activity.name.endsWith(".wxapi.WXEntryActivity")) {
                            return new ComponentName(context.getPackageName(), activity.name);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "own package not found", e);
            }
            return null;
        }
    }
}

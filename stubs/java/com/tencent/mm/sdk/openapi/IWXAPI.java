/* Stand-in for the WeChat SDK: the app's handle on WeChat. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    /**
     * Hands the request to WeChat; its answer comes back through the app's WXEntryActivity.
     */
    boolean sendReq(BaseReq req);

    /**
     * Reads WeChat's answer from the intent that started WXEntryActivity and passes it to the handler.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

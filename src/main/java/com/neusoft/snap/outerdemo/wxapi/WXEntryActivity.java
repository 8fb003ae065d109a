/*
 * Receives WeChat SDK callbacks. It only hands the intent to IWXAPI.handleIntent when the
 * "wx_token_key" extra is present, and closes at once otherwise. The SDK then calls onReq or
 * onResp on this activity. Both finish the activity, and onResp first shows a toast for the send
 * result.
 */
package com.neusoft.snap.outerdemo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.artnchina.njwl.R;
import com.neusoft.snap.utils.ToastUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        //获取传递的参数
        Intent intent = getIntent();
        // Without the extra the activity finishes right away, so the SDK is never asked to
        // dispatch anything.
        if(intent != null && intent.hasExtra("wx_token_key")) {
            //处理微信请求产生的回调
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
            api.handleIntent(getIntent(), this);
        } else {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        String tips;
        // Each error code the switch does not name, such as a failed send, falls to the default
        // tip. The toast is therefore always shown before finish().
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                tips = "发送被拒绝";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                tips = "发送取消";
                break;
            case BaseResp.ErrCode.ERR_OK:
                tips = "发送成功";
                break;
            default:
                tips = "发送返回";
                break;
        }

        ToastUtils.showToast(this, tips);
        finish();
    }
}

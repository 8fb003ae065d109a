/*
 * Shares a web page link to WeChat through one lazily created IWXAPI instance, which is registered
 * with the app id when the helper is first built. Callers get the helper from getInstance and then
 * call shareWebpage. That method checks that WeChat is installed and supports the API before
 * sending, and otherwise shows a short toast.
 */
package com.neusoft.libuicustom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.neusoft.libuicustom.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatShareHelper{

    private static WeChatShareHelper instance;
    private IWXAPI wxApi;

    private WeChatShareHelper(Context context) {
        String appId = "YOUR_WECHAT_APP_ID";

        wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        wxApi.registerApp(appId);
    }


    /**
     * This is not synchronized. The context passed on the first call is the one used to create the
     * API, and contexts passed later are ignored.
     */
    public static WeChatShareHelper getInstance(Context context){
		if(instance==null){
			instance = new WeChatShareHelper(context);
		}
    	return instance;
    }


    public void shareWebpage(Context context, boolean isToFriend, ShareObj shareObj){
        if(shareObj!=null){
            if(wxApi==null || wxApi.isWXAppInstalled()){
                if(wxApi==null || wxApi.isWXAppSupportAPI()){

                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = shareObj.webpageUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = shareObj.title;
                    msg.description = shareObj.description;
                    // The thumbnail is always the launcher icon from resources, never an image
                    // from shareObj.
                    Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                    msg.setThumbImage(thumb);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds serves as the request's transaction id.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    // When isToFriend is true the page goes to a chat session; when it is false it
                    // is posted to the timeline.
                    req.scene = isToFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                    wxApi.sendReq(req);
                }
                else{
                    Toast.makeText(context, "微信版本过低", Toast.LENGTH_SHORT).show();
                }
            }
            else{
                Toast.makeText(context, "没有安装微信", Toast.LENGTH_SHORT).show();
            }

        }

    }

}

/*
 * Object exposed to page JavaScript in a WebView. Each @JavascriptInterface method is a call the
 * page can make: fetch a login token, raise native UI events, open a file detail screen, show a
 * share dialog or open a link in a new H5 page. Results go back through callJs, which posts a
 * javascript: URL to the WebView so the named page function runs with one string argument. The
 * share dialog is built once in the constructor and reused by every share call.
 */
package com.neusoft.snap.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.utils.ShareObj;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.cordova.CordovaParamVO;
import com.neusoft.snap.cordova.SnapBridgeConstants;
import com.neusoft.snap.onlinedisk.detail.FileDetailActivity;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.TokenFetcher;
import com.neusoft.snap.views.ShareDialogFragment;
import com.neusoft.snap.vo.FileVO;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapJsBridge {

    /**
     * Must be a FragmentActivity for snap_jsdk_share, which casts it to reach the fragment
     * manager.
     */
    private Context context;
    private WebView webView;
    /**
     * One fragment for the bridge's lifetime, set to non-forward mode once in the constructor;
     * each share call only replaces its ShareObj.
     */
    private ShareDialogFragment shareDialog;
    private ConfirmDialog dialogHelper;
    public SnapJsBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        this.shareDialog = new ShareDialogFragment();
        this.dialogHelper = new ConfirmDialog(this.context);
        shareDialog.setForwardMode(false);
    }

    /**
     * 获取token并回传给Js
     * @param param
     */
    @JavascriptInterface
    public void snap_jsdk_getToken(final String param) {
        // This callback fires at once with an empty string before any token is known; the token
        // itself reaches the page later through snap_jsdk_sendToken.
        callJs("snap_jsdk_getToken_callback", "");
        //如果登录标志为false，就不去拿token
        if(ImHelper.isLoggedIn()){
            TokenFetcher.fetchToken(new TokenFetcher.TokenCallback() {
                @Override
                public void onGetTokenSuccess(String result) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("token", result);
                    callJs("snap_jsdk_sendToken", jsonObject.toString());
                }

                @Override
                public void onGetTokenFailed(String msg) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("token", "");
                    callJs("snap_jsdk_sendToken", jsonObject.toString());
                }

                // Nothing is sent to the page when fetching begins.
                @Override
                public void onStart() {

                }
            });
        }else{
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("token", "");
            callJs("snap_jsdk_sendToken", jsonObject.toString());
        }

    }

    /**
     * 拍照
     */
    @JavascriptInterface
    public void openCamera() {
        // Only broadcasts an OpenCamra event for UIEventManager listeners; nothing here starts the
        // camera directly, and nothing is returned to the page.
        UIEvent event = new UIEvent();
        event.setType(UIEventType.OpenCamra);
        UIEventManager.getInstance().broadcast(event);
    }


    /**
     * 文件下载
     * @param param
     */
    @JavascriptInterface
    public void fileDownload(String param) {
        try {
            // Invalid JSON ends in the catch below and no screen opens; every field is optional,
            // and absent ones leave the matching FileVO field unset.
            JSONObject jsonObject = new JSONObject(param);
            FileVO fileVO = new FileVO();
            String fileName = "";
            String fileType = "";
            if(jsonObject.has("fileId")) {
                String fileId = jsonObject.getString("fileId");
                fileVO.setId(fileId);
            }

            if(jsonObject.has("fileName")) {
                fileName = jsonObject.getString("fileName");
                // fileType is appended as an extension only when the name has no dot, so report
                // with type pdf becomes report.pdf, while report.v2 is kept as it is.
                if(!fileName.contains(".") && jsonObject.has("fileType")) {
                    fileName = fileName + "." + jsonObject.getString("fileType");
                }
                fileVO.setName(fileName);
            }

            if(jsonObject.has("fileType")) {
                fileType = jsonObject.getString("fileType");
                fileVO.setType(fileType);
            }

            if(jsonObject.has("fileCreateTime")) {
                String fileCreateTime = jsonObject.getString("fileCreateTime");
                fileVO.setUploadTime(fileCreateTime);
            }

            if(jsonObject.has("fileCreator")) {
                String fileCreator = jsonObject.getString("fileCreator");
                // The creator is stored in the description field of FileVO.
                fileVO.setDescription(fileCreator);
            }

            if(jsonObject.has("fileDownloadUrl")) {
                String fileDownloadUrl = jsonObject.getString("fileDownloadUrl");
                // A path not starting with http is treated as relative and gets a fixed server
                // host in front; absolute https URLs pass unchanged because they also start with
                // http.
                if(!fileDownloadUrl.startsWith("http")) {
                    fileDownloadUrl = "http://fileserver.example" + fileDownloadUrl;
                }
                fileVO.setDownloadUrl(fileDownloadUrl);
            }

            if(jsonObject.has("fileSize")) {
                String fileSize = jsonObject.getString("fileSize");
                // The size is passed on as the raw string from the JSON.
                fileVO.setSizeInBytes(fileSize);
            }

            // Opens the detail screen with the third_file source tag and no extra data.
            FileDetailActivity.start("third_file", context, fileVO, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void gotoDownload(String param){

    }
    /**
     * 分享
     *
     * @param param
     */
    @JavascriptInterface
    public void snap_jsdk_share(String param) {
        // JSON that JsonUtils cannot turn into a CordovaParamVO gives null, and the call is then
        // ignored without a message.
        CordovaParamVO cordovaParamVO = JsonUtils.fromJson(param, CordovaParamVO.class);
        if (cordovaParamVO != null) {
            shareDialog.setShareObj(buildShareObj(cordovaParamVO));
            // If the fragment is already attached it is not shown again, and only its ShareObj
            // changes.
            if (!shareDialog.isAdded()) {
                shareDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "cordova_share");
            }
        }
    }

    /**
     * 返回首页
     *
     * @param homeValue
     */
    @JavascriptInterface
    public void snap_jsdk_retuenHome(final String homeValue) {
        // The page callback is queued before the home event, which is posted to the WebView's
        // thread and broadcast there.
        callJs("snap_jsdk_retuenHome_callback", "");
        webView.post(new Runnable() {
            @Override
            public void run() {
                UIEvent event = new UIEvent();
                event.setType(UIEventType.H5ReturnHome);
                // homeValue is forwarded unchanged under the return_home key for the H5ReturnHome
                // handler.
                event.putData("return_home", homeValue);
                UIEventManager.getInstance().broadcast(event);
            }
        });
    }

    /**
     * 在原生APP内打开H5链接
     *
     * @param param
     */
    @JavascriptInterface
    public void snap_jsdk_push(final String param) {
        try {
            Intent h5Intent = new Intent(context, H5AppActivity.class);
            // param takes three forms: a URL wrapped in double quotes, a bare URL, or a JSON
            // object with the URL under the parameter key and an optional URL-encoded title. The
            // quoted test comes first because a quoted string does not start with http.
            if (param != null && (param.startsWith("\"https") || param.startsWith("\"http"))) {
                //如果字符串左右两边带了"要去掉
                String result  = param.replaceFirst("\"", "");
                int lastIndex  = result.lastIndexOf("\"");
                String realHtml5Url = result.substring(0, lastIndex);
                h5Intent.putExtra("H5_URL", realHtml5Url);
            } else if (param != null && (param.startsWith("https") || param.startsWith("http"))) {
                h5Intent.putExtra("H5_URL", param);
            } else {
                // Anything neither quoted nor a bare URL must be JSON with the parameter key,
                // otherwise a JSONException is caught and no page opens.
                JSONObject json = new JSONObject(param);
                String url = json.getString(SnapBridgeConstants.parameterKey);
                if (json.has("title")) {
                    // The title is URL-decoded as UTF-8, so a+b shows as a b; H5_TITLE_FIX_FLAG is
                    // set only when a title is given.
                    h5Intent.putExtra("H5_TITLE", URLDecoder.decode(json.getString("title"), "utf-8"));
                    h5Intent.putExtra("H5_TITLE_FIX_FLAG", true);
                }
                h5Intent.putExtra("H5_URL", url);
            }
            context.startActivity(h5Intent);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same field mapping as SnapCallBridge.buildShareObj: brief becomes the description and avatar
     * the thumbnail URL.
     */
    private ShareObj buildShareObj(CordovaParamVO cordovaParamVO) {
        ShareObj shareObj = new ShareObj();
        shareObj.title = cordovaParamVO.getTitle();
        shareObj.description = cordovaParamVO.getBrief();
        shareObj.webpageUrl = cordovaParamVO.getUrl();
        shareObj.thumbImgUrl = cordovaParamVO.getAvatar();
        return shareObj;
    }

    /**
     * Js界面调用之后的回调
     *
     * @param name Js里调用的函数名称
     * @param obj  Java端返回给Js端的数据对象
     */
    public void callJs(final String name, final String obj) {
        // Posted to the WebView's thread, since JavascriptInterface calls arrive on another
        // thread. For example, name f with obj {"token":"x"} runs f('{"token":"x"}'), so the page
        // receives a string it must parse itself.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + name + "('" + obj + "')");
            }
        });
    }

}

/*
 * Cordova plugin that lets page scripts open a native share dialog or a native H5 page. Calls
 * arrive through the CordovaArgs overload of execute. When the action matches the parameter-data
 * key, the first argument is parsed into a CordovaVO, and a share selector shows one reused
 * ShareDialogFragment on the UI thread. If parsing yields null, a push selector instead starts
 * H5AppActivity with the parameter URL. Any other action goes to the base CordovaPlugin.
 */
package com.neusoft.snap.cordova.plugin;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.neusoft.libuicustom.utils.ShareObj;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.cordova.CordovaParamVO;
import com.neusoft.snap.cordova.CordovaVO;
import com.neusoft.snap.cordova.SnapBridgeConstants;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.views.ShareDialogFragment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SnapCallBridge extends CordovaPlugin {


    /**
     * Created on the first share request and reused afterwards, so repeated share calls update one
     * fragment.
     */
    private ShareDialogFragment shareDialog;


    /**
     * Like the two overrides below, answers true for every URL without looking at its value.
     */
    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        return true;
    }

    @Override
    public Boolean shouldAllowNavigation(String url) {
        return true;
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        return true;
    }

    /**
     * Both of these overloads only delegate to the base class, which in stock Cordova wraps the
     * arguments and ends in the CordovaArgs overload below.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        return super.execute(action, data, callbackContext);
    }

    @Override
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {
        return super.execute(action, rawArgs, callbackContext);
    }

    @Override
    public boolean execute(String action, final CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Stays true for the parameter-data action even when no selector matches, so the action
        // counts as handled although callbackContext is never answered.
        boolean handled = true;
        if (TextUtils.equals(action, SnapBridgeConstants.htmlParameterDataKey)) {
            // args.getJSONObject(0) throws JSONException if the first argument is missing or not
            // an object, and that exception leaves execute.
            final CordovaVO cordovaVO = JsonUtils.fromJson(args.getJSONObject(0).toString(), CordovaVO.class);
            if (cordovaVO != null) {
                // Only the share selector acts on a parsed CordovaVO; any other selector does
                // nothing.
                if (TextUtils.equals(cordovaVO.getSel(), SnapBridgeConstants.jsdkShareKey)) {
                    // Fragment work has to run on the UI thread, while Cordova plugin calls
                    // usually arrive on a background thread.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (shareDialog == null) {
                                shareDialog = new ShareDialogFragment();
                            }
                            // Reset on every call so the reused dialog always opens in plain share
                            // mode.
                            shareDialog.setForwardMode(false);
                            shareDialog.setShareObj(buildShareObj(cordovaVO.getParameter()));
                            // Showing an already attached fragment would throw; in that case only
                            // its ShareObj is replaced.
                            if (!shareDialog.isAdded()) {
                                shareDialog.show(((FragmentActivity) cordova.getActivity()).getSupportFragmentManager(), "cordova_share");
                            }
                        }
                    });
                }
            } else {
                // 参数无法解析为CordovaVO时，按push菜单处理，取其参数中的url在H5页面打开
                if(TextUtils.equals(JsonUtils.getString(args.getJSONObject(0),SnapBridgeConstants.selectorKey),"snap_jsdk_push")){
                    String url = JsonUtils.getString(args.getJSONObject(0),SnapBridgeConstants.parameterKey);
                    // Uses the same H5_URL extra key as SnapJsBridge.snap_jsdk_push, so both entry
                    // points open pages the same way.
                    Intent h5Intent = new Intent(cordova.getActivity(), H5AppActivity.class);
                    h5Intent.putExtra("H5_URL", url);
                    cordova.getActivity().startActivity(h5Intent);
                }
            }
        } else {
            handled = super.execute(action, args, callbackContext);
        }
        return handled;
    }

    /**
     * Maps brief to description and avatar to the thumbnail URL, the same mapping as in
     * SnapJsBridge; a null argument throws NullPointerException.
     */
    private ShareObj buildShareObj(CordovaParamVO cordovaParamVO) {
        ShareObj shareObj = new ShareObj();
        shareObj.title = cordovaParamVO.getTitle();
        shareObj.description = cordovaParamVO.getBrief();
        shareObj.webpageUrl = cordovaParamVO.getUrl();
        shareObj.thumbImgUrl = cordovaParamVO.getAvatar();
        return shareObj;
    }

}

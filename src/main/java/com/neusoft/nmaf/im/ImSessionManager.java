/*
 * Manages an IM login session: a background thread signs in through a chain of HTTP requests, then
 * opens the IM socket and reports the result to an ImCallback once the socket connects, fails or
 * closes. After a successful connect, the current user, the auto-login flag and the department
 * name are stored, and old messages may be cleared. The flow runs in a fixed order: login, then
 * startSocket, then the listener's onConnected, then onLoginSuccess, then loadUserName. login and
 * logGap share the timing fields, and startSocket and its listener set and clear the ImHelper
 * login flags. logout, releaseSession and exitApp each tear down different parts of the session.
 */
package com.neusoft.nmaf.im;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.pushagent.api.PushManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.security.screenlock.fingerprint.FingerPrintUtil;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.NewMsgNotifyVO;
import com.neusoft.snap.vo.PersonalSettingVO;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * im 用户会话管理类，管理用户的登录，登出等
 *
 */
public class ImSessionManager {
    /**
     * The one instance for the process, created lazily by getInstance.
     */
    private static ImSessionManager instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ImSessionManager getInstance() {
        if (instance == null) {
            instance = new ImSessionManager();
        }
        return instance;
    }

    private ImSessionManager() {
    }

    /**
     * Set by login and moved forward by logGap, so each logged gap measures the time since the
     * previous tick rather than since the start.
     */
    private long loginStartTime;
    /**
     * Running sum of every gap logged since the last call to login.
     */
    private long totalGapTime;
    private long lastTickTime;

    /**
     * 登录im直接传入用户名密码
     *
     * @param username 用户名
     * @param password 密码
     * @param callback 回调
     */
    public void login(final String username, final String password, final ImCallback callback) {
        // Seeds the timing so the first logGap call ("oauth_1") measures from the moment login was
        // called.
        loginStartTime = System.currentTimeMillis();
        totalGapTime = 0;
        //登录线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as true so that a rejected first step reports only the server's msg and
                // not also the generic failure; once the first step passes, it is set to false and
                // becomes true only if every later step returns its expected code.
                boolean loginResult = true;
                RequestParams params = new RequestParams();
                params.put("username", username);
                params.put("password", password);
                params.put("password", password);
                String devId = ClickUtils.getDeviceId(SnapApplication.appContext);
                params.put("devId", devId);
                params.put("appName", "njwl");
                params.put("tenantId", AppPreferences.getInstance().getTenantId());
                // The map goes to startSocket and from there to onLoginSuccess, which reads its
                // "password" and "response" entries; "response" is added below, after the first
                // request succeeds.
                Map<String, Object> map = new HashMap<>();
                map.put("username", username);
                map.put("password", password);
                ApiClient.getClient().reset();
                try {
                    // The HTTP calls here are synchronous and block this worker thread; every
                    // outcome reaches the caller only through UIEventManager callbacks.
                    String srcLoginResult = ApiClient.getClient().postSync(ApiUrls.getMobileUrl() + "login", params);
                    JSONObject loginJson = new JSONObject(srcLoginResult);
                    int code = loginJson.getInt("code");
                    String msg = loginJson.getString("msg");
                    map.put("response", loginJson);
                    // Only code 0 from the first request starts the redirect chain; each later
                    // step runs only when the step before it returned its expected code.
                    if (code == 0) {
                        //调用登录第一步，获取重定向的redirect
                        String srcLoginResult2 = ImHelper.getHttpClient().requestSync(ApiUrls.getLoginUrl());
                        logGap("oauth_1");
                        JSONObject loginJson2 = new JSONObject(srcLoginResult2);
                        String code2 = JsonUtils.getString(loginJson2, "code");
                        loginResult = false;
                        // Only a code2 of "-2" moves the chain forward; any other value leaves
                        // loginResult false, which leads to the generic failure below.
                        if (code2.equals("-2")) {
                            String redirectUrl = loginJson2.getJSONObject("result").getString("redirectUrl");
                            //调用登录第二步，获取post校验code
                            String srcLoginResult3 = ApiClient.getClient().getSync(redirectUrl);
                            JSONObject loginJson3 = new JSONObject(srcLoginResult3);
                            String code3 = loginJson3.getString("code");
                            if (code3.equals("0")) {
                                //跳到重定向页面，获取重定向地址，其实也是登录的回调地址，当code为0说明是登录正确的
                                redirectUrl = loginJson3.getJSONObject("result").getString("redirectUrl") + "&devId=" + devId;
                                String srcLoginResult4 = ImHelper.getHttpClient().requestSync(redirectUrl);
                                JSONObject loginJson4 = new JSONObject(srcLoginResult4);
                                String code4 = loginJson4.getString("code");
                                if (code4.equals("0")) {
                                    loginResult = true;
                                    // startSocket only registers a listener and starts connecting;
                                    // success is reported later from that listener, not on this
                                    // thread.
                                    startSocket(callback, map);
                                }
                            }
                        }
                    } else {
                        UIEventManager.getInstance().sendErrorCallBack(callback, -1, msg);
                    }
                    // Reached when any step after the first returned an unexpected code.
                    if (!loginResult) {
                        UIEventManager.getInstance().sendErrorCallBack(callback, -1, "登录失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UIEventManager.getInstance().sendErrorCallBack(callback, -1, "登录失败");
                }
            }
        }).start();

    }

    /**
     * 请求续期接口
     */
    public void continueSession() {
        // Nothing is sent while offline, and the handlers only pass the response on to the base
        // handler.
        if (NetworkUtils.isNetworkAvailable()) {
            ImHelper.getHttpClient().request(
                    ApiUrls.getImUrl() + "mobile/session/continue",
                    new JsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                        }

                        @Override
                        public void onFailure(Throwable e, String errorMsg) {
                            super.onFailure(e, errorMsg);
                        }
                    });
        }
    }

    /**
     * 网络可用时从服务器获取新消息通知设置并保存
     *
     * @param context 上下文
     */
    public void loadNotifySettings(final Context context) {
        if (NetworkUtils.isNetworkAvailable()) {// 判断网络状态是否可用
            // The request is asynchronous, so the handlers below run later, once the response
            // arrives.
            ImHelper.getHttpClient().request(ApiUrls.getUserMsgObtainUrl(), null, new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    NewMsgNotifyVO newMsgNotifyVO = JsonUtils.fromJson(response.toString(),
                            NewMsgNotifyVO.class);
                    // Settings are saved only for code "0". Any other code shows the server's msg.
                    // A null parse result does nothing.
                    if (newMsgNotifyVO != null && TextUtils.equals(newMsgNotifyVO.code, "0")) {// 进行数据的解析及保存处理

                        PersonalSettingVO setting = new PersonalSettingVO();

                        // 设置是否接收新消息通知
                        if (TextUtils.equals(newMsgNotifyVO.data.notificationStatus, "1")) {
                            setting.setAcceptNewMsgNotification(true);
                        } else {
                            setting.setAcceptNewMsgNotification(false);
                        }
                        // 设置新消息提示是否需要声音
                        if (TextUtils.equals(newMsgNotifyVO.data.sound, "1")) {
                            setting.setAcceptNewMsgSound(true);
                        } else {
                            setting.setAcceptNewMsgSound(false);
                        }
                        // 设置新消息提示是否需要震动
                        if (TextUtils.equals(newMsgNotifyVO.data.vibration, "1")) {
                            setting.setAcceptNewMsgVibrate(true);
                        } else {
                            setting.setAcceptNewMsgVibrate(false);
                        }
                        UserConfigManager.getInstance().savePersonalSetting(setting);
                    } else if (newMsgNotifyVO != null) {
                        ToastUtils.showToast(context, newMsgNotifyVO.msg);
                    }
                }

                /**
                 * 访问接口响应错误
                 */
                @Override
                public void onFailure(Throwable e, String errorMsg) {
                    ToastUtils.showToast(context, errorMsg);
                }

            });
        }
    }


    /**
     * Example: login at t=1000 and a tick at 1350 give gap=350, sum=350; a next tick at 1500 gives
     * gap=150, sum=500.
     */
    private void logGap(String tag) {
        lastTickTime = System.currentTimeMillis();
        long gap = lastTickTime - loginStartTime;
        totalGapTime += gap;
        loginStartTime = lastTickTime;
        Log.d("snap_im_time", "[" + tag + "]: " + "gap=" + gap + ",sum=" + totalGapTime);
    }

    /**
     * 上传设备id给服务器端
     *
     * @param deviceId 设备id
     */
    public static void uploadDeviceId(String deviceId){
        // Blocks the calling thread until the server replies. An IOException is only printed, so
        // the caller gets no sign that the upload failed.
        RequestParams params = new RequestParams();
        Log.i("snap_im", "upload_device_id:" + deviceId);
        params.put("deviceId", deviceId);
        params.put("deviceType", ClickUtils.getDeviceType());
        String url = ApiUrls.getImUrl() + "device/id/save";
        String result;
        try {
            result = ImHelper.getHttpClient().requestSync(url, params);
            Log.i("snap_im", "upload_device_id:" + result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * im登录成功之后的操作
     * @param callback 回调
     * @param result 回调传回额外参数
     */
    private void onLoginSuccess(final ImCallback callback, Object result) {
        try {
            // The cast expects the map built in login. Any failure while saving the user or the
            // password is printed, and the success callback below still runs.
            Map<String, Object> map = (Map<String, Object>) result;
            JSONObject json = (JSONObject) map.get("response");
            JSONObject resultJson = json.getJSONObject("result");
            UserConfigManager.getInstance().saveCurrentUser(resultJson.toString());
            UserConfigManager.getInstance().setAutoLogin(true);
            UserConfigManager.getInstance().setLastPassword(map.get("password").toString());
            //上次登录的设备与当前设备不同时清除本地消息
            String lastDevId = JsonUtils.getString(json, "devId");
            String nowDevId = ClickUtils.getDeviceId(SnapApplication.appContext);
            if (!StringUtils.isBlank(lastDevId) && !StringUtils.isEqual(lastDevId, nowDevId)
                    && StringUtils.isNotBlank(UserConfigManager.getInstance().getUserId4())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SnapDBManager.getInstance(SnapApplication.appContext).deleteAllMessages();
                    }
                }).start();
            }

            // Runs synchronously on whatever thread delivered onConnected.
            loadUserName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is outside the try block, so the caller is told of success even when the post-login
        // processing above threw an exception.
        UIEventManager.getInstance().sendSuccessCallBack(callback, result);
        logGap("imSocket_Success");
    }



    /**
     * 启动socket连接
     */
    private void startSocket(final ImCallback callback, final Object response) {
        // Reconnecting is disabled and the logged-in flags are set before connecting; onError and
        // onClose clear those flags again.
        ImHelper.setCanReconnect(false);
        ImHelper.setImLogined(true);
        ImHelper.setWebSocketConnecting(false);
        ImHelper.setLoggedIn(true);
        // Each handler removes the listener first, so only the first connection event after this
        // login reaches the callback.
        final ConnectionListener listener = new ConnectionListener() {
            /**
             * socket连接成功就调用登录成功回调
             * @param type 连接类型
             */
            @Override
            public void onConnected(String type) {
                //注册推送：华为设备请求token，其他设备注册小米推送
                ImManager.getInstance().removeConnectionListener(this);
                // The manufacturer must equal "HUAWEI" exactly to use the Huawei token request;
                // any other value registers with MiPush.
                if (StringUtils.isEqual(Build.MANUFACTURER, "HUAWEI")) {
                    PushManager.requestToken(SnapApplication.appContext);
                } else {
                    com.xiaomi.mipush.sdk.MiPushClient.registerPush(SnapApplication.appContext, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                }
                onLoginSuccess(callback, response);
            }
            /**
             * 连接失败了就调用登录失败回调
             * @param e 异常
             */
            @Override
            public void onError(Exception e) {
                Log.e("wm_websocket", e.toString());
                ImManager.getInstance().removeConnectionListener(this);
                ImHelper.setImLogined(false);
                ImHelper.setLoggedIn(false);
                UIEventManager.getInstance().sendErrorCallBack(callback, -1, "登录失败");
            }
            /**
             * 关闭连接了也就调用登录失败回调
             * @param code 代码
             * @param reason 原因
             * @param remote 是否从远程关闭
             */
            @Override
            public void onClose(int code, String reason, boolean remote) {
                ImManager.getInstance().removeConnectionListener(this);
                ImHelper.setImLogined(false);
                ImHelper.setLoggedIn(false);
                UIEventManager.getInstance().sendErrorCallBack(callback, -1, "登录失败");
            }
        };
        //给ImSessionManger注册Im连接回调
        ImManager.getInstance().addConnectionListener(listener);
        //启动socket连接
        ImHelper.connectIm(false);
    }

    /**
     * 用户登出
     *
     * @param callback 回调
     */
    public void logout(final ImCallback callback) {
        // 退出时删除手机推送tag和策略
        SacaCloudPush.unRegisterTenant(SnapApplication.appContext, AppPreferences.getInstance().getTenantId(), ApiUrls.getResourceUrl(), false);
        //通知服务器，用户执行了退出操作，销毁会话
        ApiClient.postApiNoParams("logout", new JsonResponseHandler() {
            //是否已经成功执行了回调
            boolean isCallbackSuccess;

            /**
             * 请求成功
             * @param statusCode HttpStatus
             * @param response HttpResponse
             */
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Outcomes map to codes as follows: code "0" clears the logged-in flag and calls
                // onSuccess; any other code fails with -3 and the response text; a parse error
                // fails with -1; a transport failure fails with -2. A null callback means no
                // result is delivered.
                try {
                    String returnCode = response.getString("code");
                    if ("0".equals(returnCode)) {
                        if (callback != null) {
                            isCallbackSuccess = true;
                            ImHelper.setLoggedIn(false);
                            callback.onSuccess(response);
                        }
                    } else {
                        if (callback != null) {
                            isCallbackSuccess = true;
                            callback.onFailure(-3/*errorCode*/, response
                                    .toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        isCallbackSuccess = true;
                        callback.onFailure(-1, e.getMessage());
                    }
                }
            }
            /**
             * 请求失败
             * @param e 请求失败的抛出异常
             * @param errorMsg 错误消息
             */
            @Override
            public void onFailure(Throwable e, String errorMsg) {
                if (callback != null) {
                    isCallbackSuccess = true;
                    callback.onFailure(-2, e.getMessage());
                }
            }
        });
        // These run right after the logout request is sent, without waiting for its result, so the
        // lock settings change and the token is emptied even when the server logout fails.
        FingerPrintUtil.setFingerPrintLockEnabled(false);
        FingerPrintUtil.setScreenLockEnabled(false);
        FingerPrintUtil.setPatternLockEnabled(true);
        AppPreferences.getInstance().setOhwyaaToken("");
    }

    /**
     * 程序自然退出
     */
    public void releaseSession() {
        // Shuts down the API client and the socket, clears the IM login flag and ends every
        // subscription, but leaves the reconnect flag unchanged.
        ApiClient.shutdown();
        ImHelper.close();
        ImHelper.setImLogined(false);
        // 结束全部订阅事件
        ImManager.getInstance().clearSubscriptions();
    }

    /**
     * 用户点击退出app退出
     */
    public void exitApp() {
        ImHelper.close();
        ImHelper.setCanReconnect(false);
        ImManager.getInstance().clearSubscriptions();
        // Cleanup has to come before this call, because killing the process means nothing after it
        // runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取部门名称并存在SP
     */
    private void loadUserName(){
        RequestParams params = new RequestParams();// 得到用户ID
        // Uses the user id from UserConfigManager; on the login path this runs after
        // onLoginSuccess has saved the current user.
        params.put("userId", UserConfigManager.getInstance().getUserId4());
        String result = "";
        try {
            result = ApiClient.getClient().getSync(ApiUrls.getDeptRootOrgNameUrl(), params);
            JSONObject json = new JSONObject(result);
            // The department name is stored only for code "0". Otherwise, or on an IO or JSON
            // error, which is only printed, the previously stored name stays.
            if (TextUtils.equals("0", JsonUtils.getString(json, "code"))) {
                // 部门名称
                String departName = JsonUtils.getString(json, "name");
                // 存储部门名称
                AppPreferences.getInstance().setDepartName(departName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

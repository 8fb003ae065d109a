/*
 * Ties one Activity's lifecycle callbacks to the app's IM connection. onCreated and onStopped add
 * the activity to ActivityStack and remove it again. Only the activity on top of that stack acts
 * in onPaused and onResumed. If the top activity pauses while the app is in the background or the
 * screen is off, it blocks reconnects, closes the IM socket and sets paused. The next resume
 * reconnects if needed and, on a non-excluded screen, runs the update check and continues the IM
 * session.
 */
package com.neusoft.nmaf.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.util.UpdateChecker;
import com.neusoft.snap.activities.SplashActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.account.SetPwdActivity;
import com.neusoft.snap.activities.account.StartPageActivity;
import com.neusoft.snap.activities.account.VerifyCodeActivity;
import com.neusoft.snap.activities.account.WenLianRegisteActivity;
import com.neusoft.snap.utils.ClickUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONObject;

public class ActivityImLifecycle {
    Activity activity;

    /**
     * Set only when onPaused tears the IM link down. onResumed clears it only on a non-excluded
     * screen, so it survives resumes of splash or login pages and takes effect on the next normal
     * one.
     */
    private boolean paused = false;

    //标示子页面返回了非成功结果
    boolean activityResultFailed = false;

    public Activity getActivity() {
        return activity;
    }


    public ActivityImLifecycle(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any result other than RESULT_OK, including RESULT_CANCELED, excludes this page until
     * onSubActivityFinished runs. The intent and options are ignored.
     */
    public void onSubActivityResult(Intent activityIntent,
                                    int resultCode,
                                    Bundle options) {

        if (resultCode != Activity.RESULT_OK) {
            activityResultFailed = true;
        }
    }

    /**
     * Clears the flag whatever the result code, so the exclusion lasts only between the two
     * callbacks.
     */
    public void onSubActivityFinished(int requestCode, int resultCode, Intent data) {
        activityResultFailed = false;
    }


    private boolean isExcludedActivity() {
        // Compares exact classes with equals, so a subclass of LoginActivity is not excluded. A
        // failed sub-activity result excludes any page.
        boolean is = getActivity().getClass().equals(SplashActivity.class) ||
                getActivity().getClass().equals(StartPageActivity.class) ||
                getActivity().getClass().equals(LoginActivity.class) ||
                getActivity().getClass().equals(WenLianRegisteActivity.class) ||
                getActivity().getClass().equals(VerifyCodeActivity.class) ||
                getActivity().getClass().equals(SetPwdActivity.class) ||
                activityResultFailed;
        if (is) {
            Log.d("snap_im", "ExcludeActivity:" + getActivity().getClass());
        }
        return is;
    }

    public void onDestroyed() {
    }

    public void onStopped() {
        // 将页面从前台页面列表中删除
        ActivityStack.getInstance().removeActivity(getActivity());
    }

    public void onCreated(Bundle savedInstanceState) {
        // 将页面加入前台页面列表中
        ActivityStack.getInstance().addActivity(getActivity());
    }

    public void onResumed() {
        // Reference comparison, so resumes of pages lower in the stack do nothing.
        boolean isCurrActivity = ActivityStack.getInstance().getTopActivity() == getActivity();
        if (isCurrActivity){
            if (Build.MANUFACTURER.equals("Xiaomi")) {
                MiPushClient.clearNotification(activity);
            }
            PowerManager pm = ((PowerManager) this.getActivity().getSystemService(Context.POWER_SERVICE));
            // Reconnects only when the socket is down, the user is logged in to IM and the screen
            // is on. The two setters first clear the connecting flag and undo the
            // setCanReconnect(false) done in onPaused.
            if (!ImHelper.checkConnected(false) && ImHelper.isImLogined() && pm.isScreenOn()) {
                ImHelper.setWebSocketConnecting(false);
                ImHelper.setCanReconnect(true);
                ImHelper.connectIm(true);
            }

            if (paused && !isExcludedActivity()) {
                paused = false;
                if (!UserConfigManager.getInstance().isUpdateLoading()) {
                    new UpdateChecker(this.getActivity()).onRelease();
                }

                // 从后台回到前台时，若IM已登录则续接会话
                if (ImHelper.isImLogined()) {
                    reconnectSession();
                }
            }
        }
    }

    public void onPaused() {
        boolean isCurrActivity = ActivityStack.getInstance().getTopActivity() == getActivity();
        if (isCurrActivity){
            PowerManager pm = ((PowerManager) this.getActivity().getSystemService(Context.POWER_SERVICE));
            // Stays connected while the app is still in the foreground or the page is excluded,
            // but only with the screen on. A pause with the screen off always goes on to
            // disconnect.
            if ((ClickUtils.isAppForeground(this.getActivity()) || isExcludedActivity()) && pm.isScreenOn()) {
                return;
            }

            paused = true;

            // Reconnects are turned off before the close. Only onResumed turns them back on.
            ImHelper.setCanReconnect(false);

            if (ImHelper.checkConnected(false)) {
                ImHelper.close();
            }
        }
    }

    /**
     * Posts to the IM server's mobile/session/continue path. Both callbacks only defer to
     * JsonResponseHandler, so the result changes no state here.
     */
    public void reconnectSession() {
        ImHelper.getHttpClient().request(ApiUrls.getImUrl() + "mobile/session/continue",
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                    }

                    @Override
                    public void onFailure(Throwable error, String errorMsg) {
                        super.onFailure(error, errorMsg);
                    }
                });
    }
}

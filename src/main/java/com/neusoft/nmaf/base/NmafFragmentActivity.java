/*
 * Provides the base activity for the app's screens and ties each one to shared services: a loading
 * dialog, UI event registration, an IM lifecycle listener that receives lifecycle and
 * activity-result callbacks, and app-wide lock dialogs. mFromBackground is set when the app leaves
 * the foreground in onStop or the screen is off in onPause, and it is consumed in onResume to show
 * the fingerprint or screen lock. The annotated handlers react to offline, screenshot-warning and
 * conference events only when this activity is on top of ActivityStack. Saved state carries the
 * denied-permission count, so a restore after new denials restarts the app from the splash screen.
 */
package com.neusoft.nmaf.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.AlertDialog;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.LoadingDialog;
import com.neusoft.nmaf.common.ActivityImLifecycle;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventDispatcher;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.FileUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.teleconfrence.ChannelActivity;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.security.screenlock.fingerprint.FingerPrintUnlockDialog;
import com.neusoft.snap.security.screenlock.fingerprint.FingerPrintUtil;
import com.neusoft.snap.security.screenlock.view.CreateScreenLockDialog;
import com.neusoft.snap.security.screenlock.view.ScreenLockDialog;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.utils.PermissionUtils;
import com.permission.runtime.request.PermissionRequester;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class NmafFragmentActivity extends FragmentActivity {

    /**
     * Set on going to the background or when the screen is off; showUnlockScreen clears it and
     * offers a lock dialog once per return.
     */
    protected boolean mFromBackground;
    /**
     * Created in onCreate and set to null in onDestroy, so showLoading and hideLoading do nothing
     * after that.
     */
    protected LoadingDialog dlgLoading = null;
    private ConfirmDialog conferenceDialog = null;// 会议邀请状态框
    /**
     * Shared by showTipDialog and showGroupChangeInfoDialog; each call overwrites its message,
     * cancel behaviour and confirm listener.
     */
    private AlertDialog dlgAlert = null;
    /**
     * Built once with fixed button texts and no cancel; its message and listeners are reset on
     * each showPermissionDeniedDlg call.
     */
    private ConfirmDialog mPermissionDeniedDlg;
    private AlertDialog offlineDialog = null;// 离线对话框

    protected UIEventDispatcher uiEventDispatcher = null;
    /**
     * Created in onCreate if absent and released in onDestroy after its final onStopped call.
     */
    private ActivityImLifecycle mIMActivityListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the opening transition of this activity uses these
        // animations.
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out_none);

        if (savedInstanceState != null) {
            // 被拒绝的权限数量比保存时多，则重新启动
            int deniedPermission = savedInstanceState.getInt("deniedPermissionNum", 0);
            // Compares against the count stored by onSaveInstanceState: saved as 1 and now 2 means
            // another permission is now denied, so the app restarts from the splash screen instead
            // of restoring this state.
            if (PermissionUtils.getDeniedPermissionCount(getActivity()) > deniedPermission) {
                IntentHelper.restartToSplash(getActivity());
            }
        }

        // Only classes the manager reports as able to handle UI events get a dispatcher; otherwise
        // the field stays null and onDestroy skips unregistering.
        if (UIEventManager.getInstance().canHandleUIEvent(getClass())) {
            uiEventDispatcher = new UIEventDispatcher(this);
            UIEventManager.getInstance().register(uiEventDispatcher.getEventTypes(),
                    uiEventDispatcher);
        }

        dlgLoading = new LoadingDialog(getActivity());
        // The null check keeps a listener that is already set instead of replacing it.
        if (mIMActivityListener == null) {
            mIMActivityListener = new ActivityImLifecycle(this);
        }
        mIMActivityListener.onCreated(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Being final, subclasses cannot change it; onBackPressed routes here, so the back key always
     * goes through finish().
     */
    public final void back() {
        finish();
    }

    @Override
    public void finish() {
        // Notifies the listener as soon as finishing starts, ahead of onDestroy, which later sends
        // onStopped and drops the listener.
        if (mIMActivityListener != null) {
            mIMActivityListener.onDestroyed();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the reference is dropped, so no dialog stays attached to a destroyed
        // window.
        if (dlgLoading != null) {
            dlgLoading.dismiss();
            dlgLoading = null;
        }

        if (uiEventDispatcher != null) {
            UIEventManager.getInstance().unregister(uiEventDispatcher);
            uiEventDispatcher = null;
        }
        mIMActivityListener.onStopped();
        mIMActivityListener = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The pause is forwarded to the listener on every stop, before the foreground check.
        mIMActivityListener.onPaused();
        // Leaving the foreground marks the next onResume to show the lock screen and stops a
        // fingerprint check that is already running.
        if (!isAppOnForeground()) {
            // 如果这时候识别对话框正开着，则取消识别
            mFromBackground = true;
            if (FingerPrintUnlockDialog.getInstance() != null
                    && FingerPrintUnlockDialog.getInstance().isShowing()) {
                FingerPrintUtil.cancelAuthentication();
            }
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock dialog is decided before onResumed is forwarded, using the flag set by onStop
        // or dealScreenOff.
        showUnlockScreen();
        mIMActivityListener.onResumed();
        ClickUtils.resetClickTime();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (mIMActivityListener != null) {
            // Each sub-activity launch is reported to the listener before the system starts it.
            mIMActivityListener.onSubActivityResult(intent, requestCode, options);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener sees the result before super, which is where FragmentActivity passes
        // results on to its fragments.
        mIMActivityListener.onSubActivityFinished(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showLoading() {
        if (dlgLoading != null) {
            dlgLoading.show();
        }
    }

    public void showLoadingCanNotCelable() {
        // 禁止取消
        if (dlgLoading != null) {
            // These flags stay set on the shared dialog, so later showLoading calls are also
            // non-cancelable.
            dlgLoading.setCancelable(false);
            dlgLoading.setCanceledOnTouchOutside(false);
            dlgLoading.show();
        }
    }

    public void hideLoading() {
        if (dlgLoading != null) {
            dlgLoading.dismiss();
        }
    }

    protected void hideBottomUIMenu() {
        // 隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    protected void showTipDialog(String strTip) {
        // If another activity is on top, this one just finishes instead of showing the tip.
        if (ActivityStack.getInstance().getTopActivity() != getActivity()) {
            this.finish();
        } else {
            if (dlgAlert == null) {
                dlgAlert = new AlertDialog(getActivity());
            }
            dlgAlert.setMessage(strTip);
            dlgAlert.setCancelable(true);
            dlgAlert.setCanceledOnTouchOutside(true);
            // Confirm finishes the activity, while back or an outside touch only closes the
            // dialog.
            dlgAlert.setOnConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NmafFragmentActivity.this.finish();
                }
            });
            // The dialog is reused and only shown if not already visible, so a repeated tip
            // replaces the text rather than opening a second window.
            if (dlgAlert.isShowing() == false) {
                dlgAlert.show();
            }
        }
    }

    /**
     * 群组信息修改，消息提示弹窗
     */
    protected void showGroupChangeInfoDialog(String strTip) {
        if (ActivityStack.getInstance().getTopActivity() != getActivity()) {
            this.finish();
        } else {
            if (dlgAlert == null) {
                dlgAlert = new AlertDialog(getActivity());
            }
            dlgAlert.setMessage(strTip);
            // Unlike showTipDialog, this dialog can only be left through confirm, which always
            // finishes the activity.
            dlgAlert.setCancelable(false);
            dlgAlert.setCanceledOnTouchOutside(false);
            dlgAlert.setOnConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlgAlert.dismiss();
                    NmafFragmentActivity.this.finish();
                }
            });
            if (dlgAlert.isShowing() == false) {
                dlgAlert.show();
            }
        }
    }

    public boolean isDestoryedActivity() {
        // The destroyed state of the support fragment manager stands in as the test for whether
        // this activity is destroyed.
        return getSupportFragmentManager().isDestroyed();
    }

    /** 收到离线消息后的提示事件 */
    @UIEventHandler(UIEventType.OfflineMsg)
    public void handleOfflineMsg(UIEvent evt) {
        // 生成log文件标记离线消息
        File file = AppPaths.getLogDir();
        if(file.exists() == false)
            file.mkdirs();
        StringBuffer buffer = new StringBuffer();
        // The name is offline_log followed by the pattern yyyy_MM_dd-HH_mm_ss, so two events in
        // the same second share one file name.
        file = new File(file, buffer.append("offline_log").append(DateUtils.format("yyyy_MM_dd-HH_mm_ss")).append(".txt").toString());
        StringBuffer sb = new StringBuffer();
        sb.append("OfflineMsg");
        FileUtils.saveText(file, sb.toString());

        //弹出通知
        if (ActivityStack.getInstance().getTopActivity() != getActivity())
            return;

        // Teardown runs only while IM is logged in, and setLoggedIn(false) makes later offline
        // events skip it. It closes the session and the database, and sets fingerprint lock off,
        // screen lock off and pattern lock on.
        if (ImHelper.isImLogined()) {
            //退出登录后弹出对话框
            ImSessionManager.getInstance().releaseSession();// 关闭会话
            ImHelper.setLoggedIn(false);
            SnapDBManager.getInstance(SnapApplication.getInstance()).release();// 关闭数据库
            FingerPrintUtil.setFingerPrintLockEnabled(false);
            FingerPrintUtil.setScreenLockEnabled(false);
            FingerPrintUtil.setPatternLockEnabled(true);

            if(offlineDialog == null) {
                offlineDialog = new AlertDialog(getActivity());
            }
            offlineDialog.setCancelable(false);
            offlineDialog.setCanceledOnTouchOutside(false);

            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            String time = formatter.format(new Date(System.currentTimeMillis()));
            // offline_msg is a format string whose one argument is the current time as yyyy-MM-dd
            // HH:mm:ss.
            String message = String.format(getResources().getString(R.string.offline_msg), time);
            offlineDialog.setMessage(message);

            offlineDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    offlineDialog.dismiss();
                    // Confirm logs out to the login screen, asks ActivityStack to finish all
                    // activities with this one passed in, then finishes this activity itself.
                    if (getActivity() != null) {
                        //退出都登录界面
                        ContactHelper.logoutToLogin(getActivity());
                        ActivityStack.getInstance().finishAll(getActivity(), true);
                        NmafFragmentActivity.this.finish();
                    }
                }
            });

            if (!offlineDialog.isShowing()) {
                offlineDialog.show();
            }
        }

    }

    /** 收到截屏警告 */
    @UIEventHandler(UIEventType.SrceenShotMsg)
    public void handleSrceenShotMsg(UIEvent evt) {

        // A new dialog is built for each event, so each warning that reaches the top activity gets
        // its own dialog.
        final String message = evt.getString("message");

        if (ActivityStack.getInstance().getTopActivity() != getActivity())
            return;

        AlertDialog alertDialog = new AlertDialog(getActivity());
        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm sends a GET to the notification-confirm URL, and both response handlers
                // fall through to the default behaviour.
                ImHelper.getHttpClient().get(ApiUrls.getNotificationConfirmUrl(), new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorMsg) {
                        super.onFailure(throwable, errorMsg);
                    }
                });
            }
        });

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /** 收到会议消息的提示事件 */
    @UIEventHandler(UIEventType.ConferenceMsg)
    public void handleConferenceMsg(UIEvent evt) {
        String conferenceId = evt.getString("conferenceId");
        final String conferenceType = evt.getString("conferenceType");

        if (ActivityStack.getInstance().getTopActivity() != getActivity())
            return;
        // Null or empty IDs end the handler without a dialog.
        if(conferenceId == null || conferenceId.equals(""))
            return;
        // The inviter is the ID without its last six characters; for example, alice123456 (length
        // 11) gives alice.
        String inviter = conferenceId.substring(0, conferenceId.length() - 6);

        // The dialog and its button texts are created once; cancelability, message and listeners
        // are set again for each event.
        if (conferenceDialog == null) {
            conferenceDialog = new ConfirmDialog(getActivity());
            conferenceDialog.setConfirmText(getString(R.string.confrence_accept));
            conferenceDialog.setCancelText(getString(R.string.confrence_ignore));
        }
        conferenceDialog.setCancelable(true);
        conferenceDialog.setCanceledOnTouchOutside(true);

        // Types other than voice and video leave the message unchanged.
        if (conferenceType.equals("voice"))
            conferenceDialog.setMessage(inviter + "邀请您加入电话会议");
        else if (conferenceType.equals("video"))
            conferenceDialog.setMessage(inviter + "邀请您加入视频会议");

        conferenceDialog.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                conferenceDialog.dismiss();
                // Accepting also sends the conference-cancel request before opening
                // ChannelActivity.
                ImHelper.getHttpClient().get(ApiUrls.getConferenceCancelUrl(), new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorMsg) {
                        super.onFailure(throwable, errorMsg);
                    }
                });
                Intent intent = new Intent(getActivity(), ChannelActivity.class);
                // Voice sends calling type 257 and video 256; any other type adds no calling type
                // extra.
                if (conferenceType.equals("voice"))
                    intent.putExtra("EXTRA_CALLING_TYPE", 257);
                else if (conferenceType.equals("video"))
                    intent.putExtra("EXTRA_CALLING_TYPE", 256);
                // 会议服务的 vendor key
                intent.putExtra("EXTRA_VENDOR_KEY", "YOUR_VENDOR_KEY");
                intent.putExtra("EXTRA_CHANNEL_ID", conferenceId);

                // If ChannelActivity is already on top, this activity finishes and the new
                // ChannelActivity starts 2000 ms later from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK because it is not an activity.
                if(ActivityStack.getInstance().getTopActivity().getClass().equals(ChannelActivity.class)) {
                    finish();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplication().startActivity(intent);
                        }
                    }, 2000);
                } else {
                    startActivity(intent);
                }

            }
        });

        // Ignoring dismisses the dialog and sends the same cancel request without opening the
        // channel.
        conferenceDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conferenceDialog.dismiss();
                ImHelper.getHttpClient().get(ApiUrls.getConferenceCancelUrl(), new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorMsg) {
                        super.onFailure(throwable, errorMsg);
                    }
                });
            }
        });

        if (!conferenceDialog.isShowing()) {
            conferenceDialog.show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checked on every pause, so turning the screen off while this activity is visible also
        // brings up the lock on return.
        dealScreenOff();
    }

    /**
     * 处理锁屏
     */
    protected void dealScreenOff() {
        PowerManager pm = (PowerManager)getActivity().getSystemService(getActivity().POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        // Only a pause with the screen off sets the flag; a pause with the screen on leaves the
        // decision to onStop.
        if(!isScreenOn) {
            mFromBackground = true;
            if (FingerPrintUnlockDialog.getInstance() != null
                    && FingerPrintUnlockDialog.getInstance().isShowing()) {
                // 如果这时候识别对话框正开着，则取消识别
                FingerPrintUtil.cancelAuthentication();
            }
        }
    }

    protected void showUnlockScreen() {
        // The flag is cleared first so the lock is offered once per return. The fingerprint lock
        // takes priority over the screen lock, and with neither enabled nothing is shown.
        if(mFromBackground) {
            mFromBackground = false;
            boolean fingerPrintLock = FingerPrintUtil.isFingerPrintLockEnabled();
            boolean screenLock = FingerPrintUtil.isScreenLockEnabled();
            if(fingerPrintLock) {// 指纹解锁生效
                if (FingerPrintUnlockDialog.getInstance() == null
                        || !FingerPrintUnlockDialog.getInstance().isShowing()) {
                    new FingerPrintUnlockDialog(getActivity()).show();
                }
                // Runs even when the fingerprint dialog was already showing, and acts only if that
                // dialog is showing.
                judgeFingerPrintExists();
            } else if(screenLock) {// 屏幕锁生效
                if(ScreenLockDialog.getInstance() == null
                        || !ScreenLockDialog.getInstance().isShowing()){
                    new ScreenLockDialog(getActivity()).show();
                }
            }
        }
    }

    /**
     * 判断ApplicationContext是否在前台
     *
     * @return true/false
     */
    public  boolean isAppOnForeground() {
        ActivityManager activityManager =
                (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null)
            return false;
        // Only this app's process with IMPORTANCE_FOREGROUND counts, so a process that is merely
        // visible returns false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;

    }

    private void dismissScreenLockDialog() {
        // Closes whichever of the three lock dialogs are showing, checking each singleton for null
        // first.
        if (ScreenLockDialog.getInstance() != null
                && ScreenLockDialog.getInstance().isShowing()) {
            ScreenLockDialog.getInstance().dismiss();
        }
        if (CreateScreenLockDialog.getInstance() != null
                && CreateScreenLockDialog.getInstance().isShowing()) {
            CreateScreenLockDialog.getInstance().dismiss();
        }
        if (FingerPrintUnlockDialog.getInstance() != null
                && FingerPrintUnlockDialog.getInstance().isShowing()) {
            // 如果这时候识别对话框正开着，则取消识别
            FingerPrintUtil.cancelAuthentication();
            FingerPrintUnlockDialog.getInstance().dismiss();
        }
    }

    //判断是否有指纹
    protected void judgeFingerPrintExists() {
        if (FingerPrintUnlockDialog.getInstance() != null
                && FingerPrintUnlockDialog.getInstance().isShowing()) {
            if (!FingerPrintUtil.isHardwareDetected()) {
                // 没有指纹识别
                FingerPrintUnlockDialog.getInstance().showNoFingerPrintDialog();
            } else {
                // 支持指纹识别，开始指纹识别
                FingerPrintUnlockDialog.getInstance().startListening();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 保存被拒绝的权限数量
        outState.putInt("deniedPermissionNum", PermissionUtils.getDeniedPermissionCount(getActivity()));
        super.onSaveInstanceState(outState);
    }

    protected void showPermissionDeniedDlg(String permissionStr) {
        // Defaults to leaving the activity open after either button.
        showPermissionDeniedDlg(permissionStr, false);
    }

    public void showPermissionDeniedDlg(String permissionStr, final boolean finishOnDeny) {
        // Only the top activity shows the dialog; any other activity returns without doing
        // anything.
        if (ActivityStack.getInstance().getTopActivity() != getActivity())
            return;
        if (mPermissionDeniedDlg == null) {
            mPermissionDeniedDlg = new ConfirmDialog(getActivity());
            mPermissionDeniedDlg.setConfirmText(getString(R.string.permission_request_dlg_action));
            mPermissionDeniedDlg.setCancelText(getString(R.string.common_cancel));
            mPermissionDeniedDlg.setCancelable(false);
            mPermissionDeniedDlg.setCanceledOnTouchOutside(false);
        }
        // permission_request_dlg_content takes the app name and then the permission text as its
        // format arguments.
        mPermissionDeniedDlg.setMessage(String.format(getString(R.string.permission_request_dlg_content),
                getString(R.string.app_name), permissionStr));
        mPermissionDeniedDlg.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPermissionDeniedDlg.dismiss();
                // Confirm opens the app's system settings page; with finishOnDeny, both confirm
                // and cancel also finish this activity.
                IntentHelper.openAppSettings(getActivity());
                if (finishOnDeny) {
                    finish();
                }
            }
        });
        mPermissionDeniedDlg.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPermissionDeniedDlg.dismiss();
                if (finishOnDeny) {
                    finish();
                }
            }
        });
        if (!mPermissionDeniedDlg.isShowing()) {
            mPermissionDeniedDlg.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result goes on to PermissionRequester after the framework's own handling.
        PermissionRequester.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
    }
}

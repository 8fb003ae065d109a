/*
 * Requests storage permission and then phone-state permission; once both are granted, it routes
 * the user after a 1000 ms delay through SplashHandler. A first start, read from the start flag in
 * the neusoft-start preferences, leads to StartPageActivity. Otherwise the main tab opens, with a
 * user-info refresh when the last login was marked auto-login. Every route finishes this activity,
 * so the splash layout is shown only for the delay.
 */
package com.neusoft.snap.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.account.StartPageActivity;
import com.neusoft.snap.utils.AppPreferences;
import com.permission.runtime.request.PermissionGroups;
import com.permission.runtime.request.PermissionRequester;

import java.lang.ref.WeakReference;

public class SplashActivity extends NmafFragmentActivity {
    /**
     * Holds the activity weakly, so a routing message delivered after the activity is destroyed is
     * dropped.
     */
    static class SplashHandler extends Handler {
        WeakReference<Activity> activityRef;

        public SplashHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = activityRef.get();
            if (activity != null) {
                // 100 and 300 both open the main tab and finish; 200 opens the start page. Any
                // other code is ignored.
                switch (msg.what) {
                    case 100:
                        ContactHelper.openMainTab(activity);
                        activity.finish();
                        break;
                    case 200:
                        activity.startActivity(new Intent(activity, StartPageActivity.class));
                        activity.finish();
                        break;
                    case 300:
                        ContactHelper.openMainTab(activity);
                        activity.finish();
                        break;
                }
            }
        }
    }

    /**
     * Created with the activity, so the messages queued by proceedAfterPermissions target this
     * instance.
     */
    private SplashHandler handler = new SplashHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);
        checkPermissions();
    }

    private void checkPermissions() {
        // The phone-state request is made from the first callback's onGranted. Only the nested onGranted reaches
        // proceedAfterPermissions, and each onDenied shows the matching denial text.
        PermissionRequester.with(getActivity()).permissions(PermissionGroups.STORAGE).request(new PermissionRequester.Callback() {
            @Override
            public void onGranted(int requestCode) {
                PermissionRequester.with(SplashActivity.this.getActivity()).permissions(Manifest.permission.READ_PHONE_STATE).request(new PermissionRequester.Callback() {
                    @Override
                    public void onGranted(int requestCode) {
                        proceedAfterPermissions();
                    }

                    @Override
                    public void onDenied(int requestCode) {
                        showPermissionDeniedDlg(SplashActivity.this.getString(R.string.permission_phone_status_des), true);
                    }
                });
            }

            @Override
            public void onDenied(int requestCode) {
                showPermissionDeniedDlg(SplashActivity.this.getString(R.string.permission_storage_des), true);
            }
        });
    }

    private void proceedAfterPermissions() {
        // Cleared here and set again by MainTabActivity.onCreate, so the flag stays false from the
        // splash until the main screen is built.
        AppPreferences.getInstance().setMainLoaded(false);
        // The config fetch starts without a callback, and the routing below does not wait for it.
        UserConfigManager.getInstance().fetchConfigInfo((ImCallback) null);

        if (isFirstStart()) {
            handler.sendEmptyMessageDelayed(200, 1000);
        } else
        if (UserConfigManager.getInstance().getLastLoginInfo().isAutoLogin()) {
            UserConfigManager.getInstance().updateUserInfo((ImCallback) null);
            handler.sendEmptyMessageDelayed(300, 1000);
        } else {
            handler.sendEmptyMessageDelayed(100, 1000);
        }
    }

    private boolean isFirstStart() {
        SharedPreferences preferences = getSharedPreferences("neusoft-start", MODE_PRIVATE);
        // Defaults to true, so every start counts as a first start until something stores false
        // under start.
        return preferences.getBoolean("start", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

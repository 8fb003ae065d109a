/*
 * Settings screen whose rows open the notification, privacy, fingerprint and update-check pages,
 * and whose logout row runs a confirmed logout. SettingViewHolder binds the rows and routes their
 * clicks. The logout dialog it builds on demand calls logout(), which asks ImSessionManager to log
 * out and runs clearLocalData on success and on failure alike. clearLocalData resets stored flags,
 * the badge, push notifications, the session, cached groups and contacts, and the database
 * manager. It then opens the login screen and finishes the activity stack.
 */
package com.neusoft.snap.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.UpdateChecker;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactDao;
import com.neusoft.snap.db.dao.GroupDao;
import com.neusoft.snap.security.screenlock.fingerprint.UserSecureFragment;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.utils.badge.BadgeHelper;

public class SettingFragment extends BaseFragment {

    /**
     * Holds the view references and click routing; it is bound in onCreateView.
     */
    final SettingViewHolder viewHolder = new SettingViewHolder();//view holder

    /**
     * Created up front so clearLocalData can empty the group and contact tables at logout.
     */
    private GroupDao groupDao;
    private ContactDao contactDao;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        viewHolder.bindViews(rootView);

        //以下初始化DAO用于退出后手动刷缓存数据
        groupDao = new GroupDao(SnapApplication.appContext);
        contactDao = new ContactDao(getActivity());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving the screen; the holder also drops
        // it, so a later getLogoutDialog builds a new one.
        viewHolder.dismissLogoutDialog();
        super.onDestroy();
    }

    //登出
    private void logout() {
        showLoading();
        // Local data is cleared whether or not the server logout succeeds, so the device ends up
        // logged out either way.
        ImSessionManager.getInstance().logout(new ImCallback() {
            @Override
            public void onSuccess(Object data) {
                clearLocalData();
            }

            @Override
            public void onFailure(int errCode, String message) {
                clearLocalData();
            }
        });
    }

    private void clearLocalData() {
        hideLoading();

        //清除最新好友拉取信息
        if (getActivity() != null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("group", true);
            editor.putBoolean("first", true);
            editor.putBoolean("dept", true);
            editor.commit();
        }

        //更新app出示数字
        BadgeHelper.tryUpdateBadge(SnapApplication.appContext, null, 0);


        //清除小米的推送信息
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            // Runs only on an exact, case-sensitive match of the manufacturer string; only then is
            // that push SDK asked to clear its notifications.
            com.xiaomi.mipush.sdk.MiPushClient.clearNotification(getActivity());
        }

        ImSessionManager.getInstance().releaseSession();

        // 删除对应数据库表中的数据
        groupDao.clearGroups();
        // The tables are emptied first, and then the database manager is released.
        contactDao.clearContacts();

        //手动重置一次数据库
        SnapDBManager.getInstance(SnapApplication.appContext).release();

        //打开登录界面
        ContactHelper.logoutToLogin(getActivity());

        //跳转后调用应用管理中的退出
        ActivityStack.getInstance().finishAll(getContext(), true);
    }


    private class SettingViewHolder implements View.OnClickListener {
        View rootView;
        SnapTitleBar titleBar;
        View logoutRow;

        View msgNotifyRow;
        View privacyRow;
        View updateRow;
        TextView versionText;
        View fingerPrintRow;
        ConfirmDialog logoutDialog;

        /**
         * Built on the first request and reused after that; its confirm button starts logout().
         */
        ConfirmDialog getLogoutDialog() {
            if (logoutDialog == null) {
                logoutDialog = new ConfirmDialog(getActivity());
                logoutDialog.setMessage(R.string.confirm_logout);
                logoutDialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                });
            }
            return logoutDialog;
        }

        public void bindViews(View rootView) {
            this.rootView = rootView;
            titleBar = (SnapTitleBar) rootView.findViewById(R.id.title_bar);
            titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            logoutRow = rootView.findViewById(R.id.logout);
            logoutRow.setOnClickListener(this);

            msgNotifyRow = rootView.findViewById(R.id.row_msgNotify);
            msgNotifyRow.setOnClickListener(this);

            privacyRow = rootView.findViewById(R.id.row_privacy_setting);
            privacyRow.setOnClickListener(this);

            updateRow = rootView.findViewById(R.id.row_updateApp);
            updateRow.setOnClickListener(this);
            versionText = (TextView) rootView.findViewById(R.id.tv_app_current_version);
            // The current version name is inserted into the app_current_version string.
            String curVersion = ClickUtils.getVersionName(getActivity());
            versionText.setText(getString(R.string.app_current_version, curVersion));

            fingerPrintRow = rootView.findViewById(R.id.row_finger_print_setting);
            fingerPrintRow.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.logout) {
                getLogoutDialog().show();
            } else if (id == R.id.row_msgNotify) {
                ContactHelper.openFragmentPage(getActivity(), NotificationSettingFragment.class, null);
            } else if (id == R.id.row_privacy_setting) {
                ContactHelper.openFragmentPage(getActivity(), PrivacyFragment.class, null);
            } else if (id == R.id.row_updateApp) {
                // A new checker is created for each tap. onStart disables the row and shows
                // loading, and onFinished enables it again, so the row cannot start a second check
                // while one is running.
                final UpdateChecker updateChecker = new UpdateChecker(getActivity());
                updateChecker.checkVersion(false, new UpdateChecker.UpdateCallback() {
                    @Override
                    public void onUpdateAvailable(String version, String description, String url) {
                        updateChecker.showUpdateDialog(version, url, false);
                    }

                    @Override
                    public void onNoUpdate() {
                        ToastUtils.showToast(getActivity(), R.string.soft_no_need_update);
                    }

                    @Override
                    public void onError() {
                        ToastUtils.showToast(getActivity(), R.string.soft_update_error);
                    }

                    @Override
                    public void onFinished() {
                        hideLoading();
                        updateRow.setEnabled(true);
                    }

                    @Override
                    public void onStart() {
                        showLoading();
                        updateRow.setEnabled(false);
                    }
                });
            } else if (id == R.id.row_finger_print_setting) {
                //指纹锁
                ContactHelper.openFragmentPage(getActivity(), UserSecureFragment.class, null);
            }
        }

        public void dismissLogoutDialog() {
            if (logoutDialog != null) {
                if (logoutDialog.isShowing()) {
                    logoutDialog.dismiss();
                }
                logoutDialog = null;
            }
        }
    }

}

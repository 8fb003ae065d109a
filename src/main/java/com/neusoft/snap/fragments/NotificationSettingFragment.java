/*
 * Shows three new-message switches for notification, sound and vibration, and keeps them in step
 * with both the server and a locally saved PersonalSettingVO. On creation it fills the switches
 * from the server, or from the saved copy when there is no network. Each tap on a row or its
 * switch sends the inverted current value to the server. Only a response with code "0" changes the
 * shared personalSetting, redraws the switch and saves the copy, so that field is the single state
 * the toggles read from.
 */
package com.neusoft.snap.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.artnchina.njwl.R;
import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.NewMsgNotifyVO;
import com.neusoft.snap.vo.PersonalSettingVO;

import org.json.JSONObject;

public class NotificationSettingFragment extends BaseFragment implements View.OnClickListener {

    private SnapTitleBar titleBar;
    private View msgNotifyRow;
    private View soundRow;
    private View vibrateRow;
    private View notifyNoticeRow;
    private View notifyIntervalRow;
    private SnapSwitchButton notificationSwitch;
    private SnapSwitchButton soundSwitch;
    private SnapSwitchButton vibrateSwitch;
    private LinearLayout soundVibrateLayout;


    /**
     * A single Gson instance is shared by every response handler to parse replies into
     * NewMsgNotifyVO.
     */
    private Gson gson = new Gson();
    /**
     * In-memory settings that onClick inverts. It starts as an empty object, is replaced by the
     * saved object when loading offline, and is otherwise updated field by field from server
     * replies.
     */
    private PersonalSettingVO personalSetting = new PersonalSettingVO();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setting_notification, container, false);

        // Order matters: views must be found before listeners are bound, and before loadSettings
        // writes switch states.
        initViews(view);
        bindListeners();
        loadSettings();
        return view;
    }

    private void loadSettings() {
        // When offline, falls back to the saved settings so the switches still show the last known
        // state, then warns the user.
        if (!NetworkUtils.isNetworkAvailable()) {
            PersonalSettingVO personalSettingVO=UserConfigManager.getInstance().getPersonalSetting();
            // Adopts the saved object itself as the working copy, so later toggles start from
            // these values.
            personalSetting = personalSettingVO;
            notificationSwitch.setSwitchOpen(personalSettingVO.isAcceptNewMsgNotification());
            soundSwitch.setSwitchOpen(personalSettingVO.isAcceptNewMsgSound());
            vibrateSwitch.setSwitchOpen(personalSettingVO.isAcceptNewMsgVibrate());
            ToastUtils.showToast(getActivity(), getString(R.string.network_error));
        }else {
            ImHelper.getHttpClient().request(ApiUrls.getNotificationSettingUrl(), null, new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    NewMsgNotifyVO result = gson.fromJson(json.toString(), NewMsgNotifyVO.class);
                    // A code of "0" marks success. Each field reads as on only when it is "1"; any
                    // other value, including null, reads as off because TextUtils.equals treats
                    // null as unequal to "1".
                    if (TextUtils.equals(result.code, "0")) {
                        personalSetting.setAcceptNewMsgNotification(TextUtils.equals(result.data.notificationStatus, "1"));
                        notificationSwitch.setSwitchOpen(TextUtils.equals(result.data.notificationStatus, "1"));
                        personalSetting.setAcceptNewMsgSound(TextUtils.equals(result.data.sound, "1"));
                        soundSwitch.setSwitchOpen(TextUtils.equals(result.data.sound, "1"));
                        personalSetting.setAcceptNewMsgVibrate(TextUtils.equals(result.data.vibration, "1"));
                        vibrateSwitch.setSwitchOpen(TextUtils.equals(result.data.vibration, "1"));
                        // Persisted so the offline branch shows these values next time.
                        UserConfigManager.getInstance().savePersonalSetting(personalSetting);
                    } else {
                        ToastUtils.showToast(getActivity(), result.msg);
                    }
                }

                @Override
                public void onFailure(Throwable e, String errorResponse) {
                    // Failure shows the server's raw error text, unlike the toggle requests, which
                    // show the generic network error.
                    ToastUtils.showToast(getActivity(), errorResponse);
                }
            });
        }
    }

    private void bindListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Each row and its switch share this fragment's onClick, so tapping either one toggles the
        // same setting.
        msgNotifyRow.setOnClickListener(this);
        soundRow.setOnClickListener(this);
        vibrateRow.setOnClickListener(this);
        notifyNoticeRow.setOnClickListener(this);
        notificationSwitch.setOnClickListener(this);
        soundSwitch.setOnClickListener(this);
        vibrateSwitch.setOnClickListener(this);
    }

    private void initViews(View view) {
        titleBar = (SnapTitleBar) view.findViewById(R.id.title_bar);

        msgNotifyRow = view.findViewById(R.id.row_msgNotify);
        soundRow = view.findViewById(R.id.row_acceptNewMsgSound);
        vibrateRow = view.findViewById(R.id.row_acceptNewMsgVibrate);
        notifyNoticeRow = view.findViewById(R.id.row_notifyNotice);
        notifyIntervalRow = view.findViewById(R.id.notify_interval);

        notificationSwitch = (SnapSwitchButton) view.findViewById(R.id.switchAcceptNotification);
        soundSwitch = (SnapSwitchButton) view.findViewById(R.id.switchAcceptNewMsgSound);
        vibrateSwitch = (SnapSwitchButton) view.findViewById(R.id.switchAcceptNewMsgVibrate);
        soundVibrateLayout = (LinearLayout) view.findViewById(R.id.vgSoundVibrate);
        // For two specific manufacturer strings, the sound and vibration group is hidden and the
        // notify-interval row is shown instead. On every other device the group stays and the
        // interval row is hidden. The notice row is hidden in all three branches.
        if (TextUtils.equals(Build.MANUFACTURER, "HUAWEI")) {
            soundVibrateLayout.setVisibility(View.GONE);
            notifyNoticeRow.setVisibility(View.GONE);
            notifyIntervalRow.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(Build.MANUFACTURER, "Xiaomi")) {
            soundVibrateLayout.setVisibility(View.GONE);
            notifyNoticeRow.setVisibility(View.GONE);
            notifyIntervalRow.setVisibility(View.VISIBLE);
        } else {
            notifyNoticeRow.setVisibility(View.GONE);
            notifyIntervalRow.setVisibility(View.GONE);
        }
    }

@Override
public void onClick(View v) {
        // Every click is refused while offline, so no setting changes without reaching the server.
        if (!NetworkUtils.isNetworkAvailable()) {
        ToastUtils.showToast(getActivity(), getString(R.string.network_error));
        return;
        }
        int id = v.getId();
        if (id == R.id.row_msgNotify || id == R.id.switchAcceptNotification) {
        // Sends the opposite of the stored value, and the switch is redrawn only after the server
        // confirms. For example, stored true sends "0"; on code "0", both the model and the switch
        // become false.
        setNewMsgNotification(!personalSetting.isAcceptNewMsgNotification());
        } else if (id == R.id.row_acceptNewMsgSound || id == R.id.switchAcceptNewMsgSound) {
        // 设置是否接受 声音 提醒
        setNewMsgSound(!personalSetting.isAcceptNewMsgSound());

        } else if (id == R.id.row_acceptNewMsgVibrate || id == R.id.switchAcceptNewMsgVibrate) {
        // 设置是否接受 震动 提醒
            setNewMsgVibrate(!personalSetting.isAcceptNewMsgVibrate());
        } else if (id == R.id.row_notifyNotice) {
        // Opens the notice page in the H5 container, passing its URL and a cookie flag under the
        // keys that container reads.
        Intent intent =new Intent();
        intent.putExtra("H5_URL",ApiUrls.getNotifyNoticeUrl());
        intent.putExtra("H5_COOKIEIM_FLAG",true);
        ContactHelper.openH5App(getActivity(),intent);
        }
        }

private void setNewMsgNotification(final boolean accept) {
        // The boolean goes into the URL as "1" or "0".
        String url=ApiUrls.setNotificationStatusUrl(accept ? "1" : "0");
        ImHelper.getHttpClient().request(url, null, new JsonResponseHandler() {
@Override
public void onSuccess(JSONObject json) {
        NewMsgNotifyVO result = gson.fromJson(json.toString(), NewMsgNotifyVO.class);
        // On any non-"0" code nothing local changes, so the switch keeps its previous state and
        // the server message is shown.
        if (TextUtils.equals(result.code, "0")) {
        personalSetting.setAcceptNewMsgNotification(accept);
        notificationSwitch.setSwitchOpen(accept);
        UserConfigManager.getInstance().savePersonalSetting(personalSetting);
        } else {
        ToastUtils.showToast(getActivity(), result.msg);
        }
        }
@Override
public void onFailure(Throwable e, String errorResponse) {
            // A transport failure leaves the model, the switch and the saved copy untouched.
            ToastUtils.showToast(getActivity(),R.string.network_error);

        }
        });
        }

        private void setNewMsgSound(final boolean sound) {
        // Same request, confirm and persist pattern as setNewMsgNotification, here for the sound
        // setting.
        ImHelper.getHttpClient().request(ApiUrls.setSoundUrl(sound ? "1" : "0"), null, new JsonResponseHandler() {
        @Override
public void onSuccess(JSONObject json) {
        NewMsgNotifyVO result = gson.fromJson(json.toString(), NewMsgNotifyVO.class);
        if (TextUtils.equals(result.code, "0")) {
        personalSetting.setAcceptNewMsgSound(sound);
        soundSwitch.setSwitchOpen(sound);
        UserConfigManager.getInstance().savePersonalSetting(personalSetting);
        } else {
        ToastUtils.showToast(getActivity(), result.msg);
        }
        }
@Override
public void onFailure(Throwable e, String errorResponse) {
            ToastUtils.showToast(getActivity(),R.string.network_error);

        }
        });
        }

        private void setNewMsgVibrate(final boolean vibrate) {
        // Same pattern again, here for the vibration setting.
        ImHelper.getHttpClient().request(ApiUrls.setVibrationUrl(vibrate ? "1" : "0"), null, new JsonResponseHandler() {

@Override
public void onSuccess(JSONObject json) {
        NewMsgNotifyVO result = gson.fromJson(json.toString(), NewMsgNotifyVO.class);
        if (TextUtils.equals(result.code, "0")) {
        personalSetting.setAcceptNewMsgVibrate(vibrate);
        vibrateSwitch.setSwitchOpen(vibrate);
        UserConfigManager.getInstance().savePersonalSetting(personalSetting);
        } else {
        ToastUtils.showToast(getActivity(), result.msg);
        }
        }
@Override
public void onFailure(Throwable e, String errorResponse) {
            ToastUtils.showToast(getActivity(),R.string.network_error);

        }
        });
        }
        }

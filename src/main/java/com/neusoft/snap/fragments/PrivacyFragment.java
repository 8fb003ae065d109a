/*
 * Lets the user view and change three privacy flags: hiding personal info, hiding the mobile
 * number, and a friend switch. On creation the current values are requested from user/obtain and
 * shown. If there is no network, the request fails or the result cannot be parsed, the locally
 * cached current user is shown instead. Each row tap flips the matching boolean first and sends it
 * as "1" or "0" to the settings URL. After a success it updates the checkbox, the cached
 * PersonalInfoVO and the saved user; after a failure it flips the boolean back. While personal
 * info is hidden the phone row is locked, and turning hiding on also sends a request to hide the
 * phone number.
 */
package com.neusoft.snap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.PersonalInfoVO;

import org.json.JSONObject;

public class PrivacyFragment extends BaseFragment implements View.OnClickListener {


    private SnapTitleBar titleBar;
    private View hideInfoRow, hideTeleRow, friendSwitchRow;
    private CheckBox hideInfoCheck, hideTeleCheck, friendSwitchCheck;

    /**
     * Last known settings, from the server or the local cache; a toggle persists its change only
     * when this is non-null.
     */
    private PersonalInfoVO personalInfo;
    /**
     * These mirror the checkboxes and supply the value sent on the next toggle.
     */
    private boolean hideInfoOn;
    private boolean hideMobileOn;
    private boolean friendSwitchOn;

    /**
     * Used to turn the result object of user/obtain into a PersonalInfoVO.
     */
    private com.google.gson.Gson gson = new com.google.gson.Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        initViews(rootView);
        initListeners();
        // Called after the views and listeners exist, since applySettings writes to the
        // checkboxes.
        loadPersonalInfo();
        return rootView;
    }

    private void loadPersonalInfo() {

        // Without a network the request is skipped and the cached user is shown along with an
        // error toast.
        if (NetworkUtils.isNetworkAvailable()) {
            String userId = UserConfigManager.getInstance().getUserId4();
            RequestParams params = new RequestParams();
            params.put("userId", userId);

            ApiClient.getApi("user/obtain", params, new JsonResponseHandler() {

                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    hideLoading();
                    try {
                        // Any exception while reading "result" or mapping it falls back to the
                        // cached user, so the screen still shows values.
                        personalInfo = gson.fromJson(response.getJSONObject("result").toString(), PersonalInfoVO.class);
                        applySettings(personalInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        personalInfo = UserConfigManager.getInstance().getCurrentUser();
                        applySettings(personalInfo);
                    }

                }

                @Override
                public void onFailure(Throwable e, String errorResponse) {
                    hideLoading();
                    personalInfo = UserConfigManager.getInstance().getCurrentUser();
                    applySettings(personalInfo);
                    ToastUtils.showToast(getActivity(), R.string.network_error);
                }
            });

        } else {
            personalInfo = UserConfigManager.getInstance().getCurrentUser();
            applySettings(personalInfo);
            ToastUtils.showToast(getActivity(), R.string.network_error);
        }


    }

    private void applySettings(PersonalInfoVO personalInfoVO) {
        // Each flag is on only when its field equals 1; any other value leaves it off. The
        // assignment inside the call updates the boolean and the checkbox together.
        hideInfoCheck.setChecked((hideInfoOn = personalInfoVO.getHide() == 1));
        hideTeleCheck.setChecked((hideMobileOn = personalInfoVO.getHideMobile() == 1));
        friendSwitchCheck.setChecked((friendSwitchOn = personalInfoVO.getFriendSwitch() == 1));
    }

    private void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        hideInfoRow.setOnClickListener(this);
        hideTeleRow.setOnClickListener(this);
        friendSwitchRow.setOnClickListener(this);
    }

    private void initViews(View rootView) {
        titleBar = (SnapTitleBar) rootView.findViewById(R.id.privacy_title_bar);
        hideInfoRow = rootView.findViewById(R.id.privacy_hide_personal_info);
        hideTeleRow = rootView.findViewById(R.id.privacy_hide_tele);
        friendSwitchRow = rootView.findViewById(R.id.privacy_friend_switch);
        hideInfoCheck = (CheckBox) rootView.findViewById(R.id.privacy_hide_personal_info_chk);
        hideTeleCheck = (CheckBox) rootView.findViewById(R.id.privacy_hide_tele_chk);
        friendSwitchCheck = (CheckBox) rootView.findViewById(R.id.privacy_friend_switch_chk);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.privacy_hide_personal_info:
                toggleHideInfo();
                break;
            case R.id.privacy_hide_tele:
                // Hiding personal info implies a hidden phone number, so while it is on, tapping
                // the phone row only shows a tip and sends nothing.
                if (!hideInfoOn) {
                    toggleHideMobile();
                } else {
                    ToastUtils.showToast(getActivity(), getString(R.string.setting_phone_tip));
                }
                break;

            case R.id.privacy_friend_switch:
                toggleFriendSwitch();
                break;

        }
    }

    private void toggleFriendSwitch() {
        // The network is checked first, so no flag changes while offline.
        if (NetworkUtils.isNetworkAvailable()) {
            // The flag is flipped before the request so the URL carries the new value. Example:
            // off (false) becomes true and sends "1".
            friendSwitchOn = !friendSwitchOn;

            ApiClient.getClient().request(
                    ApiUrls.settingUrl("friendSwitch", friendSwitchOn ? "1" : "0"),
                    null,  //不提供任何参数
                    new JsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                            // Without loaded settings there is nothing to update or save, so the
                            // earlier flip is undone and the checkbox stays as it was.
                            if (personalInfo != null) {
                                friendSwitchCheck.setChecked(friendSwitchOn);
                                personalInfo.setFriendSwitch(friendSwitchOn ? 1 : 0);
                                // The whole updated object is saved as JSON, so the cached user
                                // that loadPersonalInfo falls back to reflects the change.
                                UserConfigManager.getInstance().saveCurrentUser(JsonUtils.toJson(personalInfo));
                            } else {
                                friendSwitchOn = !friendSwitchOn; //抵消以上动作
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                            friendSwitchOn = !friendSwitchOn; //抵消以上动作
                            ToastUtils.showToast(getActivity(), R.string.network_error);
                        }
                    });
        } else {
            ToastUtils.showToast(getActivity(), R.string.network_error);
        }
    }

    private void toggleHideMobile() {
        if (NetworkUtils.isNetworkAvailable()) {
            // Same optimistic flip as the friend switch; besides the row tap, toggleHideInfo also
            // calls this.
            hideMobileOn = !hideMobileOn;

            ApiClient.getClient().request(
                    ApiUrls.settingUrl("hideMobile", hideMobileOn ? "1" : "0"),
                    null,  //不提供任何参数
                    new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (personalInfo != null) {
                                hideTeleCheck.setChecked(hideMobileOn);
                                personalInfo.setHideMobile(hideMobileOn ? 1 : 0);
                                UserConfigManager.getInstance().saveCurrentUser(JsonUtils.toJson(personalInfo));
                            } else {
                                hideMobileOn = !hideMobileOn; //抵消以上动作
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                            hideMobileOn = !hideMobileOn; //抵消以上动作
                            ToastUtils.showToast(getActivity(), R.string.network_error);
                        }
                    });
        } else {
            ToastUtils.showToast(getActivity(), R.string.network_error);
        }
    }


    private void toggleHideInfo() {

        if (NetworkUtils.isNetworkAvailable()) {
            // Example: with hiding off, the flag becomes true and the request carries "1"; the
            // checkbox changes only after success.
            hideInfoOn = !hideInfoOn;
            ApiClient.getClient().request(
                    ApiUrls.settingUrl("hide", hideInfoOn ? "1" : "0"),
                    null,  //不提供任何参数
                    new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (personalInfo != null) {
                                hideInfoCheck.setChecked(hideInfoOn);
                                personalInfo.setHide(hideInfoOn ? 1 : 0);
                                UserConfigManager.getInstance().saveCurrentUser(JsonUtils.toJson(personalInfo));

                                // Trace: hideInfoOn has just become true, hideMobileOn is forced
                                // to false, and toggleHideMobile flips it to true and sends "1",
                                // so the phone ends up hidden whatever its earlier state. Turning
                                // hiding off sends no phone request and leaves that setting
                                // unchanged.
                                if (hideInfoOn) {
                                    hideMobileOn = false; //若隐藏个人信息，则必须同时隐藏电话号码。
                                    toggleHideMobile(); //隐藏电话号码
                                }

                            } else {
                                hideInfoOn = !hideInfoOn; //抵消以上动作
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                            hideInfoOn = !hideInfoOn; //抵消以上动作
                            ToastUtils.showToast(getActivity(), R.string.network_error);
                        }
                    });


        } else {
            ToastUtils.showToast(getActivity(), R.string.network_error);
        }
    }
}

/*
 * Security settings screen with a fingerprint-unlock switch and a screen-lock switch, both stored
 * through FingerPrintUtil for the current user. initViews() uses the enrollment and hardware
 * checks to decide whether the fingerprint row or a reminder text appears, and sets each switch
 * from its stored flag. onClick() flips the flags on row taps. Each path that turns one lock on
 * also turns the other off: enabling fingerprint clears the screen lock, and a
 * ChangeScreenClockState event sets the screen lock and clears fingerprint.
 */
package com.neusoft.snap.security.screenlock.fingerprint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.security.screenlock.view.CreateScreenLockDialog;
import com.neusoft.snap.utils.ToastUtils;

/**
 * 用户安全设置。如：锁屏和指纹。
 */
public class UserSecureFragment extends BaseFragment implements View.OnClickListener {
    private SnapTitleBar titleBar;
    private SnapSwitchButton fingerPrintSwitch;
    private SnapSwitchButton screenLockSwitch;
    private View screenLockRow;
    /**
     * Stays null unless fingerprints are enrolled, and setListeners() wires it only when it is
     * non-null. A fingerprint-row click therefore always comes with fingerPrintSwitch looked up.
     */
    private View fingerPrintRow;
    private TextView fingerPrintRemind;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_user_secure_layout, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    private void initViews(View view) {
        titleBar = (SnapTitleBar) view.findViewById(R.id.security_setting_page_title_bar);
        screenLockRow = view.findViewById(R.id.row_screen_lock_management);
        // With no enrolled fingerprints the row stays hidden, and the reminder text is shown only
        // when the hardware is detected.
        if (FingerPrintUtil.hasEnrolledFingerprints()) {
            fingerPrintRow = view.findViewById(R.id.row_finger_print_management);
            if (fingerPrintRow != null) {
                fingerPrintRow.setVisibility(View.VISIBLE);
            }
            fingerPrintSwitch = (SnapSwitchButton) view.findViewById(R.id.finger_print_management_btn);
            if (fingerPrintSwitch != null) {
                boolean fingerprintEnabled = FingerPrintUtil.isFingerPrintLockEnabled();
                if (fingerprintEnabled) {
                    fingerPrintSwitch.setSwitchOpen(true);
                } else {
                    // Reached only when the flag is off, so the switch is always set off here.
                    // Without hardware, the stored flag is also written as false.
                    if (!fingerprintEnabled || !FingerPrintUtil.isHardwareDetected()) {
                        fingerPrintSwitch.setSwitchOpen(false);
                        if (!FingerPrintUtil.isHardwareDetected()) {
                            FingerPrintUtil.setFingerPrintLockEnabled(false);
                        }
                    }
                }
            }
        } else if (FingerPrintUtil.isHardwareDetected()) {
            fingerPrintRemind = (TextView) view.findViewById(R.id.user_secure_finger_print_remind);
            if (fingerPrintRemind != null) {
                fingerPrintRemind.setVisibility(View.VISIBLE);
            }
        }

        screenLockSwitch = (SnapSwitchButton) view.findViewById(R.id.screen_lock_management_btn);
        screenLockRow.setOnClickListener(this);
        if (screenLockSwitch != null) {
            // The screen-lock switch mirrors the stored flag at creation time.
            boolean hasSetScreenLock = FingerPrintUtil.isScreenLockEnabled();
            if (hasSetScreenLock) {
                screenLockSwitch.setSwitchOpen(true);
            } else {
                screenLockSwitch.setSwitchOpen(false);
            }
        }
    }

    private void setListeners() {
        // The title bar's left area finishes the hosting activity.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        screenLockRow.setOnClickListener(this);
        if (fingerPrintRow != null) {
            fingerPrintRow.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // A tap turns an enabled fingerprint lock off. Otherwise, with hardware present, it turns
        // the lock on and clears any screen lock. Without hardware it only shows the
        // finger_print_go_to_setting toast.
        if (id == R.id.row_finger_print_management) {
            boolean isFingerPrintLockEnabled = FingerPrintUtil.isFingerPrintLockEnabled();
            if (isFingerPrintLockEnabled) {
                fingerPrintSwitch.setSwitchOpen(false);
                FingerPrintUtil.setFingerPrintLockEnabled(false);
            } else if (FingerPrintUtil.isHardwareDetected() && !isFingerPrintLockEnabled) {
                fingerPrintSwitch.setSwitchOpen(true);
                FingerPrintUtil.setFingerPrintLockEnabled(true);
                if (FingerPrintUtil.isScreenLockEnabled()) {
                    screenLockSwitch.setSwitchOpen(false);
                    FingerPrintUtil.setScreenLockEnabled(false);
                }
            } else if (!FingerPrintUtil.isHardwareDetected()) {
                ToastUtils.showToast(getActivity(), getString(R.string.finger_print_go_to_setting));
            }
        } else if (id == R.id.row_screen_lock_management) {
            boolean isScreenLockEnabled = FingerPrintUtil.isScreenLockEnabled();
            // Turning the screen lock on does not touch the flag here; it only shows the dialog,
            // and changeScreeenLockState() sets the switch and flag when its event arrives.
            // Turning it off takes effect immediately.
            if (!isScreenLockEnabled) {
                showCreateScreenLockDialog();
            } else {
                screenLockSwitch.setSwitchOpen(false);
                FingerPrintUtil.setScreenLockEnabled(false);
            }
        }
    }

    /**
     * Shows a CreateScreenLockDialog over the hosting activity, passing -1 as given.
     */
    private void showCreateScreenLockDialog() {
        CreateScreenLockDialog screenLockDialog = new CreateScreenLockDialog(getActivity(), -1);
        if (screenLockDialog != null) {
            screenLockDialog.show();
        }
    }


    /**
     * Turns the fingerprint lock off if it is on, then turns the screen lock on. Each flag is
     * written only when its switch view exists, so with no enrolled fingerprints the stored
     * fingerprint flag is left unchanged.
     */
    @UIEventHandler(UIEventType.ChangeScreenClockState)
    public void changeScreeenLockState(UIEvent uiEvent) {
        if (fingerPrintSwitch != null) {
            boolean isFingerPrintLockEnabled = FingerPrintUtil.isFingerPrintLockEnabled();
            if (isFingerPrintLockEnabled) {
                fingerPrintSwitch.setSwitchOpen(false);
                FingerPrintUtil.setFingerPrintLockEnabled(false);
            }
        }
        if (screenLockSwitch != null) {
            screenLockSwitch.setSwitchOpen(true);
            FingerPrintUtil.setScreenLockEnabled(true);
        }
    }
}

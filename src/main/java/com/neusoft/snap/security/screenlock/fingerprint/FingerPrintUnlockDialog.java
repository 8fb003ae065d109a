/*
 * Full-screen lock dialog that holds the app behind a fingerprint check and logs the user out when
 * the check is abandoned. show() sizes the window and resets the counters. startListening() then
 * hands a callback to FingerPrintUtil.authenticate(), which routes successes to
 * onFingerPrintSuccess(), rejected fingers to handleAuthFailure() and errors to handleAuthError().
 * The last two open a confirm prompt: confirm runs startPasswordVerify(), which ends in
 * resetUserSession(), and cancel resumes listening. dismiss() closes both child dialogs and clears
 * the static instance.
 */
package com.neusoft.snap.security.screenlock.fingerprint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.RemindDialog;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.ToastUtils;

/**
 * 指纹解锁弹框
 */
public final class FingerPrintUnlockDialog extends AlertDialog {
    /**
     * Set by the constructor and cleared by dismiss(), so getInstance() returns null before a
     * dialog is built or after it is dismissed. A second constructed dialog overwrites it.
     */
    public static FingerPrintUnlockDialog instance;
    /**
     * Rejected fingers since the last show() or the last press of the failed prompt's cancel
     * button; handleAuthFailure() counts down from three with it.
     */
    private int attemptCount = 0;
    /**
     * Counts rejected fingers too, but is reset to 0 by show() and by handleAuthError(). It is
     * logged when an authentication error is handled.
     */
    private int errorCount = 0;
    private Context context;
    /**
     * Set by handleAuthError(), which has already cancelled the scan, so the failed prompt's
     * cancel button only needs to restart listening.
     */
    private boolean retryPending;
    /**
     * Both child dialogs are created lazily and reused; dismiss() nulls them so the next prompt
     * builds a fresh one.
     */
    private ConfirmDialog fingerDialog;
    private RemindDialog noFingerPrintDialog;

    public FingerPrintUnlockDialog(Context context) {
        super(context, R.style.dialog_style_full_screen);
        this.context = context;
        instance = this;
    }

    public static FingerPrintUnlockDialog getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_print_unlock);
    }

    /**
     * Builds or reuses the confirm prompt and rewires both buttons on every call. Confirm starts
     * the logout path before closing this dialog. Cancel resets attemptCount, so the user gets
     * three fresh tries.
     */
    private void showFingerPrintFailedDialog() {
        if (fingerDialog == null) {
            fingerDialog = new ConfirmDialog(context);
        }
        fingerDialog.setMessage(context.getResources().getString(R.string.finger_print_check_failed_remind_text));
        fingerDialog.setCancelable(false);
        fingerDialog.setCanceledOnTouchOutside(false);
        fingerDialog.setConfirmText(R.string.screen_gesture_dialog_ok_button_text);
        fingerDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPasswordVerify();
                dismiss();
            }
        });
        fingerDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerDialog.dismiss();
                attemptCount = 0;
                // After an error-raised prompt, cancel clears the flag and restarts authentication,
                // which handleAuthError() already cancelled.
                if (retryPending) {
                    retryPending = false;
                    startListening();
                    return;
                }
                // After three rejections handleAuthFailure() has already cancelled and nulled the
                // signal, so this call does nothing then.
                FingerPrintUtil.cancelAuthentication();
                startListening();
            }
        });
        // Guards the reused dialog against being shown a second time.
        if (!fingerDialog.isShowing()) {
            fingerDialog.show();
        }
    }

    @Override
    public void show() {
        super.show();
        // Window attributes are changed after super.show(), once the window exists; MATCH_PARENT
        // on both axes with zero decor padding makes the dialog cover the screen.
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(lp);
        attemptCount = 0; //指纹解锁次数
        errorCount = 0;
    }

    public void startListening() {
        // A scan starts only while neither child dialog is visible, so no scan runs behind a
        // prompt. After a prompt closes, this must be called again, as the cancel button does.
        if ((fingerDialog == null || !fingerDialog.isShowing()) && (noFingerPrintDialog == null || !noFingerPrintDialog.isShowing())) {
            FingerPrintUtil.authenticate(new FingerPrintUtil.AuthCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    Log.d("FingerPrintUnlockDialog", "onAuthenticationError");
                    Log.d("demo.user", "errString  = " + errString.toString());
                    // Error code 5 is ignored; every other code goes to handleAuthError() and
                    // opens the failed prompt.
                    if (errMsgId != 5) {
                        handleAuthError();
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    Log.d("FingerPrintUnlockDialog", "onAuthenticationFailed()");
                    handleAuthFailure();
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    Log.d("FingerPrintUnlockDialog", "onAuthenticationHelp");
                }

                @Override
                public void onAuthenticationSucceeded(android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result) {
                    Log.d("FingerPrintUnlockDialog", "onAuthenticationSucceeded");
                    onFingerPrintSuccess();
                }
            });
        }
    }

    private void onFingerPrintSuccess() {
        // Stops the running scan before the dialog closes.
        FingerPrintUtil.cancelAuthentication();
        dismiss();
    }

    private void handleAuthError() {
        // Acts on every error, whatever number of rejections has been counted.
        if (context != null) {
            // The toast is shown through the application context; the null check on context only
            // guards the string lookup.
            ToastUtils.showToast(SnapApplication.appContext, context.getResources().getString(R.string.finger_print_error_remind_text));
        }
        Log.d("demo.user", "demo.user +  = " + String.valueOf(errorCount));
        // The scan is cancelled before the prompt opens, keeping startListening()'s rule that no
        // scan runs while a prompt is shown.
        FingerPrintUtil.cancelAuthentication();
        retryPending = true;
        errorCount = 0;
        showFingerPrintFailedDialog();
    }

    /**
     * Worked example: attempts 1 and 2 leave 2 and 1, and the remaining count is shown in a toast.
     * Attempt 3 leaves 0, which cancels the scan and opens the failed prompt. A further rejection
     * gives a negative remainder and does nothing until the cancel button resets attemptCount.
     */
    private void handleAuthFailure() {
        attemptCount += 1;
        errorCount += 1;
        int remainging = 3 - attemptCount;
        if (remainging >= 0) {
            if (remainging == 0) {
                FingerPrintUtil.cancelAuthentication();
                showFingerPrintFailedDialog();
            } else {
                String remainingTips = "验证失败，还可以再输入" + remainging + "次";
                ToastUtils.showToast(SnapApplication.appContext, remainingTips);
            }
        }
    }

    /**
     * Any failed prompt is hidden first. Only the confirm button is wired here, and it leads to
     * the same logout path as the failed prompt's confirm.
     */
    public void showNoFingerPrintDialog() {
        dismissFingerDialog();
        if (noFingerPrintDialog == null) {
            noFingerPrintDialog = new RemindDialog(context);
        }
        noFingerPrintDialog.setMessage(context.getResources().getString(R.string.finger_print_check_no_finger_print_text));
        noFingerPrintDialog.setCancelable(false);
        noFingerPrintDialog.setCanceledOnTouchOutside(false);
        noFingerPrintDialog.setConfirmText(R.string.screen_gesture_dialog_ok_button_text);
        noFingerPrintDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPasswordVerify();
                dismiss();
            }
        });
        if (!noFingerPrintDialog.isShowing()) {
            noFingerPrintDialog.show();
        }
    }

    private void startPasswordVerify() {
        // resetUserSession() runs whether the IM logout succeeds or fails, so the local session is
        // torn down in both cases.
        ImSessionManager.getInstance().logout(new ImCallback() {
            @Override
            public void onSuccess(Object result) {
                resetUserSession();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                resetUserSession();
            }
        });
    }


    private void resetUserSession() {
        // commit() writes the three flags synchronously, so they are stored before the session and
        // database are released and the activities are finished.
        SharedPreferences.Editor settings = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        settings.putBoolean("group", true);
        settings.putBoolean("first", true);
        settings.putBoolean("dept", true);
        settings.commit();
        ImSessionManager.getInstance().releaseSession();
        SnapDBManager.getInstance(SnapApplication.getInstance()).release();
        ContactHelper.logoutToLogin(context);
        ActivityStack.getInstance().finishAll(context, Boolean.valueOf(true));
    }

    public void dismissFingerDialog() {
        if (fingerDialog != null && fingerDialog.isShowing()) {
            fingerDialog.dismiss();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true without calling super consumes every key, Back included. Keys therefore
        // can neither close this dialog nor reach its content.
        return true;
    }

    @Override
    public void dismiss() {
        // Child dialogs are closed with the parent so none outlives it. Both confirm buttons rely
        // on this when they call dismiss() after starting logout.
        super.dismiss();
        if (noFingerPrintDialog != null && noFingerPrintDialog.isShowing()) {
            noFingerPrintDialog.dismiss();
            noFingerPrintDialog = null;
        }
        if (fingerDialog != null && fingerDialog.isShowing()) {
            fingerDialog.dismiss();
            fingerDialog = null;
        }
        instance = null;
    }
}

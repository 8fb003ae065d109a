/*
 * Shows a full-screen dialog in which the user draws a new unlock gesture twice. The pattern
 * view's listener passes each finished drawing to onPatternDetected, which picks the next Stage.
 * setStage then updates the header, input state and drawing colour. A first drawing of at least
 * three cells is kept. An equal second drawing saves it, updates the lock flags, broadcasts a
 * state change and closes the dialog.
 */
package com.neusoft.snap.security.screenlock.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.security.screenlock.fingerprint.FingerPrintUtil;
import com.neusoft.snap.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置锁屏手势密码界面
 */
public final class CreateScreenLockDialog extends AlertDialog {

    private Context context;
    private SnapTitleBar titleBar;
    private ScreenLockPatternView patternView;
    protected TextView headerText;
    private TextView hintText;
    private PatternStorage patternStorage;
    /**
     * Copy of the first accepted drawing; null before one is made and after a mismatched
     * confirmation.
     */
    protected List<ScreenLockPatternView.PatternCell> chosenPattern = null;
    private Stage stage = Stage.Introduction;
    /**
     * Latest constructed dialog, cleared in dismiss, so getInstance returns null once it closes.
     */
    private static CreateScreenLockDialog instance;
    private int dialogType = -1;

    /**
     * Registers itself as instance before the dialog is shown.
     */
    public CreateScreenLockDialog(Context context, int dialogType) {
        super(context, R.style.dialog_style_full_screen);
        instance = this;
        this.context = context;
        this.dialogType = dialogType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_screen_lock_layout);
        patternView = (ScreenLockPatternView) findViewById(R.id.gesturepwd_create_lockview);
        headerText = (TextView) findViewById(R.id.gesturepwd_create_text);
        titleBar = (SnapTitleBar) findViewById(R.id.screen_lock_title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        hintText = (TextView) findViewById(R.id.hint_text);
        String appName = CommonUtils.getAppName(context);
        if (!TextUtils.isEmpty(appName)) {
            // The app name fills the hint template; with no name, the layout's own hint text
            // stays.
            String hintTextStr = String.format(context.getResources().getString(R.string.create_screen_lock_hint_text), appName);
            hintText.setText(hintTextStr);
        }
        // The listener is attached before setStage so the first drawing in Introduction is
        // handled.
        patternView.setOnPatternListener(patternListener);
        patternStorage = new PatternStorage(context);
        setStage(Stage.Introduction);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        super.show();
        // After showing, the window is stretched to fill the screen and its decor padding removed.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(attributes);
    }

    public static CreateScreenLockDialog getInstance() {
        return instance;
    }

    /**
     * 设置状态
     */
    private void setStage(Stage stage) {

        // 设置提示信息
        this.stage = stage;
        // The too-short message is formatted with 3, the same minimum cell count checked in
        // onPatternDetected.
        if (stage == Stage.ChoiceTooShort) {
            headerText.setText(
                    context.getResources().getString(
                            stage.headerMessage,
                            3));
        } else {
            headerText.setText(stage.headerMessage);
        }
        // 是否设置锁屏监听
        if (stage.patternEnabled) {
            patternView.enableInput();
        } else {
            patternView.disableInput();
        }
        // Colour is reset to Correct on every change, and only the two error stages switch it back
        // to Wrong.
        patternView.setDisplayMode(ScreenLockPatternView.DisplayMode.Correct);
        switch (this.stage) {
            case Introduction:
                patternView.resetPattern();
                break;
            case ChoiceTooShort:
                patternView.setDisplayMode(ScreenLockPatternView.DisplayMode.Wrong);
                scheduleClearPattern();
                break;
            case FirstChoiceValid:
                break;
            case NeedToConfirm:
                patternView.resetPattern();
                break;
            // A mismatch shows the drawing in red, clears it after the delay, discards the first
            // choice and returns to Introduction so both drawings start over. The header keeps
            // this stage's message, which is the same string as Introduction's.
            case ConfirmWrong:
                patternView.setDisplayMode(ScreenLockPatternView.DisplayMode.Wrong);
                scheduleClearPattern();
                this.stage = Stage.Introduction;
                headerText.setText(stage.headerMessage);
                if (chosenPattern != null) {
                    chosenPattern.clear();
                    chosenPattern = null;
                }
                break;
            case ChoiceConfirmed:
                completeSetup();
                break;
        }
    }

    private void scheduleClearPattern() {
        // Removing any pending clear first keeps at most one queued, so the timer restarts at 100
        // ms.
        patternView.removeCallbacks(clearPatternRunnable);
        patternView.postDelayed(clearPatternRunnable,
                100L);
    }

    private Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            //修改线条时需延时
            patternView.resetPattern();
        }
    };

    /**
     * Clears instance so a closed dialog is no longer returned.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        instance = null;
    }

    protected ScreenLockPatternView.PatternListener patternListener = new ScreenLockPatternView.PatternListener() {

        @Override
        public void onPatternStart() {
            // Cancels a pending clear so it cannot wipe a drawing just started.
            patternView.removeCallbacks(clearPatternRunnable);
            resetStage();
        }

        @Override
        public void onPatternCleared() {
            patternView.removeCallbacks(clearPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<ScreenLockPatternView.PatternCell> pattern) {

        }

        // Example: a two-cell drawing gives ChoiceTooShort. A four-cell drawing is copied and asks
        // for confirmation. Then the same four cells in the same order complete setup, while any
        // other drawing goes to ConfirmWrong and back to the start.
        @Override
        public void onPatternDetected(List<ScreenLockPatternView.PatternCell> pattern) {

            if (pattern == null) {
                return;
            }

            if (stage == Stage.NeedToConfirm || stage == Stage.ConfirmWrong) {
                if (chosenPattern == null) {
                    Log.d("CreateScreenLockDialog", "null chosen pattern in stage 'need to confirm");
                }
                // List.equals compares cells pairwise in order, so the same cells drawn in another
                // order do not match.
                if (chosenPattern.equals(pattern)) {
                    // 选择确定后
                    setStage(Stage.ChoiceConfirmed);
                } else {
                    setStage(Stage.ConfirmWrong);
                }
            } else if (stage == Stage.Introduction || stage == Stage.ChoiceTooShort) {
                if (pattern.size() < 3) {
                    setStage(Stage.ChoiceTooShort);
                } else {
                    // Copied so the stored choice does not change with the list passed in.
                    chosenPattern = new ArrayList<ScreenLockPatternView.PatternCell>(pattern);
                    setStage(Stage.NeedToConfirm);
                }
            } else {
                Log.d("CreateScreenLockDialog", "\"Unexpected stage \" + mUiStage\n" +
                        "+ \" when \" + \"entering the pattern.\"");
            }
        }

        private void resetStage() {

        }
    };

    /**
     * 完成设置
     */
    private void completeSetup() {
        // Saves the pattern, then sets the flags and broadcasts so listeners see the new state. It
        // dismisses last, which also clears instance.
        patternStorage.savePattern(chosenPattern);
        FingerPrintUtil.setScreenLockEnabled(true);
        FingerPrintUtil.setPatternLockEnabled(false);
        //状态改变广播
        UIEvent uiEvent = new UIEvent(UIEventType.ChangeScreenClockState);
        UIEventManager.getInstance().broadcast(uiEvent);
        CreateScreenLockDialog.this.dismiss();
    }

    // 设置状态
    protected enum Stage {

        // 初次要求输入密码
        Introduction(
                R.string.gesture_password_guide_creat_btn,
                true),
        // 输入的手势点数少于3个
        ChoiceTooShort(
                R.string.gesture_password_guide_creat_btn,
                true),
        // 已一次输入符合要求密码，但未做第二次确认
        FirstChoiceValid(
                R.string.lockpattern_need_to_confirm,
                true),
        // 重新输入密码
        NeedToConfirm(
                R.string.lockpattern_need_to_confirm,
                true),
        // 两次输入密码不一致
        ConfirmWrong(
                R.string.gesture_password_guide_creat_btn,
                true),
        // 设置完成
        ChoiceConfirmed(
                R.string.lockpattern_pattern_confirmed_header,
                false);
        /**
         * The message to display for the stage.
         */
        final int headerMessage;

        /**
         * 表示触屏事件是否监听
         */
        final boolean patternEnabled;

        /**
         * Each stage pairs a header string id with whether drawing is accepted. Only
         * ChoiceConfirmed disables input, since setup ends there.
         */
        Stage(int headerMessageId, boolean patternEnabledParam) {
            headerMessage = headerMessageId;
            patternEnabled = patternEnabledParam;
        }
    }

}

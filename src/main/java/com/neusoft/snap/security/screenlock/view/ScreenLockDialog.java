/*
 * Shows a full-screen pattern lock that dismisses itself once the drawn pattern passes
 * PatternStorage.verifyPattern. Each wrong pattern raises failCount and updates the hint with the
 * attempts left out of five. At zero a ConfirmDialog offers two choices: one logs out and wipes
 * local data, the other resets the count. The static instance field points at the dialog from
 * construction until dismiss() clears it, so other code can reach the showing lock. Key events are
 * swallowed, so the dialog can only be closed through the pattern or the retry dialog.
 */
package com.neusoft.snap.security.screenlock.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;

import java.util.List;

/**
 * 手势解锁
 *
 */
public final class ScreenLockDialog extends AlertDialog{
    /**
     * Used for resources, SharedPreferences, the retry dialog and the logout path, so it must
     * outlive the dialog.
     */
    private Context context;
    private ScreenLockPatternView patternView;
    /** 剩余尝试次数提示 */
    private TextView hintText;
    private TextView tipText;

    /** 手势图案校验 */
    private PatternStorage patternVerifier;

    /** 手势错误次数 */
    private int failCount=0;


    /** 手势解锁dialog */
    public static ScreenLockDialog instance;

    /**
     * Registers this object as the shared instance before any view exists; getInstance() returns
     * it even before show() or onCreate run.
     */
    public ScreenLockDialog(Context context) {
        super(context, R.style.dialog_style_full_screen);
        this.instance= this;
        this.context = context;
    }

    /**
     * Returns null before the first construction and after dismiss(), so callers must check for
     * null.
     */
    public static ScreenLockDialog getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views and the verifier are created here, so the pattern listener and
        // showRemainingHint must not run before onCreate.
        setContentView(R.layout.unlock_screen_layout);

        patternView = (ScreenLockPatternView)this.findViewById(R.id.gesturepwd_unlock_lockview);
        patternView.setOnPatternListener(this.patternListener);
        tipText = (TextView) findViewById(R.id.gesturepwd_unlock_text);

        patternVerifier = new PatternStorage(context);

        hintText = (TextView) findViewById(R.id.hint_text);
        // The first hint shows 5, the same limit that onPatternDetected counts down from.
        String hintStr = String.format(context.getResources().getString(R.string.screen_lock_remind_text2), 5);
        hintText.setText(hintStr);
    }

    /** 输入错误达到最大次数后显示的dialog */
    private ConfirmDialog retryDialog;

    /**
     * 手势解锁
     */
    protected ScreenLockPatternView.PatternListener patternListener = new ScreenLockPatternView.PatternListener() {

        @Override
        public void onPatternStart() {
            // Drops a pending clear posted after a wrong attempt, so a pattern the user has just
            // started drawing is not wiped 100 ms later.
            patternView.removeCallbacks(resetPatternTask);
        }

        @Override
        public void onPatternCleared() {
            patternView.removeCallbacks(resetPatternTask);
        }

        @Override
        public void onPatternDetected(List<ScreenLockPatternView.PatternCell> pattern) {
            // A null pattern is ignored and changes neither the display mode nor the fail count.
            if (pattern == null)
                return;

            // 手势正确，解锁成功
            if (patternVerifier.verifyPattern(pattern)) {
                patternView.setDisplayMode(ScreenLockPatternView.DisplayMode.Correct);
                //解锁成功，去掉界面覆盖
                dismiss();

            } else {
                // 密码错误
                patternView.setDisplayMode(ScreenLockPatternView.DisplayMode.Wrong);
                // Example: the third wrong pattern makes failCount 3 and remaining 2, so the hint
                // shows 2; the fifth makes remaining 0 and opens the retry dialog.
                failCount++;

                // 剩余可尝试次数（最多5次）
                int remaining = 5 - failCount;
                // If the pattern is drawn again after the limit without resetting, remaining goes
                // negative and neither the hint nor the dialog changes.
                if (remaining >= 0) {
                    //次数用完弹出提示框，否则显示剩余次数
                    if (remaining == 0) {
                        showRetryDialog();

                    } else {
                        showRemainingHint(remaining);
                    }
                }

                //延迟清除手势
                patternView.postDelayed(resetPatternTask, 100);
            }
        }

        @Override
        public void onPatternCellAdded(List<ScreenLockPatternView.PatternCell> pattern) {
        }

    };


    /**
     * 清除手势图案
     */
    private Runnable resetPatternTask = new Runnable() {
        public void run() {
            // Posted 100 ms after a wrong pattern so the Wrong display mode stays visible briefly
            // before the grid clears.
            patternView.resetPattern();
        }
    };


    /**
     *
     * 显示错误次数用尽的提示框
     */
    private void showRetryDialog(){
        // The dialog is built once and reused until dismiss() sets it to null, so its listeners
        // are attached only once.
        if(retryDialog == null){
            retryDialog = new ConfirmDialog(context);
            retryDialog.setMessage(context.getResources().getString(R.string.screen_gesture_unlock_failed_remind_text));//提示文字
            retryDialog.setCancelable(false);
            retryDialog.setCanceledOnTouchOutside(false);
            retryDialog.setConfirmText(R.string.screen_gesture_dialog_ok_button_text);

            //"重新登录"监听
            retryDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //执行注销并关闭自己
                    dismiss();
                    // dismiss() runs first, which also closes and drops the retry dialog and
                    // clears the instance, and only then does logout begin.
                    resetAccount();
                }
            });

            //("再试一次"监听)
            retryDialog.setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭提示框
                    retryDialog.dismiss();
                    //重置错误次数
                    failCount = 0;
                    // Resetting failCount to 0 gives a fresh set of five attempts, and the hint is
                    // rewritten to match.
                    showRemainingHint(5);
                }
            });
        }
        // Stops a second show() call while the dialog is already visible.
        if(!retryDialog.isShowing()){

            retryDialog.show();


        }

    }

    /**
     * 重置用户账户
     */
    private void resetAccount(){

        // Both callbacks call clearLocalData, so local cleanup runs whether or not the server
        // logout succeeds.
        ImSessionManager.getInstance().logout(new ImCallback() {
            @Override
            public void onSuccess(Object o) {
                clearLocalData();
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                clearLocalData();
            }
        });
    }

    /**
     * 清空数据
     */
    private void clearLocalData() {
        // 清空第一次登陆标志
        SharedPreferences setting = context.getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        // Resets the three flags in the "config" preferences to true.
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean("group", true);
        editor.putBoolean("first",true);
        editor.putBoolean("dept",true);
        // commit() writes the flags synchronously, so they are stored before the session and
        // database are released.
        editor.commit();
        ImSessionManager.getInstance().releaseSession();


        //清数据
        SnapDBManager.getInstance(SnapApplication.getInstance()).release();
        // Runs only after the session and the database singleton have been released.
        ContactHelper.logoutToLogin(context);
        ActivityStack.getInstance().finishAll(context,true);
    }


    @Override
    public void show() {
        // The window layout is changed only after super.show(), and the window is stretched to
        // full screen in both directions.
        super.show();
        //设置为全屏
        WindowManager.LayoutParams params = getWindow().getAttributes();

        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        //去掉内边距
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(params);
    }

    @Override
    public void dismiss() {

        // Also closes a visible retry dialog and clears the shared instance, so getInstance()
        // returns null afterwards.
        super.dismiss();
        //关闭提示框
        if(retryDialog != null &&retryDialog.isShowing()){
            retryDialog.dismiss();
            // Nulling it makes the next showRetryDialog build a new dialog with its listeners.
            retryDialog = null;
        }
        instance= null;
    }




    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Every key event is consumed and super is never called, so the Back key cannot close the
        // lock.
        return true;
    }





    /**
     *
     * 剩余错误次数提示
     * @param remaining
     */
    private void showRemainingHint(int remaining){
        // Fills the same format string used in onCreate with the given count, for example 3 gives
        // the three-attempts-left text.
        String hintStr = String.format(context.getResources().getString(R.string.screen_lock_remind_text2), remaining);
        hintText.setText(hintStr);
    }



}

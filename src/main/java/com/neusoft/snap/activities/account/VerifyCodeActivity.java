/*
 * Second step of registration or password recovery: it shows the phone number passed in the
 * launching Intent, lets the user type the SMS code, and checks that code with the server before
 * opening SetPwdActivity. A 60-second countdown gates the resend link. The countdown is a Runnable
 * that reposts itself once per second on a main-thread Handler, and the shared countdown field is
 * the only state linking that timer to the click handler. onCreate calls initViews first because
 * bindListeners and initData both use the views it looks up.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此页面为注册/忘记密码页面的第二步（验证码页面）
 */
public class VerifyCodeActivity extends NmafFragmentActivity implements
        View.OnClickListener {

    private SnapTitleBar titleBar;
    private TextView telephoneText;
    private EditText codeEdit;
    private SnapColorButton submitButton;
    private TextView regetCodeText;
    /**
     * Seconds since the last code was sent, from 0 to 60. A value of 60 or more means a resend is
     * allowed. It starts at 0, so the resend link stays blocked right after the screen opens.
     */
    private int countdown;
    private Handler handler = new Handler();
    /**
     * While countdown is below 60, each tick increments it, shows the gray label with the seconds
     * left and reposts itself; at 60 it shows the green label and stops. Example: the first tick
     * sets countdown to 1 and shows 59. The sixtieth tick sets it to 60 and shows 0, and the next
     * tick switches to the plain green label.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown < 60) {
                countdown++;
                regetCodeText.setTextColor(getResources().getColorStateList(R.color.login_text_color_gray));
                String str = "重新获取验证码(" + (60 - countdown) + ")";
                regetCodeText.setText(str);
                handler.postDelayed(this, 1000);
            } else {
                regetCodeText.setTextColor(getResources().getColorStateList(R.color.login_text_color_green));
                regetCodeText.setText("重新获取验证码");
                handler.removeCallbacks(countdownRunnable);
            }
        }
    };

    private String mobileNum;
    private String userName;
    private boolean isRegister; // 标识主要是用来区分是注册还是忘记密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);
        initViews();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending tick so the Runnable, which uses this activity's views and resources,
        // does not run after destroy.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

    private void initData() {
        Intent intent = getIntent();
        mobileNum = intent.getStringExtra("REGISTE_MOBILE_NUM");
        telephoneText.setText(mobileNum);
        userName = intent.getStringExtra("REGISTE_NAME");
        // Defaults to true, so a launch without this extra is treated as registration and resends
        // use type register.
        isRegister = intent.getBooleanExtra("IS_REGISTE", true);

        // 开始倒计时
        handler.postDelayed(countdownRunnable, 1000);
    }

    private void bindListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitButton.setOnClickListener(this);
        regetCodeText.setOnClickListener(this);
    }

    private void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.verify_code_title_bar);
        telephoneText = (TextView) findViewById(R.id.verify_code_tele_num);
        codeEdit = (EditText) findViewById(R.id.verify_code_et);
        submitButton = (SnapColorButton) findViewById(R.id.verify_code_btn);
        regetCodeText = (TextView) findViewById(R.id.verify_code_reget_code);

        codeEdit.setFocusable(true);
        codeEdit.setFocusableInTouchMode(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify_code_btn:
                submitVerifyCode();
                break;
            case R.id.verify_code_reget_code:
                // 重新发送验证码
                if (countdown >= 60) {
                    resendVerifyCode();

                    // This branch is reached only after the countdown has hit 60, so taps during a
                    // countdown do nothing. The Runnable has already stopped itself, so resetting
                    // to 0 and posting starts a single new tick chain.
                    countdown = 0;
                    handler.postDelayed(countdownRunnable, 1000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server to send a new SMS code, with type register or findpwd taken from isRegister.
     * Only a response whose code is not "0" shows the server's msg; a "0" response changes nothing
     * on screen.
     */
    private void resendVerifyCode() {
        RequestParams params = new RequestParams();
        params.put("mobile", mobileNum);
        params.put("type", isRegister ? "register" : "findpwd");
        params.put("userName", userName);
        params.put("tenantId", AppPreferences.getInstance().getTenantId());
        ApiClient.getWithTenant(ApiUrls.getRegisterSmsCodeUrl(), params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                try {
                    if (!TextUtils.equals(response.getString("code"), "0")) {
                        ToastUtils.showToast(VerifyCodeActivity.this,
                                response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                hideLoading();
                ToastUtils.showToast(VerifyCodeActivity.this,
                        getString(R.string.network_error));
            }
        });
    }

    /**
     * An empty code or no network shows a toast and sends nothing. Otherwise the code is checked
     * against mobileNum.
     */
    private void submitVerifyCode() {
        String code = codeEdit.getText().toString();

        if (TextUtils.isEmpty(code)) {
            ToastUtils.showToast(VerifyCodeActivity.this, "请输入验证码");
            return;
        } else if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(VerifyCodeActivity.this, getString(R.string.network_error));
            return;
        }

        RequestParams params = new RequestParams();
        params.put("mobile", mobileNum);
        params.put("code", code);
        params.put("tenantId", AppPreferences.getInstance().getTenantId());
        ApiClient.getWithTenant(ApiUrls.getRegisterCheckCodeUrl(), params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                try {
                    if (TextUtils.equals("0", response.getString("code"))) {
                        // On code "0", the server's data string and the three values from the
                        // launching Intent are passed on. This screen then finishes, so going back
                        // skips it. Any other code shows the server's msg and keeps the screen
                        // open.
                        Intent intent = new Intent(VerifyCodeActivity.this, SetPwdActivity.class);
                        intent.putExtra("REGISTE_MOBILE_NUM", mobileNum);
                        intent.putExtra("REGISTE_NAME", userName);
                        intent.putExtra("IS_REGISTE", isRegister);
                        intent.putExtra("REGISTE_VERIFY_CODE_DATA", response.getString("data"));
                        startActivity(intent);

                        finish();
                    } else {
                        ToastUtils.showToast(VerifyCodeActivity.this, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                hideLoading();
                ToastUtils.showToast(VerifyCodeActivity.this, getString(R.string.network_error));
            }
        });
    }
}

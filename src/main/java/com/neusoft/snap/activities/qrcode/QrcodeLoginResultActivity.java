/*
 * Asks the user to confirm a sign-in from a scanned QR string and, on OK, sends it to the server.
 * start2 launches the screen with the QR text and an optional auth type, and onCreate picks the
 * title by whether that auth type was given. submitLogin turns the QR text into a uid, makes a
 * blocking request on a worker thread and posts message 1 for code 0 or message 2 for anything
 * else, carrying the server's msg when present. LoginHandler shows the outcome, and each way out
 * opens MainTabActivity first when the main screen has not been loaded.
 */
package com.neusoft.snap.activities.qrcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.teleconfrence.util.NetWorkHelper;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.ToastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class QrcodeLoginResultActivity extends NmafFragmentActivity implements View.OnClickListener{

    SnapTitleBar titleBar;
    View okButton;
    View cancelButton;
    Handler handler;

    private String qrCode;
    private String authType;

    /**
     * Reads the QR text from the intent on first use and keeps it for later calls.
     */
    String getQrCode() {
        if (qrCode == null) {
            qrCode = getIntent().getStringExtra("qrCodeStr");
        }
        return qrCode;
    }

    public static void start2(Context context, String qrCodeStr, String authType) {
        Intent loginIntent = new Intent();
        loginIntent.setClass(SnapApplication.appContext, QrcodeLoginResultActivity.class);
        loginIntent.putExtra("qrCodeStr", qrCodeStr);
        loginIntent.putExtra("authType", authType);
        // The new-task flag lets the given context start the screen even when it is not an
        // Activity.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginIntent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_login_result);

        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToMain();
            }
        });
        okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

        handler = new LoginHandler(this);
        Intent intent = getIntent();
        // The presence of the extra, not its value, picks the title; the value is kept for
        // submitLogin.
        if (intent.hasExtra("authType")) {
            authType = intent.getStringExtra("authType");
            titleBar.setTitle("登录确认");
        } else {
            titleBar.setTitle(getString(R.string.title_qrcode_result_login_title));
        }
        // Resets the stored web login value to empty each time the screen is created.
        AppPreferences.getInstance().setWebLoginValue("");
	}

    private void exitToMain() {
        this.setResult(Activity.RESULT_CANCELED);
        // Opens the main screen when it is not loaded yet, so closing this one lands there.
        if (!AppPreferences.getInstance().isMainLoaded()) {
            startActivity(new Intent(this, MainTabActivity.class));
        }
        finish();
    }

    private void submitLogin() {
        showLoading();
        // Stays disabled until LoginHandler handles the reply, which blocks a second submit.
        okButton.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String qrCodeStr = getQrCode();
                // Drops the first six characters, the length of "WEBIM,", without checking they
                // match. Example: "WEBIM,ab,12]" becomes "ab,12]" and then "ab12".
                String uid = qrCodeStr.substring("WEBIM,".length());
                if (uid.contains("]")) {
                    // replace removes every occurrence, wherever it appears in the uid.
                    uid = uid.replace("]", "");
                }

                if (uid.contains(",")) {
                    uid = uid.replace(",", "");
                }
                try {
                    RequestParams param = new RequestParams();
                    param.put("uid", uid);
                    if (!TextUtils.isEmpty(authType)) {
                        // Any non-empty authType sends the fixed value "pc", not the value passed
                        // in.
                        param.put("authType","pc");
                    }
                    // Blocks until the server replies, which is why this runs on its own thread.
                    String response = ApiClient.getClient().requestSync(ApiUrls.getImUrl() + "webim/2d/writeauthrt", param);
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing code reads as -1 and is treated as failure.
                    int code = JsonUtils.getIntOrDefault(jsonObject,"code",-1);
                    if (code == 0) {
                        handler.sendEmptyMessage(1);
                    } else {
                        String msg = JsonUtils.getString(jsonObject, "msg");
                        if (StringUtils.isNotBlank(msg)) {
                            // The server text rides in obj; LoginHandler shows it as is.
                            Message m = handler.obtainMessage(2, msg);
                            handler.sendMessage(m);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Network, parse and other errors all post message 2 with no text, which the
                    // handler turns into the network or generic text.
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // The back key cancels the same way as the Cancel button.
        exitToMain();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.btnOk == viewId) {
            submitLogin();
        } else if (R.id.btnCancel == viewId) {
            exitToMain();
        }
    }

    // 静止警告
    @SuppressLint("HandlerLeak")
    class LoginHandler extends Handler {
        /**
         * Reached through a weak reference, so a message that arrives after the activity is gone
         * is dropped below.
         */
        WeakReference<QrcodeLoginResultActivity> activityRef;
        LoginHandler(QrcodeLoginResultActivity activity) {
            this.activityRef = new WeakReference<QrcodeLoginResultActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final QrcodeLoginResultActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 1:// 服务器端同步消息请求发送成功
                    hideLoading();
                    okButton.setEnabled(true);
                    // The OK result is set before finish so the caller receives it.
                    QrcodeLoginResultActivity.this.setResult(Activity.RESULT_OK);
                    ToastUtils.showToast(activity, R.string.qrcode_login_success);
                    if(!AppPreferences.getInstance().isMainLoaded()){
                        Intent intent = new Intent(QrcodeLoginResultActivity.this, MainTabActivity.class);
                        QrcodeLoginResultActivity.this.startActivity(intent);
                    }
                    finish();
                    break;
                case 2:// 登录失败
                    hideLoading();
                    okButton.setEnabled(true);
                    // Messages posted without text leave obj null, which counts as blank below.
                    String err = (String) msg.obj;
                    String errmsg;
                    // A blank server message with no network shows the network error text.
                    // A blank server message with the network up shows a generic failure text.
                    // Otherwise the server message is shown as it is.
                    if (StringUtils.isBlank(err) && !NetWorkHelper.isNetworkAvailable(SnapApplication.appContext)) {
                        errmsg = activity.getString(R.string.network_error);
                    } else if (StringUtils.isBlank(err)) {
                        errmsg = "登录失败";
                    } else {
                        errmsg = err;
                    }
                    ToastUtils.showToast(activity, errmsg);
                    break;
                default:
                    break;
            }
        }
    }
}

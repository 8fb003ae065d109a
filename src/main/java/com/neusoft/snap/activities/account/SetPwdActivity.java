/*
 * Runs the last step of either registration or password reset. It reads the mobile number, name,
 * verification code and mode flag from the intent, checks that the two password fields match and
 * fit the pattern, and posts to the register or reset endpoint. On a success code it logs into the
 * IM session with the mobile number and the new password, then opens the main tab. The loading
 * indicator appears when a request starts and is hidden on a non-zero code, on a network failure,
 * or once the IM login callback runs. Each checkbox switches its field between plain and masked
 * input.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapTipDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPwdActivity extends NmafFragmentActivity {

	private SnapTitleBar titleBar;
	private EditText firstPwdEdit;
	private CheckBox firstVisibleCheck;
	private EditText secondPwdEdit;
	private CheckBox secondVisibleCheck;
	private SnapColorButton finishButton;

	private String mobileNum;
	private String registeName;
	/**
	 * These three intent values are sent unchanged as request parameters.
	 */
	private String verifyCode;

	/**
	 * Defaults to true when the extra is absent, so the register path is taken.
	 */
	private boolean isRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pwd);
		findViews();
		bindListeners();
		readIntentExtras();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		mobileNum = intent.getStringExtra("REGISTE_MOBILE_NUM");
		registeName = intent.getStringExtra("REGISTE_NAME");
		verifyCode = intent
				.getStringExtra("REGISTE_VERIFY_CODE_DATA");
		isRegister = intent.getBooleanExtra("IS_REGISTE", true);
	}

	private void bindListeners() {
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		firstVisibleCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked shows plain text; unchecked adds the password variation, which
						// masks the characters.
						int inputType = isChecked ? InputType.TYPE_CLASS_TEXT
								: InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_VARIATION_PASSWORD;
						firstPwdEdit.setInputType(inputType);
					}
				});

		secondVisibleCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						int inputType = isChecked ? InputType.TYPE_CLASS_TEXT
								: InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_VARIATION_PASSWORD;
						secondPwdEdit.setInputType(inputType);
					}
				});

		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check comes first and validation second; only input that passes both
				// reaches a request.
				if (NetworkUtils.isNetworkAvailable()) {
					if (validateInput()) {
						if (isRegister) {
							registerAccount(firstPwdEdit.getText().toString());
						} else {
							// Reset sends both fields as newpwd and repeatpwd; register sends only
							// the first, which validation has already shown equals the second.
							resetPassword(firstPwdEdit.getText().toString(),
									secondPwdEdit.getText().toString());
						}
					}
				} else {
					ToastUtils.showToast(SetPwdActivity.this,
							getString(R.string.network_error));
				}
			}
		});
	}

	private void findViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.set_pwd_title_bar);
		firstPwdEdit = (EditText) findViewById(R.id.set_pwd_one_pwd_et);
		firstVisibleCheck = (CheckBox) findViewById(R.id.set_pwd_one_visible_chk);
		secondPwdEdit = (EditText) findViewById(R.id.set_pwd_two_pwd_et);
		secondVisibleCheck = (CheckBox) findViewById(R.id.set_pwd_two_visible_chk);
		finishButton = (SnapColorButton) findViewById(R.id.set_pwd_finish_btn);

		// Lets the first field take focus, including by touch.
		firstPwdEdit.setFocusable(true);
		firstPwdEdit.setFocusableInTouchMode(true);
	}

	private void resetPassword(final String pwd, final String repeatPwd) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("mobile", mobileNum);
		requestParams.put("newpwd", pwd);
		requestParams.put("repeatpwd", repeatPwd);
		requestParams.put("code", verifyCode);
		requestParams.put("tenantId", AppPreferences.getInstance().getTenantId());

		// On code "0" it shows a toast, starts the IM login, then finishes; loading stays visible
		// until a login callback hides it. Any other code hides loading and shows the server's
		// msg.
		ApiClient.postWithTenant(ApiUrls.getResetPasswordUrl(), requestParams,
				new JsonResponseHandler() {
					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							String code = jsonObject.getString("code");
							if (TextUtils.equals(code, "0")) {
								ToastUtils.showToast(SetPwdActivity.this, "重置成功");
								loginIm(mobileNum, pwd);
								finish();
							} else {
								hideLoading();
								ToastUtils.showToast(SetPwdActivity.this,
										jsonObject.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						hideLoading();
						ToastUtils.showToast(SetPwdActivity.this,
								getString(R.string.network_error));
					}
				});
	}

	private void registerAccount(final String pwd) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("mobile", mobileNum);
		requestParams.put("userPwd", pwd);
		requestParams.put("code", verifyCode);
		// registerAccount is called only in the register branch, so this always sends registeName.
		requestParams.put("userName", isRegister ? registeName : "");
		requestParams.put("appName", "zgwl");
		requestParams.put("tenantId", AppPreferences.getInstance().getTenantId());

		ApiClient.postWithTenant(ApiUrls.getRegisterMobileUrl(),
				requestParams, new JsonResponseHandler() {
					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							String code = jsonObject.getString("code");
							if (TextUtils.equals(code, "0")) {
								ToastUtils.showToast(SetPwdActivity.this, "注册成功");
								loginIm(mobileNum, pwd);
								finish();
							} else {
								hideLoading();
								ToastUtils.showToast(SetPwdActivity.this,
										jsonObject.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						hideLoading();
						ToastUtils.showToast(SetPwdActivity.this,
								getString(R.string.network_error));
					}
				});
	}

	/**
	 * On success it loads talk groups, ignoring the result, loads notify settings, releases the DB
	 * manager instance, opens the main tab and hides loading. The failure callback moves to the UI
	 * thread before it touches any views.
	 */
	private void loginIm(final String userName, String pwd) {
		ImSessionManager.getInstance().login(userName, pwd, new ImCallback() {
			@Override
			public void onSuccess(Object result) {
				TalkGroupManager.getInstance().loadTalkGroups(new ImCallback() {
					@Override
					public void onSuccess(Object result) {
					}

					@Override
					public void onFailure(int code, String message) {
					}
				});
				ImSessionManager.getInstance().loadNotifySettings(getActivity());
				SnapDBManager.getInstance(SnapApplication.getInstance()).release();
				ContactHelper.openMainTab(getActivity());
				hideLoading();
			}

			@Override
			public void onFailure(int code, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// finish() is called right after loginIm starts, so a failure that arrives
						// later finds the activity finishing and shows no dialog.
						if (isFinishing()) {
							return;
						}
						showErrorDialog(message);
						hideLoading();
					}
				});
			}
		});
	}

	/**
	 * Cannot be cancelled by back or an outside tap; only the confirm button dismisses it.
	 */
	private void showErrorDialog(String msg) {
		final SnapTipDialog dialog = new SnapTipDialog(getActivity());
		dialog.setCancelable(false);
		dialog.setMessage(msg);
		dialog.setOnConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The checks run in order, and the first that fails shows its toast and returns false. One
	 * empty field with one filled field reports a mismatch, while two empty fields pass the
	 * equality check and get the empty-field message. For example, "abc123" in both fields passes,
	 * "123456" fails the pattern, and "abc12" fails on length.
	 */
	private boolean validateInput() {
		String firstPwd = firstPwdEdit.getText().toString();
		String secondPwd = secondPwdEdit.getText().toString();

		if (!TextUtils.equals(firstPwd, secondPwd)) {
			ToastUtils.showToast(this, "新密码和确认密码不匹配");
		} else if (TextUtils.isEmpty(firstPwd) || TextUtils.isEmpty(secondPwd)) {
			ToastUtils.showToast(this, "新密码和确认密码不能为空");
		} else if (!isPasswordValid(firstPwd)) {
			ToastUtils.showToast(this, "请输入字母和数字长度6-20位密码");
		} else if (!isPasswordValid(secondPwd)) {
			ToastUtils.showToast(this, "请输入字母和数字长度6-20位密码");
		} else {
			return true;
		}
		return false;
	}

	// 6-20 letters and digits, not only digits and not only letters
	private boolean isPasswordValid(String password) {
		// The two lookaheads reject strings that are only digits or only letters; the rest then
		// needs 6 to 20 ASCII letters or digits.
		return password.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$");
	}
}

/*
 * Runs a two-step password reset by phone. The get-code button posts the phone number to the
 * verification endpoint, and on a zero code result a Timer counts 90 seconds down while the button
 * stays locked. The commit button checks the form, then posts the phone, the RSA-encrypted new
 * password twice and the code to the reset endpoint. The count is decremented on the Timer thread
 * and rendered by mHandler on the UI thread, which tears the timer down at zero, and onDestroy
 * cancels any timer still running.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.views.RsaUtils;
import com.neusoft.snap.utils.ApiClient;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPsdActivity extends NmafFragmentActivity implements OnClickListener {

	private EditText mTelEdit, mPhoneTestEdit, mNewPSdEdit, mVerifyPsdEdit;
	private TextView mGetPhoneTestText;

	/**
	 * Both URLs are built from ApiUrls.getUserUrl() once per instance, when the activity is
	 * constructed.
	 */
	private String mHttpPsdStoreUrl = ApiUrls.getUserUrl() + "findpassword/sendPhoneVerification";
	private String mFindPsdUrl = ApiUrls.getUserUrl() + "findpassword/phone/reset";

	private TimerTask timerTask;
	private Timer timer;
	/**
	 * True from the first tick until the handler sees zero, and checked by the get-code click so
	 * the button does nothing while counting.
	 */
	private boolean isInCountDown = false;
	/**
	 * Cleared on request failure, on a non-zero code, on unparsable JSON or when the countdown
	 * ends, so it stays true through a successful request and its countdown.
	 */
	private boolean isGettingCode = false;
	private int mCountDown = 90;
	/**
	 * Set in onDestroy so a late success response does not start a timer for a finished activity.
	 */
	private boolean mDestroyed = false;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 计时
				// The task decrements before posting, so from 90 the label counts 89 down to 1.
				// The message sent when the count hits 0 takes the else branch, restores the label
				// and orange colour, and cancels both task and timer.
				if (mCountDown > 0) {
					Log.e("点击获取验证码", "获取时间：" + mCountDown);
					isInCountDown = true;
					mGetPhoneTestText.setText("再次获取" + mCountDown + "秒");
				} else {
					isInCountDown = false;
					isGettingCode = false;
					mGetPhoneTestText.setText("获取验证码");
					mGetPhoneTestText.setBackgroundColor(getResources().getColor(R.color.pingan_orange));
					if (null != timerTask) {
						timerTask.cancel();
						timerTask = null;
					}
					if (null != timer) {
						timer.cancel();
						timer = null;
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_find_psd);
		initView();
	}

	private void initView() {
		/**
		 * 导航
		 */
		((TextView) findViewById(R.id.pingan_head_tittle)).setText("找回密码");
		findViewById(R.id.pingan_head_left_lin).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		/**
		 * 输入框
		 */
		mTelEdit = (EditText) findViewById(R.id.pingan_act_find_psd_phone);
		mPhoneTestEdit = (EditText) findViewById(R.id.pingan_act_find_psd_phone_test);
		mNewPSdEdit = (EditText) findViewById(R.id.pingan_act_find_psd_new_psd);
		mVerifyPsdEdit = (EditText) findViewById(R.id.pingan_act_find_psd__re_new_psd);
		// Both password fields mask their input.
		mNewPSdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mVerifyPsdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mGetPhoneTestText = (TextView) findViewById(R.id.pingan_act_find_psd_get_phone_test);

		findViewById(R.id.pingan_act_find_psd_commit).setOnClickListener(this);
		mGetPhoneTestText.setOnClickListener(this);

	}

	/**
	 * Needs timer to be non-null, and getHttpCode creates a new Timer just before calling this.
	 * With delay 0 and period 1000 ms the first tick fires at once, and ticks after the count
	 * reaches 0 send nothing.
	 */
	public void startCount() {

		timerTask = new TimerTask() {
			@Override
			public void run() {

				if (mCountDown > 0) {
					mCountDown -= 1;
					Message message = mHandler.obtainMessage();
					message.what = 1;
					mHandler.sendMessage(message);

				}

			}
		};

		timer.schedule(timerTask, 0, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pingan_act_find_psd_commit:
			String mPhone = mTelEdit.getText().toString().trim();
			String mNewPsd = mNewPSdEdit.getText().toString().trim();
			// Checks run in order and only the first failing one shows a toast: phone, code, new
			// password, its format via CommonUtils.isPasswordValid, then a match with the trimmed
			// confirmation.
			if (mPhone.length() > 0) {
				if (mPhoneTestEdit.getText().toString().trim().length() > 0) {
					if (mNewPsd.length() > 0) {
						if (CommonUtils.isPasswordValid(mNewPsd)) {
							if (mNewPsd.equals(mVerifyPsdEdit.getText().toString().trim())) {
								submitPassword();
							} else {
								showToast("两次输入的密码不相同,请重新输入");
							}
						} else {
							showToast("密码格式错误,密码为8到16位的数字加字母");
						}
					} else {
						showToast("新密码不能为空");
					}
				} else {
					showToast("手机验证码不能为空");
				}
			} else {
				showToast("手机号码不能为空");
			}
			break;
		case R.id.pingan_act_find_psd_get_phone_test:
			String mPhoneTel = mTelEdit.getText().toString().trim();
			if (mPhoneTel.length() > 0) {
				if (CommonUtils.isPhoneNumber(mPhoneTel)) {
					if (!isInCountDown) {
						// getHttpCode sets isGettingCode to true before it returns, so this loop
						// calls it at most once.
						for (int i = 1; !isGettingCode && i < 6; i++) {
							getHttpCode();
						}
					}
				} else {
					showToast("手机号输入错误");
				}
			} else {
				showToast("手机号码不能为空");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取验证码
	 */
	private void getHttpCode() {
		// Set before the asynchronous post so repeated clicks send no second request while this
		// one is pending.
		isGettingCode = true;
		final RequestParams params = new RequestParams();
		params.put("phoneNum", mTelEdit.getText().toString().trim());
		ApiClient.postWithTenant(mHttpPsdStoreUrl, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(response);
				try {
					JSONObject mJSONObject = new JSONObject(response.toString());
					Log.e("验证码返回", response.toString());
					// getString throws JSONException when "code" is missing, which lands in the
					// catch and clears isGettingCode.
					if (CommonUtils.isZero(mJSONObject.getString("code"))) {
						if (mDestroyed) {
							return;
						}
						// A fresh Timer is needed each time because startCount schedules on this
						// field, and the previous one was cancelled and nulled at zero.
						timer = new Timer();
						mGetPhoneTestText.setBackgroundColor(getResources().getColor(R.color.pingan_orange_gray));
						mCountDown = 90;
						startCount();
					} else {
						isGettingCode = false;
						showToast(mJSONObject.getString("msg"));
					}

				} catch (JSONException e) {
					isGettingCode = false;
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				isGettingCode = false;
			}
		});
	}

	/**
	 * 提交密码
	 */
	private void submitPassword() {
		RequestParams mRegistetParams = new RequestParams();
		/**
		 * 手机号，新密码，重复新密码,验证码
		 */
		mRegistetParams.put("phoneNum", mTelEdit.getText().toString().trim());
		// The password is trimmed before encryption, matching the trimmed value that onClick
		// validated.
		mRegistetParams.put("newpwd", RsaUtils.encrypt(mNewPSdEdit.getText().toString().trim()));
		// repeatpwd reuses the new-password field; onClick only reaches here after that field
		// matched the confirmation field, so both values come from the same text.
		mRegistetParams.put("repeatpwd", RsaUtils.encrypt(mNewPSdEdit.getText().toString().trim()));
		mRegistetParams.put("phoneVification", mPhoneTestEdit.getText().toString().trim());
		// 参数含密码与验证码，不写入日志
		Log.e("重置密码", "Params: [hidden]");
		ApiClient.postWithTenant(mFindPsdUrl, mRegistetParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(response);
				try {
					JSONObject mJSONObject = new JSONObject(response.toString());
					Log.e("注册返回", response.toString());
					// On success a toast is shown and the screen is left, and any other code shows
					// the server's msg. A JSONException is only printed, so the user sees no
					// message then.
					if (CommonUtils.isZero(mJSONObject.getString("code"))) {
						showToast("重置密码成功");
						FindPsdActivity.this.onBackPressed();
						FindPsdActivity.this.finish();
					} else {
						showToast(mJSONObject.getString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				showToast("网络错误,找回密码 失败");
			}
		});
	}

	private void showToast(String mMsg) {
		Toast.makeText(getApplicationContext(), mMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		// Repeats the handler's zero-branch cleanup for a countdown still running when the
		// activity is destroyed.
		if (null != timerTask) {
			timerTask.cancel();
			timerTask = null;
		}
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
	}
}

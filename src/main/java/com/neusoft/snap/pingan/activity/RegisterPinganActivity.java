/*
 * Collects company registration details, checks them on the device and posts them to the user
 * service, with an SMS verification code step guarded by a 90-second countdown. Taps on the code
 * link and on the submit button both arrive in onClick. A successful sendPhoneCode starts a Timer
 * whose task decrements the shared countdown and posts message 1 to the handler, which relabels
 * the link each second and resets everything at zero. The submit path runs a fixed chain of checks
 * and calls register only when every check passes. The flags sending, codeRunning and registering
 * are shared between these paths to stop duplicate requests, and onDestroy cancels any timer still
 * running.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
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

public class RegisterPinganActivity extends NmafFragmentActivity implements
		View.OnClickListener {
	/**
	 * contentView is the anchor for the agreement popup, and popupView is the inflated agreement
	 * layout shown inside it.
	 */
	private View contentView, popupView;
	private PopupWindow popupWindow;
	private String registerUrl = ApiUrls.getUserUrl() + "register/new_reg/outside";
	private String sendCodeUrl = ApiUrls.getUserUrl()+"register/sendPhoneCode.ajax";
	private EditText companyName, companyNum, phone, phoneCode, password,rePassword;
	private CheckBox agreeBox;
	private TextView agreementView, getCodeView;
	private Button commitButton;
	/**
	 * sending stays true from a code request until the countdown ends or the request fails;
	 * codeRunning is true while the handler shows the remaining seconds; registering blocks a
	 * second submit while a registration request is pending.
	 */
	private boolean codeRunning = false,sending = false,registering = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_register);
		initViews();
		initPopup();
	}

	private void initViews(){
		// The page's own content view, attached to the window, is the anchor passed to showAtLocation.
		contentView = findViewById(android.R.id.content);

		TextView textTittle = (TextView)findViewById(R.id.pingan_head_tittle);
		textTittle.setText("注册");
		View linBack = findViewById(R.id.pingan_head_left_lin);
		linBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		companyName = (EditText)findViewById(R.id.pingan_act_register_company_name);
		companyNum = (EditText)findViewById(R.id.pingan_act_register_company_num);
		phone = (EditText)findViewById(R.id.pingan_act_register_phone);
		getCodeView = (TextView)findViewById(R.id.pingan_act_register_get_phone_test);
		phoneCode = (EditText)findViewById(R.id.pingan_act_register_phone_test);
		password = (EditText)findViewById(R.id.pingan_act_register_password);
		rePassword = (EditText)findViewById(R.id.pingan_act_register_re_password);
		agreeBox = (CheckBox)findViewById(R.id.pingan_act_register_check_box);
		agreementView = (TextView)findViewById(R.id.pingan_act_register_agreement);
		commitButton = (Button)findViewById(R.id.pingan_act_register_commit);

		// Masks both password fields from code, whatever the layout declares.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		rePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		getCodeView.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		agreementView.setOnClickListener(this);
		rePassword.setOnClickListener(this);
	}

	private void initPopup(){
		popupView = getLayoutInflater().inflate(R.layout.pingan_activity_agreement, null);
		// The third argument makes the popup focusable, so it takes key input such as back while
		// it is shown.
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		setDismissListener(popupWindow);
		TextView refuse = (TextView)popupView.findViewById(R.id.pingan_act_agree_refuse);
		TextView agree = (TextView)popupView.findViewById(R.id.pingan_act_agree_agree);

		// Refusing unchecks the agreement box and agreeing checks it, so the box reflects the last
		// choice made in the popup; both buttons also dismiss it.
		refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
				agreeBox.setChecked(false);
			}
		});

		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
				agreeBox.setChecked(true);
			}
		});
	}

	/**
	 * Dims the whole activity window to 40% opacity while the agreement popup is up, and restores
	 * full opacity when called with false from the dismiss listener.
	 */
	private void setWindowAlpha(boolean isDim){
		WindowManager.LayoutParams lp;
		if(isDim){
			lp = getWindow().getAttributes();
			lp.alpha = 0.4f; //透明度
			getWindow().setAttributes(lp);
		}else {
			lp = getWindow().getAttributes();
			lp.alpha = 1f; //透明度
			getWindow().setAttributes(lp);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.pingan_act_register_agreement :
				// Centres the popup over the page and then dims the window behind it.
				popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
				setWindowAlpha(true);
				break;

			case R.id.pingan_act_register_get_phone_test :
				String mobile = phone.getText().toString().trim();
				if (mobile.length() > 0){
					if (CommonUtils.isPhoneNumber(mobile)){
						// A tap while the countdown is running sends nothing.
						if (!codeRunning){
							int i = 1;
							// sendPhoneCode sets sending to true before it returns, so this loop
							// makes at most one request per tap, and a tap while sending is
							// already true does nothing.
							while (!sending && i<6){
								sendPhoneCode();
								i++;
							}
						}
					}else {
						showToast("手机号输入错误");
					}
				}else {
					showToast("手机号码不能为空");
				}

				break;

			case R.id.pingan_act_register_commit :
				boolean isAgree = agreeBox.isChecked();
				String pwd = password.getText().toString().trim();
				String rePwd = rePassword.getText().toString().trim();
				String mobilePhone = phone.getText().toString().trim();
				String orgCode = companyNum.getText().toString().trim();
				// Each check shows one toast and stops, in this order: company name, code present,
				// code length, code validity, phone present and well formed, SMS code present,
				// password present and well formed, repeat present and equal, agreement checked.
				// register runs only when all of them pass and no registration is pending.
				if (companyName.getText().toString().trim().length() > 0){
					if (orgCode.length() > 0){
						//组织机构代码10位，统一社会信用代码18位
						if (orgCode.length() == 10 || orgCode.length() == 18){
							//验证组织机构/统一社会信用代码正确性
							if (isValidOrgCode(orgCode)){
								if (mobilePhone.length() > 0){
									if (CommonUtils.isPhoneNumber(mobilePhone)){
										if(phoneCode.getText().toString().trim().length() > 0){
											if (pwd.length() > 0){
												if (CommonUtils.isPasswordValid(pwd)){
													if (rePwd.length() > 0){
														if (pwd.equals(rePwd)){
															if (isAgree){
																if (!registering){
																	register();
																}
															}else{
																showToast("请阅读平安银行服务协议");
															}

														}else{
															showToast("重复密码输入错误");
														}

													}else{
														showToast("请再次输入密码");
													}
												}else{
													showToast("密码格式错误,密码为8到16位的数字加字母");
												}

											}else{
												showToast("密码不能为空");
											}
										}else{
											showToast("手机验证码不能为空");
										}
									}else {
										showToast("手机号输入错误");
									}
								}else {
									showToast("手机号码不能为空");
								}
							}

						}else {
							showToast("组织机构代码/统一社会信用代码不正确");
						}
					}else {
						showToast("组织机构代码/统一社会信用代码不能为空");
					}
				}else {
					showToast("公司名称不能为空");
				}
				break;
		}
	}
	//验证组织机构代码或者统一社会信用代码
	private boolean isValidOrgCode(String orgCode){
		boolean isValid = true;
		if (orgCode.length() == 10){
			if (!CommonUtils.isSerialCode(orgCode)){
				showToast("组织机构代码错误");
				isValid = false;
			}
		}else if (orgCode.length() == 18){
			if (!CommonUtils.isIdCard(orgCode)){
				showToast("统一社会信用代码错误");
				isValid = false;
			}

		}else {
			isValid = false;
		}
		return isValid;
	}

	private void sendPhoneCode(){
		// Set before the request so the loop in onClick stops after one call; it is cleared by the
		// failure paths below or by the handler when the countdown reaches zero.
		sending = true;
		RequestParams params = new RequestParams();
		params.put("phoneNum",phone.getText().toString().trim());

		ApiClient.postWithTenant(sendCodeUrl, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(int code, JSONObject body) {
				super.onSuccess(body);
				try{
					// Reads code and msg from a reparsed copy of the body; a missing key throws
					// JSONException, which clears sending so the user can tap again.
					JSONObject jsonObj = new JSONObject(body.toString());
					Log.e("验证码返回",body.toString());
					// The request succeeded when CommonUtils.isZero accepts the code field;
					// otherwise the server's msg is shown.
					if (CommonUtils.isZero(jsonObj.getString("code"))){
						// Once the activity is destroyed, onDestroy has already done its timer
						// cleanup, so no new countdown is started.
						if (isDestroyed()) {
							return;
						}
						// A new Timer is created for each successful request because the handler
						// cancels and nulls the previous one at zero, and a cancelled Timer cannot
						// schedule again.
						codeTimer = new Timer();
						getCodeView.setBackgroundColor(getResources().getColor(R.color.pingan_orange_gray));
						// Reset before scheduling; the first tick runs at once and takes 90 to 89,
						// so the link first reads 89 seconds.
						countdown = 90;
						startCountdown();
					}else {
						sending = false;
						showToast(jsonObj.getString("msg"));
					}
				}catch(JSONException e){
					e.printStackTrace();
					sending = false;
				}
			}

			@Override
			public void onFailure(Throwable error, String msg) {
				super.onFailure(error, msg);
				sending = false;
			}
		});
	}

	private void register(){
		// Set before posting; every failure path clears it, and it stays set on success because
		// the page closes.
		registering = true;
		RequestParams params = new RequestParams();
		String orgCode = companyNum.getText().toString().trim();
		// A 10-character code has its character at index 8 removed before it is sent as orgNoOld,
		// e.g. "12345678X9" becomes "123456789"; an 18-character code is sent unchanged as
		// orgNoNew.
		if (orgCode.length() == 10){
			params.put("orgNoOld", orgCode.substring(0,8) + orgCode.substring(9));
		}else if (orgCode.length() == 18){
			params.put("orgNoNew", orgCode);
		}
		// The phone number is sent as both userId and userName.
		params.put("userId", phone.getText().toString().trim());
		params.put("userName",phone.getText().toString().trim());
		// The password goes through RsaUtils.encrypt before it is put in the request; the repeated
		// password is never sent.
		params.put("userPwd",RsaUtils.encrypt(password.getText().toString().trim()));
		params.put("verificationCode",phoneCode.getText().toString().trim());
		params.put("orgName",companyName.getText().toString().trim());
		ApiClient.postWithTenant(registerUrl, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(int code, JSONObject body) {
				super.onSuccess(body);
				try {
					JSONObject jsonObj = new JSONObject(body.toString());
					Log.e("注册返回",body.toString());
					if (CommonUtils.isZero(jsonObj.getString("code"))){
						showToast("注册成功");
						onBackPressed();
						finish();
					}else {
						showToast(jsonObj.getString("msg"));
						registering = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					registering = false;
				}
			}

			@Override
			public void onFailure(Throwable error, String msg) {
				super.onFailure(error, msg);
				showToast("网络错误,注册失败");
				registering = false;
			}
		});
	}

	private void showToast(String text){
		Toast.makeText(getApplicationContext(),text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * codeTimer and codeTask are created for each countdown and nulled once the handler or
	 * onDestroy cancels them; the timer thread writes countdown and the handler reads it on the
	 * main thread.
	 */
	private Timer codeTimer;
	private TimerTask codeTask;
	private int countdown = 90;

	/**
	 * Built as a field while the activity is constructed on the main thread, so its messages run
	 * where getCodeView may be touched; the TimerTask runs on the Timer's own thread and only
	 * posts messages here.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					// countdown is read when the message is handled, not when it was posted. After
					// the tick that takes 1 to 0, the else branch re-enables the link, clears both
					// flags and cancels the task and the timer.
					if (countdown > 0){
						Log.e("点击获取验证码","获取时间："+countdown);
						codeRunning = true;
						getCodeView.setText("再次获取" + countdown + "秒");
					}else{
						codeRunning = false;
						sending = false;
						getCodeView.setText("获取验证码");
						getCodeView.setBackgroundColor(getResources().getColor(R.color.pingan_orange));
						if (codeTask != null){
							codeTask.cancel();
							codeTask = null;
						}
						if (codeTimer != null){
							codeTimer.cancel();
							codeTimer = null;
						}
					}
					break;
			}
		}
	};

	/**
	 * codeTimer must already be assigned, as sendPhoneCode does first; the tick runs with no delay
	 * and then every 1000 ms.
	 */
	public void startCountdown(){
		codeTask = new TimerTask() {
			@Override
			public void run() {
				// Stops at zero, so a tick that fires before the handler cancels the timer posts
				// nothing.
				if (countdown > 0){
					--countdown;
					Message message = handler.obtainMessage();
					message.what = 1;
					handler.sendMessage(message);
				}
			}
		};
		codeTimer.schedule(codeTask,0,1000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (codeTask != null){
			codeTask.cancel();
			codeTask = null;
		}
		if (codeTimer != null){
			codeTimer.cancel();
			codeTimer = null;
		}
	}

	/**
	 * Every dismissal of the popup, by either button or any other way, restores full window
	 * opacity.
	 */
	private void setDismissListener(PopupWindow popupWindow){
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setWindowAlpha(false);
			}
		});
	}
}

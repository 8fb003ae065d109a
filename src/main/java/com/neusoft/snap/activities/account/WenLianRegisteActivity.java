/*
 * Collects a name and mobile number, checks them locally, then asks the server to send an SMS code
 * and opens VerifyCodeActivity. One screen serves two modes, chosen by the IS_REGISTE intent
 * extra. Registration shows and requires the name. Password reset hides the name field, its
 * divider and the tip layout. onCreate must run findViews before updateViewState, and
 * updateViewState sets the isRegiste flag that submitRegister and validateInput read later. On a
 * reply code of "0" the phone, name and mode are passed on and this screen closes; any other code
 * shows the server's msg.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册用的Activity
 */
public class WenLianRegisteActivity extends NmafFragmentActivity {

	private SnapTitleBar titleBar;
	private LinearLayout tipLayout;
	private EditText nameEdit;
	private EditText phoneEdit;
	private SnapColorButton nextButton;
	/**
	 * Mode flag, set once in updateViewState. It picks the title, which fields are shown, the
	 * request type and whether a name is required.
	 */
	private boolean isRegiste;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wen_lian_registe);
		// Views are looked up first because the listeners and updateViewState both use these
		// fields.
		findViews();
		bindListeners();
		updateViewState();
	}

	private void bindListeners() {
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断网络是否连接
				if (NetworkUtils.isNetworkAvailable()) {
					// Runs only when a network is available; input checks happen inside
					// submitRegister.
					submitRegister();
				} else {
					ToastUtils.showToast(WenLianRegisteActivity.this, getString(R.string.network_error));
				}
			}
		});
	}

	private void updateViewState() {
		// If the extra is missing, the screen defaults to registration mode.
		isRegiste = getIntent().getBooleanExtra("IS_REGISTE", true);
		String title = "新用户注册";
		if (!isRegiste) {
			title = "重置密码";
		}
		titleBar.setTitle(title);

		int visibilityState = View.VISIBLE;
		if (!isRegiste) {
			visibilityState = View.GONE;
		}
		nameEdit.setVisibility(visibilityState);
		// The divider under the name field is shown or hidden together with the field.
		findViewById(R.id.registe_name_line).setVisibility(visibilityState);
		if (isRegiste) {
			nameEdit.requestFocus();
		} else {
			phoneEdit.requestFocus();
		}

		tipLayout.setVisibility(visibilityState);
	}

	private void findViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.regist_title_bar);
		tipLayout = (LinearLayout) findViewById(R.id.registe_tip_layout);
		nameEdit = (EditText) findViewById(R.id.registe_name);
		phoneEdit = (EditText) findViewById(R.id.registe_tele_num);
		nextButton = (SnapColorButton) findViewById(R.id.registe_next);
	}

	private void submitRegister() {
		final String name = nameEdit.getText().toString();
		final String phone = phoneEdit.getText().toString();

		// validateInput has already shown a toast for the failing field, so nothing more is needed
		// here.
		if (!validateInput(name, phone)) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		String type = "register";
		if (!isRegiste) {
			type = "findpwd";
		}
		params.put("type", type);
		// userName is sent in both modes; in reset mode the field is hidden and unchecked, so its
		// current text is sent as it is.
		params.put("userName", name);
		// onStart shows the loading indicator, and both onSuccess and onFailure hide it again.
		ApiClient.getWithTenant(ApiUrls.getRegisterSmsCodeUrl(), params, new JsonResponseHandler() {
			// 请求开始时，启动加载
			@Override
			public void onStart() {
				showLoading();

			}

			@Override
			public void onSuccess(JSONObject content) {
				hideLoading();
				String code = null;
				try {
					code = content.getString("code");
					// Only the exact string "0" counts as success.
					if (TextUtils.equals(code, "0")) {
						// 短信验证码获取成功
						Intent intent = new Intent(WenLianRegisteActivity.this, VerifyCodeActivity.class);
						intent.putExtra("REGISTE_MOBILE_NUM", phone);
						intent.putExtra("REGISTE_NAME", name);
						intent.putExtra("IS_REGISTE", isRegiste);
						startActivity(intent);
						// Closing this screen means going back from the verification step does not
						// return here.
						WenLianRegisteActivity.this.finish();
					} else {
						// 错误信息的解析
						String msg = content.getString("msg");
						ToastUtils.showToast(WenLianRegisteActivity.this, msg);
					}
				} catch (JSONException e) {
					// A reply without the code or msg key ends here after loading is hidden, and
					// no toast is shown.
					e.printStackTrace();
				}
			}

			// 请求失败时
			@Override
			public void onFailure(Throwable error, String content) {
				hideLoading();
				ToastUtils.showToast(WenLianRegisteActivity.this, getString(R.string.network_error));
			}

		});
	}

	// 验证输入
	private boolean validateInput(String name, String phone) {
		String toastStr = "";
		// The name is required only when registering. Checks run in order and return at the first
		// failure, so only one toast appears.
		if (isRegiste && TextUtils.isEmpty(name)) {
			toastStr = "真实姓名不能为空";
			ToastUtils.showToast(this, toastStr);
			return false;
		}
		if (TextUtils.isEmpty(phone)) {
			toastStr = "手机号码不能为空";
			ToastUtils.showToast(this, toastStr);
			return false;
		}
		if (!isValidPhone(phone)) {
			toastStr = "手机号码格式不正确";
			ToastUtils.showToast(this, toastStr);
			return false;
		}
		return true;
	}

	/**
	 * 验证手机号是否合法
	 */
	private boolean isValidPhone(String phoneNum) {
		// matches needs the whole string to fit: 1, then one of 3, 5, 7 or 8, then nine digits, 11
		// characters in all. For example, 13 followed by nine digits passes, while 12 followed by
		// nine digits, or a 10-digit string, fails.
		String regExp = "[1][3578]\\d{9}";
		return phoneNum.matches(regExp);
	}

}

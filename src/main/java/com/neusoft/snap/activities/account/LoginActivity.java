/*
 * Signs the user in: onCreate first releases any existing IM session, then ImSessionManager logs
 * in with the typed user name and password. On success it starts loading talk groups and
 * notification settings, releases the SnapDBManager instance, broadcasts LoginSuccess and opens
 * MainTabActivity with the launching extras forwarded. On failure it shows a non-cancellable error
 * dialog. Every branch of doLogin re-enables the login button that login() disables. A
 * GetConfigInfoSuccess UI event shows or hides the register and forgot-password links according to
 * UserConfigManager flags.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.google.gson.Gson;
import com.neusoft.libuicustom.TipDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.UpdateChecker;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.register.RegisterActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.EditTextWithDel;
import com.neusoft.snap.vo.NewMsgNotifyVO;
import com.neusoft.snap.vo.PersonalSettingVO;

import org.json.JSONObject;

public class LoginActivity extends NmafFragmentActivity implements View.OnClickListener {

	private EditTextWithDel usernameInput;
	private EditTextWithDel passwordInput;
	/**
	 * Read from the launching Intent and passed on to MainTabActivity after a successful login.
	 */
	private boolean wakeUpMain; //是否唤醒主界面
	/**
	 * All launching extras, copied into the MainTabActivity intent after login; may be null.
	 */
	private Bundle extras;
	private TextView registerView; //注册
	private TextView forgetPwdView; //忘记密码
	private Gson gson = new Gson();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before any view is built, so a login from this screen starts without the previous
		// session.
		ImSessionManager.getInstance().releaseSession();
		setContentView(R.layout.activity_login);
		initViews();
		setListeners();
		wakeUpMain = getIntent().getBooleanExtra("wake_up_main_activity", false);
		extras = getIntent().getExtras();
		
		new UpdateChecker(getActivity()).onRelease();
	}

	private void setListeners() {
		registerView.setOnClickListener(this);
		forgetPwdView.setOnClickListener(this);
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_ACTION_GO logs in, and returning false leaves the editor's default
				// handling in place. Unlike login(), this path does not disable the button first.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					doLogin(getUsername(), getPassword());
				}
				return false;
			}
		});

	}

	public void initViews() {
		usernameInput = (EditTextWithDel) findViewById(R.id.loginusername);
		passwordInput = (EditTextWithDel) findViewById(R.id.loginpassword);
		UserConfigManager.getInstance().getLastLoginInfo();
		registerView = (TextView) findViewById(R.id.login_register);
		forgetPwdView = (TextView) findViewById(R.id.login_forget_pwd);
		registerView.setVisibility(View.VISIBLE);
		forgetPwdView.setVisibility(View.VISIBLE);
	}

	String getUsername() {
		return usernameInput.getText().toString();
	}

	String getPassword() {
		return passwordInput.getText().toString();
	}

	/**
	 * Takes a View so it can serve as a click handler. Disabling the button blocks repeated taps
	 * until doLogin re-enables it on every outcome.
	 */
	public void login(View v){
		findViewById(R.id.loginBtn).setEnabled(false);
		doLogin(getUsername(), getPassword());
	}
	public void register(View v){
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		startActivity(intent);
		// The login screen is closed, so leaving registration does not come back here.
		this.finish();
	}

	public void doLogin(String username, String password) {
		if (!NetworkUtils.isNetworkAvailable()) {
			showErrorDialog(getResources().getString(R.string.network_error));
			findViewById(R.id.loginBtn).setEnabled(true);
		} else if (!username.equals("") && !password.equals("")) {
			showLoadingCanNotCelable();
			ImSessionManager.getInstance().login(username, password,
					new ImCallback() {

						@Override
						public void onSuccess(Object result) {
							findViewById(R.id.loginBtn).setEnabled(true);
							// Talk groups load with empty callbacks, so their result never delays
							// or blocks the move to the main tab.
							TalkGroupManager.getInstance().loadTalkGroups(new ImCallback() {
								@Override
								public void onSuccess(Object result) {

								}

								@Override
								public void onFailure(int errorCode, String message) {

								}

							});
							loadPersonalSettings();
							SnapDBManager.getInstance(SnapApplication.getInstance()).release();
							hideLoading();
							UIEvent uiEvent = new UIEvent();
							uiEvent.setType(UIEventType.LoginSuccess);
							UIEventManager.getInstance().broadcast(uiEvent);

							Intent intent = new Intent();
							intent.putExtra("wake_up_main_activity", wakeUpMain);
							// putExtras runs after wake_up_main_activity is set, so a same-named
							// key in the launching extras overwrites it.
							if (extras!=null) {
								intent.putExtras(extras);
							}
							intent.setClass(getActivity(), MainTabActivity.class);
							getActivity().startActivity(intent);
							finish();
						}

						@Override
						public void onFailure(int errorCode, final String message) {
							findViewById(R.id.loginBtn).setEnabled(true);
							// The error dialog is posted with runOnUiThread and skipped once the
							// activity is finishing.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (!isFinishing()) {
										showErrorDialog(message);
										hideLoading();
									}
								}
							});
						}

					});
		} else {
			ToastUtils.showToast(getActivity(), "请输入用户名或密码");
			findViewById(R.id.loginBtn).setEnabled(true);
		}
	}

	/**
	 * 获取个人设置
	 */
	private void loadPersonalSettings() {
		// Without a network the settings are not fetched and nothing is shown.
		if (NetworkUtils.isNetworkAvailable()) {
			ImHelper.getHttpClient().request(ApiUrls.getNewMsgNotifySettingUrl(), null, new JsonResponseHandler() {
				@Override
				public void onSuccess(JSONObject results) {
					NewMsgNotifyVO settingVO = gson.fromJson(results.toString(), NewMsgNotifyVO.class);
					// Each switch is on only when its server value is exactly the string "1".
					if (TextUtils.equals(settingVO.code, "0")) {
						PersonalSettingVO setting = new PersonalSettingVO();
						setting.setAcceptNewMsgNotification(TextUtils.equals(settingVO.data.notificationStatus, "1"));
						setting.setAcceptNewMsgSound(TextUtils.equals(settingVO.data.sound, "1"));
						setting.setAcceptNewMsgVibrate(TextUtils.equals(settingVO.data.vibration, "1"));
						UserConfigManager.getInstance().savePersonalSetting(setting);
					}else {
						ToastUtils.showToast(getActivity(), settingVO.msg);
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					ToastUtils.showToast(getActivity(), content);
				}
			});
		}
	}
	
	public void showErrorDialog(String errorMessage) {
		// Not cancellable, so only the confirm button dismisses it.
		final TipDialog dialog = new TipDialog(
				getActivity());
		dialog.setCancelable(false);
		dialog.setMessage(errorMessage);
		dialog.setOnConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	@UIEventHandler(UIEventType.GetConfigInfoSuccess)
	public void eventOnGetConfigInfoSuccess(UIEvent event) {
		// INVISIBLE rather than GONE keeps each link's space in the layout.
		if (UserConfigManager.getInstance().isRegisterable()) { //是否可以注册
			registerView.setVisibility(View.VISIBLE);
		}else {
			registerView.setVisibility(View.INVISIBLE);
		}
		if (UserConfigManager.getInstance().isNeedChangePassword()) { //是否能够修改密码
			forgetPwdView.setVisibility(View.VISIBLE);
		}else {
			forgetPwdView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens the main tab instead of returning to the previous screen.
		ContactHelper.openMainTab(getActivity());
		this.finish();
	}
	
	@Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_forget_pwd:
                // Both links open WenLianRegisteActivity and finish this screen: IS_REGISTE false
                // means a password change, true means registration.
                Intent intentFGPwd = new Intent(this, WenLianRegisteActivity.class);
                intentFGPwd.putExtra("IS_REGISTE", false);	//更改密码
                startActivity(intentFGPwd);
                finish();
                break;
            case R.id.login_register:
            	Intent intentRegister = new Intent(this, WenLianRegisteActivity.class);
            	intentRegister.putExtra("IS_REGISTE", true);
                startActivity(intentRegister);
                finish();
                break;
        }
    }
}

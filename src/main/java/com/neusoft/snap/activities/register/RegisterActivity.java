/*
 * Runs a sign-up screen where email, name, password and confirmation fields are checked locally on
 * every keystroke. The email is also checked against the server when it loses focus, and a
 * register button posts the new account. Check results live in shared boolean flags and error
 * strings that the check methods write and the watchers, focus handler and submit path read.
 * Registering is two chained requests: doRegist asks the server whether the email is free, and its
 * success callback calls submitForm, which sends the account. The click, focus and touch listeners
 * handle keyboard hiding, password masking and scrolling.
 */
package com.neusoft.snap.activities.register;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmTipDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends NmafFragmentActivity implements
		View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {

	private EditText emailEdit;
	private EditText nameEdit;
	private EditText passwordEdit;
	private EditText confirmPasswordEdit;

	private Button registButton;
	private Button passwordVisibleButton;
	private TextView passwordVisibleText;
	private LinearLayout backLayout;
	private Button backButton;
	private TextView backText;
	private RelativeLayout passwordVisibleLayout;
	private LinearLayout mainLayout;
	private ScrollView contentScrollView;
	private View footView;
	private InputMethodManager inputMethodManager;

	private TextView emailMsgView;
	private TextView nameMsgView;
	private TextView passwordMsgView;

	/**
	 * Fallback message shown when a check throws or a server reply cannot be parsed.
	 */
	private String systemErrorMsg = "系统异常";

	/**
	 * Each validity flag is paired with the message of its last failed check; a check method sets
	 * both together, clearing the message to empty when the input passes.
	 */
	boolean emailValid = false;
	String emailError = "检查邮箱失败";

	/**
	 * Limit in bytes of the name in GB2312, not in characters; see checkName.
	 */
	private int maxNameLength = 12;

	/**
	 * Starts true, unlike the other flags, and is never read by updateRegistButton or submitForm,
	 * so an invalid name only shows a message and does not block registering.
	 */
	boolean nameValid = true;
	String nameError = "检查用户名失败";

	boolean passwordValid = false;
	String passwordError = "检查密码失败";

	boolean confirmPasswordValid = false;
	String confirmPasswordError = "输入密码不一致";

	/**
	 * Toggles between 0 (password masked) and 1 (password shown as plain text).
	 */
	private int passwordShownCount = 0;

	/**
	 * When true, the next onTextChanged on the password field skips validation once and clears the
	 * flag; toggleVisibleIcon sets it.
	 */
	boolean skipPasswordCheck = false;

	/**
	 * Set after the email field first loses focus; from then on, regaining focus scrolls the form.
	 */
	boolean emailFocused = false;

	/**
	 * Snapshot of the email text taken in doRegist, so submitForm sends the value that the server
	 * checked even if the field changed while the request ran.
	 */
	private String checkedEmail;

	/**
	 * Tracks which icon is shown; it flips together with passwordShownCount on each toggle click.
	 */
	boolean visibleIconToggled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_layout);
		initViews();
	}

	private void initViews() {

		emailEdit = (EditText) findViewById(R.id.registEmail);
		emailEdit.setOnFocusChangeListener(this);
		emailEdit.setOnTouchListener(this);

		// The email is only checked for format here; the server availability check runs on blur
		// and again in doRegist.
		emailEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				checkEmail(emailEdit.getText().toString());
				if (!emailValid) {
					setEmailMsg(emailError);
				} else {
					setEmailMsg("");
				}

				updateRegistButton();
			}

			public void afterTextChanged(Editable s) {
			}

		});

		nameEdit = (EditText) findViewById(R.id.registName);
		nameEdit.setOnFocusChangeListener(this);
		nameEdit.setOnTouchListener(this);
		nameEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				checkName(nameEdit.getText().toString());
				if (!nameValid) {
					setNameMsg(nameError);
				} else {
					setNameMsg("");
				}
				updateRegistButton();
			}

			public void afterTextChanged(Editable s) {
			}

		});

		passwordEdit = (EditText) findViewById(R.id.registPassword);
		passwordEdit.setOnFocusChangeListener(this);
		passwordEdit.setOnTouchListener(this);
		passwordEdit.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Consumes the one-shot skip set by a visibility toggle, so that event neither
				// validates nor changes the button.
				if (skipPasswordCheck) {
					skipPasswordCheck = false;
				} else {
					checkPassword(passwordEdit.getText().toString());
					if (!passwordValid) {
						setPasswordMsg(passwordError);
					} else {
						setPasswordMsg("");
					}
					// The confirmation is rechecked because it depends on the password, but its
					// message is updated only when something has been typed there, so an empty
					// confirmation field shows no premature error.
					checkConfirmPassword(confirmPasswordEdit.getText().toString());
					if (confirmPasswordEdit.length() > 0) {
						setConfirmPasswordMsg(confirmPasswordValid ? "" : confirmPasswordError);
					}
					updateRegistButton();
				}
			}

			public void afterTextChanged(Editable s) {
			}

		});

		confirmPasswordEdit = (EditText) findViewById(R.id.registConfirmPassword);
		confirmPasswordEdit.setOnFocusChangeListener(this);
		confirmPasswordEdit.setOnTouchListener(this);
		confirmPasswordEdit.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				checkConfirmPassword(confirmPasswordEdit.getText().toString());
				if (!confirmPasswordValid) {
					setConfirmPasswordMsg(confirmPasswordError);
				} else {
					setConfirmPasswordMsg("");
				}
				updateRegistButton();
			}

			public void afterTextChanged(Editable s) {
			}

		});

		passwordVisibleButton = (Button) findViewById(R.id.setPasswordVisiable);
		passwordVisibleButton.setOnClickListener(this);
		passwordVisibleText = (TextView) findViewById(R.id.setPasswordVisibleTextView);
		passwordVisibleText.setOnClickListener(this);

		registButton = (Button) findViewById(R.id.registBtn);
		registButton.setOnClickListener(this);
		// Starts disabled and gray; updateRegistButton enables it once the email, password and
		// confirmation flags are all true.
		registButton.setEnabled(false);
		registButton.setBackgroundColor(getResources().getColor(
				R.color.feed_txt_gray));

		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		backText = (TextView) findViewById(R.id.back_text);
		backText.setOnClickListener(this);
		passwordVisibleLayout = (RelativeLayout) findViewById(R.id.regist_setPasswoirVisible_relativeLayout);
		passwordVisibleLayout.setOnClickListener(this);
		emailMsgView = (TextView) findViewById(R.id.emailMsg);
		emailMsgView.setOnClickListener(this);

		nameMsgView = (TextView) findViewById(R.id.nameMsg);
		nameMsgView.setOnClickListener(this);

		passwordMsgView = (TextView) findViewById(R.id.passMsg);
		passwordMsgView.setOnClickListener(this);

		mainLayout = (LinearLayout) findViewById(R.id.regist_main_linearLayou);
		mainLayout.setOnClickListener(this);

		contentScrollView = (ScrollView) findViewById(R.id.regist_scrollView);
		footView = findViewById(R.id.registFoot);

		inputMethodManager = (InputMethodManager) this
				.getSystemService(this.INPUT_METHOD_SERVICE);
	}

	/**
	 * Only these three flags gate the button; nameValid is not consulted.
	 */
	private void updateRegistButton() {
		if (emailValid && passwordValid && confirmPasswordValid) {
			registButton.setEnabled(true);
		} else {
			registButton.setEnabled(false);
		}
	}

	private void submitForm() {

		String email = checkedEmail;
		String userName = email.substring(0, email.lastIndexOf("@"));// 用户名与邮箱中@符号前的字符串一致
		String pwd = passwordEdit.getText().toString();
		// When a flag set by doRegist's check is false, the first failure is reported in the order
		// email, confirmation, password, and nothing is posted.
		if (!emailValid || !passwordValid || !confirmPasswordValid) {
			if (!emailValid) {
				showTipDialog2(emailError);

			} else if (!confirmPasswordValid) {
				showTipDialog2(confirmPasswordError);

			} else if (!passwordValid) {
				showTipDialog2(passwordError);

			}
		} else {
			String url = ApiUrls.getUserUrl() + "register/new_reg";

			RequestParams params = new RequestParams();
			params.put("userId", email);
			params.put("userName", userName);
			params.put("userPwd", pwd);

			ApiClient.postWithTenant(url, params, new JsonResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					// Re-enables the button that doRegist disabled, whatever the server answered.
					findViewById(R.id.registBtn).setEnabled(true);

					if (response != null) {
						try {
							// Code "0" means success: the server's msg is shown in a dialog whose
							// confirm button leads back to login. Any other code shows the
							// server's msg, or a generic error when msg is empty.
							if ("0".equalsIgnoreCase(response.getString("code"))) {
								// 注册成功
								String json = JsonUtils.getString(response,
										"msg");
								showResultDialog(json);
							} else {
								String msg = response.getString("msg");
								if (msg != null && msg.length() > 0) {
									showTipDialog2(msg);
								} else {
									showTipDialog2("注册出错，请稍后再试。");
								}
							}
						} catch (JSONException e) {
							showTipDialog2("注册出错，请稍后再试。");
						}
					}
				};

				@Override
				public void onFinish() {
					super.onFinish();
				};

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					// On transport failure the button is re-enabled so the user can retry; no
					// message is shown here.
					findViewById(R.id.registBtn).setEnabled(true);

				};
			});

		}

	}

	/**
	 * @Desc: 显示注册结果信息
	 */
	private void showResultDialog(String msg) {
		// Confirming dismisses the dialog, sends the user to the login flow through ContactHelper
		// and closes this screen.
		final ConfirmTipDialog tipd = new ConfirmTipDialog(
				this);
		tipd.setMessage(msg);
		tipd.setTitle(R.string.confirm_tip);
		tipd.setOnConfirmListener(new View.OnClickListener() {

			public void onClick(View v) {
				tipd.dismiss();
				ContactHelper.logoutToLogin(RegisterActivity.this);
				finish();
			}
		});
		if (!tipd.isShowing()) {
			tipd.show();
		}
	}

	/**
	 * Plain one-button dialog used for every validation and server error message.
	 */
	public void showTipDialog2(String msg) {
		final Dialog tipd = new Dialog(this, R.style.TipDialog);
		tipd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		tipd.setContentView(R.layout.confirm_dialog);
		TextView contenttext = (TextView) tipd
				.findViewById(R.id.dialog_content);
		contenttext.setText(msg);
		Button ok_button = (Button) tipd.findViewById(R.id.okBtn);
		ok_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				tipd.dismiss();
			}
		});
		tipd.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setPasswordVisiable:
			toggleVisibleIcon();

			// HideReturnsTransformationMethod displays the text unmasked, and
			// PasswordTransformationMethod masks it again, so each click flips between the two
			// states and the counter between 0 and 1.
			if (passwordShownCount == 0) {
				passwordEdit
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				passwordShownCount++;
			} else {
				passwordEdit
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				passwordShownCount--;
			}

			passwordEdit.setSelection(passwordEdit.getText().length());// 不处理这步，当切换密码显示模式的时候，光标会跳到开头
			skipPasswordCheck = true;
			break;
		// Same toggle reached by tapping the label next to the icon; toggleVisibleIcon sets
		// skipPasswordCheck here too.
		case R.id.setPasswordVisibleTextView:
			toggleVisibleIcon();
			if (passwordShownCount == 0) {
				passwordEdit
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				passwordShownCount++;
			} else {
				passwordEdit
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				passwordShownCount--;
			}

			passwordEdit.setSelection(passwordEdit.getText().length());// 不处理这步，当切换密码显示模式的时候，光标会跳到开头
			break;
		// The keyboard is hidden first, which also scrolls the form back to the top, and then the
		// two-step registration starts.
		case R.id.registBtn:
			hideKeyboard();
			// 开始!
			doRegist(v);
			break;
		// Taps on the background, message labels and visibility row only dismiss the keyboard.
		case R.id.regist_main_linearLayou:
			hideKeyboard();
			break;
		case R.id.emailMsg:
			hideKeyboard();
			break;
		case R.id.nameMsg:
			hideKeyboard();
			break;
		case R.id.passMsg:
			hideKeyboard();
			break;
		case R.id.regist_setPasswoirVisible_relativeLayout:
			hideKeyboard();
			break;

		// All three back controls hide the keyboard and close the screen.
		case R.id.back_layout:
			hideKeyboard();
			finish();
			break;
		case R.id.back_btn:
		case R.id.back_text:
			hideKeyboard();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		// Leaving the email field starts the server availability check. The first focus does not
		// scroll the form; focus after a blur does.
		case R.id.registEmail:
			if (!hasFocus) {
				checkEmailAvailable(emailEdit.getText().toString());
				emailFocused = true;
			} else {
				if (emailFocused) {
					scrollContentTo(100, footView.getBottom());
				}

			}
			break;
		case R.id.registName:
			// On blur, name and password show a message only when invalid; an existing message is
			// not cleared here, because the text watchers do that.
			if (!hasFocus) {
				checkName(nameEdit.getText().toString());
				if (!nameValid) {
					setNameMsg(nameError);
				}
			} else {
				scrollContentTo(100, footView.getBottom());
			}
			break;
		case R.id.registPassword:
			if (!hasFocus) {
				checkPassword(passwordEdit.getText().toString());
				if (!passwordValid) {
					setPasswordMsg(passwordError);
				}
			} else {
				scrollContentTo(100, footView.getBottom());
			}
			break;

		default:
			break;
		}
	}

	/**
	 * ScrollView clamps the offsets to its content size, so a y beyond the scrollable range stops
	 * at the bottom.
	 */
	private void scrollContentTo(int x, int y) {
		contentScrollView.scrollTo(x, y);
	}

	/**
	 * The button is disabled for the whole request chain and is re-enabled by submitForm's
	 * callbacks or by onFailure here.
	 */
	public void doRegist(View v) {
		findViewById(R.id.registBtn).setEnabled(false);
		final String email = emailEdit.getText().toString();
		checkedEmail = email;
		String getUrl = ApiUrls.getUserUrl() + "register/checkid.ajax";
		RequestParams params = new RequestParams();

		// Flags are optimistically reset before the availability check. On code "0" the name and
		// password are rechecked from the fields; on any other code only emailValid is cleared,
		// and confirmPasswordValid keeps its value from the watchers.
		emailValid = true;
		nameValid = true;
		passwordValid = true;
		params.put("userId", email);
		ApiClient.postWithTenant(getUrl, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				if (response != null) {
					try {
						if ("0".equalsIgnoreCase(response.getString("code"))) {
							emailValid = true;
							String name = nameEdit.getText().toString();
							String password = passwordEdit.getText().toString();
							checkName(name);
							checkPassword(password);
						} else {
							// A non-empty server message replaces the email error text; an empty
							// one leaves the previous message.
							String msg = response.getString("msg");
							if (msg != null && msg.length() > 0) {
								emailError = msg;
							}
							emailValid = false;
						}
					} catch (JSONException e) {
						emailValid = false;
						emailError = systemErrorMsg;
					}
				}
				// Runs on every successful HTTP response, including a null body, so submitForm
				// decides from the flags whether to post or to show an error.
				submitForm();
			};

			@Override
			public void onFinish() {
				super.onFinish();
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// No submit happens when the availability request fails; the button simply becomes
				// usable again.
				findViewById(R.id.registBtn).setEnabled(true);
			};
		});

	}

	private void setEmailMsg(String msg) {
		TextView emailMsg = (TextView) findViewById(R.id.emailMsg);
		emailMsg.setText(msg);
	}

	private void setNameMsg(String msg) {
		TextView nameMsg = (TextView) findViewById(R.id.nameMsg);
		nameMsg.setText(msg);
	}

	private void setPasswordMsg(String msg) {
		TextView nameMsg = (TextView) findViewById(R.id.passMsg);
		nameMsg.setText(msg);
	}

	private void setConfirmPasswordMsg(String msg) {
		TextView nameMsg = (TextView) findViewById(R.id.confirmPassMsg);
		nameMsg.setText(msg);
	}

	/**
	 * Resets to valid first, so each call reports only this input's result.
	 */
	private void checkName(String name) {
		nameValid = true;
		nameError = "";

		try {
			if (name.length() == 0) {
				nameError = "姓名未填写";
				nameValid = false;
			} else {

				// 转换成iso-8859-1，只把它当1个字节处理
				String username = new String(name.getBytes("gb2312"),
						"iso-8859-1");
				// 1个中文（汉字）2个字节，1个英文（字母）1个字节。用户昵称长度为12个字节
				if (username.length() > maxNameLength) {
					nameError = "姓名过长";
					nameValid = false;
				}

			}
		} catch (Exception e) {
			nameValid = false;
			nameError = systemErrorMsg;
		}

	}

	/**
	 * Compares the input against the current password text only. Editing the password afterwards
	 * runs this check again.
	 */
	private void checkConfirmPassword(String input) {
		confirmPasswordValid = true;
		confirmPasswordError = "";
		// Empty confirmation against an empty password counts as equal here.
		if (!StringUtils.isEqual(passwordEdit.getText().toString(), input)) {
			confirmPasswordValid = false;
			confirmPasswordError = "输入密码不一致";
		}
	}

	private void checkPassword(String password) {
		passwordValid = true;
		passwordError = "";

		try {
			if (password.length() == 0) {
				passwordError = "密码未填写";
				passwordValid = false;
			} else {
				// The lookaheads reject all-digit and all-letter strings, and the body allows 8 to
				// 16 ASCII letters or digits. For example, "abc12345" passes, while "12345678",
				// "abcdefgh" and "abc123" fail.
				Pattern pattern = Pattern
						.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$");
				Matcher matcher = pattern.matcher(password);
				// The pattern is anchored at both ends, so find() matches the whole string at most
				// once and total ends as 0 or 1.
				int total = 0;
				while (matcher.find()) {
					total++;
				}
				if (total == 0) {
					passwordError = "密码为字母和数字组合，长度8-16位";
					passwordValid = false;
				}
			}
		} catch (Exception e) {
			passwordValid = false;
			passwordError = systemErrorMsg;
		}

	}

	private void checkEmail(String email) {
		if (email == null || email.length() == 0) {
			emailValid = false;
			emailError = getResources().getString(R.string.email_not_input);
		} else if (email.length() > 32) {
			emailValid = false;
			emailError = getResources().getString(
					R.string.email_length_shoud_be_less_than_32);
		} else {
			boolean result = false;
			try {
				if (email.contains("@")) {
					Pattern pattern = Pattern
							.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w{2,5}){1,2}$");
					result = pattern.matcher(email).matches();
				}
			} catch (Exception e) {
				emailValid = false;
				emailError = systemErrorMsg;
			}

			if (result) {
				emailValid = true;
				emailError = "";
			} else {
				emailValid = false;
				emailError = getResources().getString(R.string.email_format_error);
			}
		}
	}

	/**
	 * Called only from the email field's blur. A non-empty address is sent to the same endpoint
	 * that doRegist uses; an empty one is flagged at once without a request.
	 */
	private void checkEmailAvailable(String email) {
		if (null != email && email.length() > 0) {
			String getUrl = ApiUrls.getUserUrl() + "register/checkid.ajax";
			RequestParams params = new RequestParams();
			params.put("userId", email);
			ApiClient.postWithTenant(getUrl, params, new JsonResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					if (response != null) {
						try {
							// Only code "-1" marks the email invalid; any other code leaves
							// emailValid as the text watcher set it.
							if ("-1".equalsIgnoreCase(response
									.getString("code"))) {
								String msg = response.getString("msg");
								if (msg != null && msg.length() > 0) {
									emailError = msg;
								} else {
									emailError = systemErrorMsg;
								}
								emailValid = false;
							}
						} catch (JSONException e) {
							emailError = systemErrorMsg;
						}

						// The register button is not refreshed here; the next edit or the server
						// check in doRegist brings it up to date.
						if (!emailValid) {
							setEmailMsg(emailError);
						}
					}
				};

				@Override
				public void onFinish() {
					super.onFinish();
				};

				@Override
				public void onFailure(Throwable error, String content) {
					// A failed request leaves the email flags and message untouched.
					super.onFailure(error, content);
				};
			});

		} else {
			emailValid = false;
			emailError = getResources().getString(R.string.email_not_input);
			setEmailMsg(emailError);
		}

	}

	/**
	 * Sets skipPasswordCheck so the password change event that follows a visibility toggle skips
	 * validation, then swaps between the gray and green icon.
	 */
	private void toggleVisibleIcon() {
		skipPasswordCheck = true;
		if (visibleIconToggled) {
			// 灰色
			passwordVisibleButton
					.setBackgroundResource(R.drawable.show_pass_gray);
			visibleIconToggled = false;
		} else {
			// 点亮
			passwordVisibleButton
					.setBackgroundResource(R.drawable.show_pass_green);
			visibleIconToggled = true;
		}
	}

	/**
	 * Hides the soft keyboard using the window token of the whole screen, so it works whichever
	 * field has focus, and resets the form to its top. Nothing happens before initViews has
	 * fetched the input manager.
	 */
	public void hideKeyboard() {
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(getWindow()
					.getDecorView().getWindowToken(), 0);

			scrollContentTo(0, 0);
		}
	}

	/**
	 * Returning false lets the EditText keep its normal touch handling (focus, cursor placement);
	 * this only adds the scroll toward the footer.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.registEmail:
			scrollContentTo(100, footView.getBottom());
			break;
		case R.id.registName:
			scrollContentTo(100, footView.getBottom());
			break;
		case R.id.registPassword:
			scrollContentTo(100, footView.getBottom());
			break;
		default:
			break;
		}
		return false;
	}

}

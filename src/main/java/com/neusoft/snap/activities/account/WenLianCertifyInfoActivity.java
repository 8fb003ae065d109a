/*
 * Displays one of four certification states and, where allowed, leads on to the certification
 * form. The state comes from the WEN_LIAN_AUTHEN_STATE extra when present. Otherwise it is fetched
 * from the server, broadcast as a UIEvent and then shown. showAuthState sets the title, image,
 * text and the submit button's visibility and label. The click handler later reads that label back
 * to choose between finishing and opening WenLianCertifyOldActivity. initViews runs first because
 * the other two calls use its fields.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class WenLianCertifyInfoActivity extends NmafFragmentActivity {

	private SnapTitleBar titleBar;
	private ImageView certifyImage;
	private TextView contentText;
	private SnapColorButton submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wen_lian_certify_info);
		initViews();
		loadAuthState();
		bindListeners();
	}

	private void loadAuthState() {
		// If the extra is present, no request is made. With no extra and no network, the layout
		// keeps its defaults and only a toast appears.
		if (getIntent().hasExtra("WEN_LIAN_AUTHEN_STATE")) {
			String state = getIntent().getStringExtra("WEN_LIAN_AUTHEN_STATE");
			showAuthState(state);
		}else {
			if (NetworkUtils.isNetworkAvailable()) {
				fetchAuthState();
			}else {
				ToastUtils.showToast(this, getString(R.string.request_error));
			}
		}
	}

	/**
	 * A state other than "0" to "3" matches no branch and leaves the views unchanged. For "2", the
	 * button appears only when the launcher passed WEN_LIAN_AUTHEN_FROM, as
	 * WenLianCertifyOldActivity does after a submit, and its label 完成 finishes the screen.
	 */
	private void showAuthState(String state) {
		if (TextUtils.equals(state, "1")) {
			titleBar.setTitle("文艺家协会会员认证");
			certifyImage.setBackgroundResource(R.drawable.wen_lian_un_authen);
			contentText.setText("恭喜您，您已经认证为文艺家会员");
			submitButton.setVisibility(View.GONE);
		}else if (TextUtils.equals(state, "0")) {
			titleBar.setTitle("文艺家协会会员认证");
			certifyImage.setBackgroundResource(R.drawable.wen_lian_un_authen);
			contentText.setText("认证后可找到文艺家好友\n构建文艺家社交圈");
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setText("开始认证");
		}else if (TextUtils.equals(state, "3")) {
			titleBar.setTitle("文艺家协会会员认证");
			certifyImage.setBackgroundResource(R.drawable.wen_lian_authen_fail);
			contentText.setText("对不起，您的认证失败了。。。\n请重新认证");
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setText("重新认证");
		}else if (TextUtils.equals(state, "2")) {
			titleBar.setTitle("会员认证审核");
			certifyImage.setBackgroundResource(R.drawable.wen_lian_authing);
			contentText.setText("您的文艺家协会会员认证已提交\n请耐心等待审核结果，谢谢！");
			submitButton.setVisibility(getIntent().hasExtra("WEN_LIAN_AUTHEN_FROM")
					? View.VISIBLE : View.GONE);
			submitButton.setText("完成");
		}
	}

	private void fetchAuthState() {
		RequestParams params = new RequestParams();
		params.put("userId", UserConfigManager.getInstance().getUserId4());
		ApiClient.postWithTenant(ApiUrls.getAuthObtainUrl(), params, new JsonResponseHandler() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(JSONObject response) {
				hideLoading();
				try {
					if (TextUtils.equals("0", response.getString("code"))) {
						// The int is turned into a string so it matches the string states compared
						// in showAuthState; for example, 3 becomes "3". Listeners get the same
						// value through the broadcast before the views update.
						String authState = String.valueOf(response.getInt("authentication"));
						UIEvent uiEvent = new UIEvent();
						uiEvent.setType(UIEventType.WenLianAuthStateMsg);
						uiEvent.putData("WEN_LIAN_AUTHEN_STATE",authState);
						UIEventManager.getInstance().broadcast(uiEvent);
						showAuthState(authState);
					}else {
						ToastUtils.showToast(WenLianCertifyInfoActivity.this, response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				hideLoading();
				ToastUtils.showToast(WenLianCertifyInfoActivity.this,
						getResources().getString(R.string.request_error));
			}
		});
	}

	private void bindListeners() {
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action follows the label set by showAuthState. 完成 finishes; 开始认证 or 重新认证
				// opens the form and finishes this screen; any other label does nothing.
				String btnText = submitButton.getText().toString();
				if (TextUtils.equals("完成", btnText)) {
					finish();
				}else if (TextUtils.equals("开始认证", btnText)
						|| TextUtils.equals("重新认证", btnText)) {
					Intent intent = new Intent(WenLianCertifyInfoActivity.this, WenLianCertifyOldActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	private void initViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.certify_info_title_bar);
		certifyImage = (ImageView) findViewById(R.id.certify_info_img);
		contentText = (TextView) findViewById(R.id.certify_info_content);
		submitButton = (SnapColorButton) findViewById(R.id.certify_info_submit);
	}
}

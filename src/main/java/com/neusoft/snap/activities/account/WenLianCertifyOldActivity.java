/*
 * Collects a certification form. The current user's name is shown, the user types an association
 * and a member code, and picks a photo through ImageSourceDialogFragment. Submitting compresses
 * the photo, uploads it, then posts the form with the uploaded image's URL. On success it
 * broadcasts state "2" and opens WenLianCertifyInfoActivity with that state. photoPath is the only
 * state shared between picking and submitting, so submission is refused until a photo is chosen.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.nanjingwenlian.commontab.TempImageConfig;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.ImageSourceDialogFragment;
import com.neusoft.snap.vo.PersonalInfoVO;

import java.io.File;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class WenLianCertifyOldActivity extends NmafFragmentActivity
		implements TempImageConfig.PathCallback {

	private SnapTitleBar titleBar;
	private TextView nameText;
	private EditText unionEdit;
	private EditText memberCodeEdit;
	private ImageView photoImage;
	private SnapColorButton submitButton;

	private ImageSourceDialogFragment photoDialog;
	/**
	 * Set in onPathResult, then replaced in submitForm by the path of the compressed copy.
	 */
	private String photoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wen_lian_certify);
		initViews();
		bindListeners();
		loadUserName();
	}

	private void bindListeners() {
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		photoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isAdded keeps the same dialog instance from being shown twice on a quick double
				// tap.
				if (!photoDialog.isAdded()) {
					photoDialog.show(getSupportFragmentManager(), "change_photo");
				}
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isNetworkAvailable()) {
					submitForm();
				}else {
					ToastUtils.showToast(WenLianCertifyOldActivity.this, getString(R.string.request_error));
				}
			}
		});
	}

	private void loadUserName() {
		if (UserConfigManager.getInstance().getCurrentUser() != null) {
			nameText.setText(UserConfigManager.getInstance().getCurrentUser().getUserName());
		}
	}

	private void initViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.certify_title_bar);
		nameText = (TextView) findViewById(R.id.certify_name);
		unionEdit = (EditText) findViewById(R.id.certify_union);
		memberCodeEdit = (EditText) findViewById(R.id.certify_member_code);
		photoImage = (ImageView) findViewById(R.id.certify_img);
		submitButton = (SnapColorButton) findViewById(R.id.certify_submit);

		photoDialog = new ImageSourceDialogFragment();
		photoDialog.setCallback(this);
		// This activity is the dialog's callback and receives the chosen path in onPathResult.
		photoDialog.setCropEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is handed to the dialog, which reports a chosen path through
		// onPathResult.
		photoDialog.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPathResult(String path) {
		// The image is decoded at full size (inSampleSize 1) and passed with its path to
		// ImageUtils2.rotateBitmap. A null bitmap leaves the previous preview. An empty path keeps
		// any earlier photo, and the dialog is dismissed either way, allowing state loss.
		if (!TextUtils.isEmpty(path)) {
			showLoading();
			photoPath = path;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			bitmap = ImageUtils2.rotateBitmap(path, bitmap);
			if (bitmap != null) {
				photoImage.setImageBitmap(bitmap);
			}
			hideLoading();
		}
		photoDialog.dismissAllowingStateLoss();
	}

	/**
	 * The file is uploaded under a new random UUID. On success, the result becomes a URL through
	 * ApiUrls.getOriginalAvatarUrl and is passed on, with loading still shown until
	 * submitCertifyInfo gets its response. On failure, loading is hidden and the error is shown.
	 */
	private void uploadCertifyImage(final String orgName, final String attachmentPath) {
		ImageUtils2.uploadAvatarWithId(new File(attachmentPath), UUID.randomUUID().toString(),
				new ImageUtils2.UploadCallback() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(String result) {
				String uploadPath = ApiUrls.getOriginalAvatarUrl(result);
				submitCertifyInfo(orgName, uploadPath);
			}

			@Override
			public void onFailure(String errorMessage) {
				hideLoading();
				ToastUtils.showToast(getActivity(), errorMessage);
			}

			@Override
			public void onFinish() {

			}
		});
	}

	/**
	 * Needs a current user, whose id, name and mobile are sent with the typed member code and the
	 * image URL. The user name and the association are URL-encoded before being added.
	 */
	private void submitCertifyInfo(final String orgName, final String attachmentPath) {
		PersonalInfoVO userInfo = UserConfigManager.getInstance().getCurrentUser();
		RequestParams params = new RequestParams();
		params.put("userid", userInfo.getUserId());
		params.put("userName", URLEncoder.encode(userInfo.getUserName()));
		params.put("userMobilephone", userInfo.getMobilephone());
		params.put("userOrgDict", URLEncoder.encode(orgName));
		params.put("userCode", memberCodeEdit.getText().toString());
		params.put("attachmentPath", attachmentPath);
		ApiClient.postWithTenant(ApiUrls.getAuthSubmitUrl(), params, new JsonResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				hideLoading();

				try {
					if (TextUtils.equals(response.getString("code"),
							"0")) {
						// The info screen is opened with WEN_LIAN_AUTHEN_FROM, which makes its 完成
						// button visible, and then this form finishes.
						UIEvent uiEvent = new UIEvent();
						uiEvent.setType(UIEventType.WenLianAuthStateMsg);
						uiEvent.putData("WEN_LIAN_AUTHEN_STATE",
								"2");
						UIEventManager.getInstance().broadcast(uiEvent);

						Intent intent = new Intent(WenLianCertifyOldActivity.this,
								WenLianCertifyInfoActivity.class);
						intent.putExtra("WEN_LIAN_AUTHEN_STATE",
								"2");
						intent.putExtra("WEN_LIAN_AUTHEN_FROM", "certify");
						startActivity(intent);
						finish();
					}else {
						ToastUtils.showToast(WenLianCertifyOldActivity.this, response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				hideLoading();
				ToastUtils.showToast(WenLianCertifyOldActivity.this, "提交认证信息失败");
			}
		});
	}

	/**
	 * Each failed check shows a toast and stops. photoPath is then overwritten with the compressed
	 * file in the app image directory, so a later retry compresses that copy.
	 */
	private void submitForm() {
		String orgName = unionEdit.getText().toString();
		if (TextUtils.isEmpty(orgName)) {
			ToastUtils.showToast(this, "请您填写所属的协会");
			return;
		}
		if (TextUtils.isEmpty(photoPath)) {
			ToastUtils.showToast(this, "请选择需上传的照片");
			return;
		}

		// 图片上传服务器并提交认证信息
		photoPath = ImageUtils2.compressImage(photoPath, AppPaths.getImageDir().getAbsolutePath());
		uploadCertifyImage(orgName, photoPath);
	}
}

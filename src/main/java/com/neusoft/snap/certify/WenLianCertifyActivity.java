/*
 * Entry screen for certification with two routes. The up button opens MemCertifyStateActivity
 * directly. The down button posts the current user id to the auth-obtain URL and branches on the
 * reply. A code of "0" with authentication 1 shows an already-certified toast, 2 shows an
 * under-review toast, and any other value opens WorkerCertifyInfoActivity. A non-zero code shows
 * the server's msg. The loading indicator appears in onStart and is hidden in both onSuccess and
 * onFailure.
 */
package com.neusoft.snap.certify;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserSession;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.certify.MemCertifyState.MemCertifyStateActivity;
import com.neusoft.snap.certify.WorkerCertifyInfo.WorkerCertifyInfoActivity;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WenLianCertifyActivity extends NmafFragmentActivity {

	private TextView upButton;
	private TextView downButton;
	private SnapTitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wenlian_certify);
		findViews();
		setListeners();
	}

	private void setListeners() {
		titleBar.setLeftLayoutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		upButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(WenLianCertifyActivity.this,
						MemCertifyStateActivity.class));
			}
		});

		downButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RequestParams params = new RequestParams();
				// The server looks up the certification state of the logged-in user from the
				// session.
				params.put("userId", UserSession.getInstance().getUserId());
				ApiClient.postWithTenant(ApiUrls.getAuthObtainUrl(), params,
						new JsonResponseHandler() {

							@Override
							public void onStart() {
								showLoading();
							}

							@Override
							public void onSuccess(JSONObject object) {
								hideLoading();
								try {
									if (TextUtils.equals("0",
											object.getString("code"))) {
										// The numeric field is turned into a string so that it can
										// be compared with "1" and "2".
										String status = String
												.valueOf(object
														.getInt("authentication"));
										if (TextUtils.equals(status, "1")) {
											ToastUtils.showToast(getActivity(), "您已成功认证!");
										} else if (TextUtils.equals(status,
												"2")) {
											ToastUtils
													.showToast(getActivity(), "您的申请正在审核，请耐心等待!");
										} else {
											// Any other state, such as 0, sends the user to fill
											// in the certification form.
											startActivity(new Intent(
													WenLianCertifyActivity.this,
													WorkerCertifyInfoActivity.class));
										}
									} else {
										// If msg is absent too, getString throws and the catch
										// below shows the generic error.
										ToastUtils.showToast(getActivity(),
												object.getString("msg"));
									}
								} catch (JSONException e) {
									// A missing code or authentication field, or a non-numeric
									// one, ends here and shows a generic message.
									e.printStackTrace();
									ToastUtils.showToast(getActivity(),
											getString(R.string.network_error));
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								// Transport failures show the generic network error instead of a
								// server message.
								hideLoading();
								ToastUtils.showToast(getActivity(),
										getString(R.string.network_error));
							}
						});
			}
		});
	}

	private void findViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.certify_title_bar);
		upButton = (TextView) findViewById(R.id.certify_up);
		downButton = (TextView) findViewById(R.id.certify_down);
	}
}

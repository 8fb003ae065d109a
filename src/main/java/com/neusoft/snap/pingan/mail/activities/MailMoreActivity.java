/*
 * Shows the current user's name, mailbox counts and a mail-push switch, and returns the user's
 * chosen folder to the caller. onCreate inflates the layout, then bindViews wires the listeners
 * and calls loadMailCount, which posts the user id and fills the three count views and the switch
 * from the reply. Tapping the switch posts the opposite setting through setMailPush, and the
 * switch changes only after the server answers with a retcode that MailUrls.isZero accepts.
 * Tapping a folder row finishes with RESULT_OK and an Intent carrying the folder type and, for
 * three of the four rows, the count text shown at that moment.
 */
package com.neusoft.snap.pingan.mail.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.pingan.mail.utils.MailUrls;
import com.neusoft.snap.pingan.mail.views.CommonHead;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类名: MailMoreActivity
 */

public class MailMoreActivity extends NmafFragmentActivity implements View.OnClickListener {

	/**
	 * Filled by loadMailCount and read back by finishWithResult, so the num returned to the caller
	 * is whatever text these views hold when the row is tapped.
	 */
	private TextView mailCountView, receNumView, draftNumView, sendNumView;
	private SnapSwitchButton pushSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_more);
		bindViews();
	}

	private void bindViews() {
		((TextView) findViewById(R.id.activity_mail_more_name)).setText(UserConfigManager.getInstance()
				.getCurrentUser().getUserName());
		mailCountView = (TextView) findViewById(R.id.activity_mail_more_mail);
		receNumView = (TextView) findViewById(R.id.activity_mail_more_rece_num);
		draftNumView = (TextView) findViewById(R.id.activity_mail_more_draft_num);
		sendNumView = (TextView) findViewById(R.id.activity_mail_more_send_num);

		((CommonHead) findViewById(R.id.activity_mail_more_head)).setLeftClick(new CommonHead.LeftClickListener() {

			@Override
			public void onLeftClick() {
				onBackPressed();
			}
		});

		findViewById(R.id.activity_mail_more_rece).setOnClickListener(this);
		findViewById(R.id.activity_mail_more_send).setOnClickListener(this);
		findViewById(R.id.activity_mail_more_draft).setOnClickListener(this);
		findViewById(R.id.activity_mail_more_delete).setOnClickListener(this);

		pushSwitch = ((SnapSwitchButton) findViewById(R.id.activity_mail_more_switch));
		// The switch starts closed and shows open only after loadMailCount's reply has
		// isRemindFlag true.
		pushSwitch.showClosed();
		pushSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request asks for the opposite of the switch's current look: open sends 0 and
				// closed sends 1, while the switch itself stays as it is until setMailPush gets a
				// reply.
				if (pushSwitch.isOpen()) {
					Log.e("关闭邮件推送", "");
					setMailPush(0);
				} else {
					Log.e("开启邮件推送", "");
					setMailPush(1);
				}
			}
		});

		// Called after every view field is assigned, because the reply handler writes into the
		// count views and the switch.
		loadMailCount();
	}

	private void loadMailCount() {
		RequestParams reqParams = new RequestParams();
		reqParams.put("userId", UserConfigManager.getInstance().getUserId4());
		ApiClient.postWithTenant(MailUrls.mailNumUrl, reqParams, new JsonResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject object) {
				super.onSuccess(statusCode, object);
				Log.e("获取邮箱个数返回的数据:", object.toString());
				try {
					// Counts and switch state are applied only when MailUrls.isZero accepts
					// retcode; any other retcode, or a missing key that throws JSONException,
					// leaves the views as they were.
					if (MailUrls.isZero(object.getString("retcode"))) {
						draftNumView.setText(String.valueOf(object.getInt("draftNum")));
						receNumView.setText(String.valueOf(object.getInt("noReadNum")));
						sendNumView.setText(String.valueOf(object.getInt("sendNum")));
						if (object.getBoolean("isRemindFlag")) {
							pushSwitch.showOpen();
						} else {
							pushSwitch.showClosed();
						}
					}
				} catch (JSONException e) {
				}
			}
		});
	}

	/**
	 * colValue is 1 to turn push on and 0 to turn it off, and it is also captured by the handler
	 * to pick the switch state and the failure message.
	 */
	private void setMailPush(final int colValue) {
		RequestParams reqParams = new RequestParams();
		reqParams.put("userId", UserConfigManager.getInstance().getUserId4());
		reqParams.put("setColFlag", 1);
		reqParams.put("colValue", colValue);
		Log.e("邮件推送", MailUrls.setUserConfigUrl + "   " + reqParams.toString());
		ApiClient.postWithTenant(MailUrls.setUserConfigUrl, reqParams, new JsonResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject object) {
				super.onSuccess(statusCode, object);
				Log.e("是否推送邮件 :", object.toString());
				try {
					if (MailUrls.isZero(object.getString("retcode"))) {
						// Sets the switch to match the value just sent, so a zero retcode after
						// sending 1 opens it and after sending 0 closes it.
						if (colValue == 1) {
							pushSwitch.setSwitchOpen(true);
						} else {
							pushSwitch.setSwitchOpen(false);
						}
					} else {
						// A non-zero retcode shows the server's retmsg and leaves the switch
						// unchanged.
						ToastUtils.showToast(MailMoreActivity.this, object.getString("retmsg"));
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// A request failure only shows a message chosen by which change was asked for; the
				// switch is not touched.
				if (colValue == 1) {
					ToastUtils.showToast(MailMoreActivity.this, "后台异常,接收邮件推送失败");
				} else {
					ToastUtils.showToast(MailMoreActivity.this, "后台异常,取消邮件推送失败");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each folder row maps to a result type, and any other view id does nothing.
		switch (v.getId()) {
		case R.id.activity_mail_more_rece:
			finishWithResult(1);
			break;
		case R.id.activity_mail_more_send:
			finishWithResult(2);
			break;
		case R.id.activity_mail_more_draft:
			finishWithResult(3);
			break;
		case R.id.activity_mail_more_delete:
			finishWithResult(4);
			break;
		default:
			break;
		}
	}

	/**
	 * @param type
	 *            1收件箱 2已发送 3草稿箱 4已删除
	 */
	private void finishWithResult(int type) {
		Intent data = new Intent();
		data.putExtra("type", type);
		// Only types 1 to 3 carry a num extra; type 4 returns the type alone.
		if (type == 1) {
			data.putExtra("num", receNumView.getText().toString());
		} else if (type == 2) {
			data.putExtra("num", sendNumView.getText().toString());
		} else if (type == 3) {
			data.putExtra("num", draftNumView.getText().toString());
		}
		// The Intent goes back to the activity that started this one for a result, and finish
		// closes this screen.
		setResult(RESULT_OK, data);
		finish();
	}
}

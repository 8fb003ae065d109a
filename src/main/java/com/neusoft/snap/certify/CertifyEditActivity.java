/*
 * Lets the user edit one text value handed in by a caller and returns the edited text as an
 * activity result. start packs the title, original value, multi-line flag and input type into the
 * intent, and initData reads them back once onCreate has looked up the views and wired the
 * listeners. Both saving and leaving first pass validateInput, which checks an ID-number pattern
 * only for input type 101. saveResult returns the text under RETURN_VALUE with RESULT_OK, while
 * confirmExit asks before leaving with unsaved changes.
 */
package com.neusoft.snap.certify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.utils.DisplayUtils;
import com.neusoft.snap.base.SnapBaseActivity;
import com.neusoft.snap.utils.ToastUtils;

public class CertifyEditActivity extends SnapBaseActivity {

	private SnapTitleBar titleBar;
	private EditText editText;
	private Button clearButton;

	private String originalValue;
	private int inputType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certify_edit);
		findViews();
		setListeners();
		// Must run after findViews, because it writes into titleBar and editText.
		initData(savedInstanceState);
	}

	public void initData(Bundle savedInstanceState) {
		Intent intent = getIntent();
		titleBar.setTitle(intent.getStringExtra("EDIT_TITLE"));
		originalValue = intent.getStringExtra("ORIGINAL_VALUE");
		editText.setText(originalValue);

		// The default 0 turns off format checking, since validateInput only acts on 101.
		inputType = intent.getIntExtra("INPUT_TYPE", 0);

		boolean isMultiLineMax = intent.getBooleanExtra("IS_MULTI_LINE", false);
		// Multi-line mode makes the field 200dp tall, caps it at 200 characters and hides the
		// clear button.
		if (isMultiLineMax) {
			editText.setHeight(DisplayUtils.dip2px(getActivity(), 200));
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					200) });
			clearButton.setVisibility(View.GONE);
		}
	}

	public void findViews() {
		titleBar = (SnapTitleBar)findViewById(R.id.certify_edit_title_bar);
		editText = (EditText)findViewById(R.id.certify_edit_et);
		clearButton = (Button) findViewById(R.id.certify_edit_clear);
	}

	public void setListeners() {
		titleBar.setLeftLayoutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});
		titleBar.setRightLayoutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveResult();
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
	}

	private void confirmExit() {
		// Invalid ID input also blocks leaving, so back stays on this screen until the text is
		// fixed or cleared.
		if(!validateInput()){
			return;
		}
		// The original String and the field's Editable are compared by content; when they match,
		// the screen closes with no prompt and no result.
		if(!TextUtils.equals(originalValue, editText.getText())){
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setTitle("保存");
			dialog.setMessage("确定保存修改?");
			dialog.setCancelText("取消");
			dialog.setConfirmText("确定");
			dialog.setOnConfirmListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveResult();
				}
			});
			// Cancel closes without setting a result, so the caller receives RESULT_CANCELED.
			dialog.setOnCancelClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			dialog.show();
		}else{
			finish();
		}
	}

	private void saveResult() {
		if(!validateInput()){
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("RETURN_VALUE", editText.getText().toString());
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * 一些输入的数据校验。如身份证格式等。
	 */
	private boolean validateInput() {
		String content = editText.getText().toString();
		// Empty content skips the check, so the field can always be cleared and saved.
		if (inputType == 101
				&& !TextUtils.isEmpty(content)) {
			// Accepts exactly 15 digits, or 17 digits followed by a digit or an uppercase X;
			// "12345678901234567X" passes, but the same string with a lowercase x fails.
			String regex = "(^\\d{15}$)|(^\\d{17}([0-9]|X)$)";
			if (!content.matches(regex)) {
				ToastUtils.showToast(this, "请输入正确的身份证号");
				return false;
			}
		}

		return true;
	}

	/**
	 * 跳转到该Activity
	 *
	 * @param originalValue
	 *            最初的值
	 * @param isMultiLineMax
	 *            是否是多行输入框，且长度是200
	 * @param inputType
	 *            输入类型，用于校验输入内容（如身份证号）
	 */
	public static void start(Activity activity, String title,
			String originalValue, boolean isMultiLineMax, int requestCode,
			int inputType) {
		Intent i = new Intent();
		i.setClass(activity, CertifyEditActivity.class);
		i.putExtra("EDIT_TITLE", title);
		i.putExtra("ORIGINAL_VALUE", originalValue);
		i.putExtra("IS_MULTI_LINE", isMultiLineMax);
		i.putExtra("INPUT_TYPE", inputType);
		// The caller's onActivityResult gets RETURN_VALUE back under this requestCode.
		activity.startActivityForResult(i, requestCode);
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}
}

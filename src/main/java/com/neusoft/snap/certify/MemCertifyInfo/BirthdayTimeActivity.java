/*
 * Lets the user pick a birth date and returns it as a yyyy-MM-dd string under result_from_edit.
 * initDate starts the date picker at today, and its change listener keeps the year, month and day
 * fields in step. The right title-bar button formats those fields and returns them. The left
 * button returns an empty string with RESULT_OK, and the back key closes the screen with no
 * result. The time picker is hidden.
 */
package com.neusoft.snap.certify.MemCertifyInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TimePicker;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.snap.activities.teleconfrence.BaseActivity;

import java.util.Calendar;

public class BirthdayTimeActivity extends BaseActivity {

	private DatePicker datePicker;
	private TimePicker timePicker;
	private String monthText;
	private String dayText;
	private SnapTitleBar titleBar;
	private int year;
	private int month;
	private int day;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_time);
		initViews();
		setListeners();
		initDate();
	}

	public void initViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle("出生日期");
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setVisibility(View.GONE);
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);// 设置控件不可编辑
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
	}

	public void setListeners() {
		titleBar.setLeftLayoutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The caller gets RESULT_OK here too, so it must treat an empty string as "no date
				// chosen".
				intent.putExtra("result_from_edit", "");
				BirthdayTimeActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
			}

		});
		titleBar.setRightLayoutClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pads the day to two digits, so 5 becomes "05".
				if (day < 10) {
					dayText = "0" + day;
				} else {
					dayText = String.valueOf(day);
				}

				// Calendar months start at 0, so one is added. Year 1990, month 0 and day 7 give
				// "1990-01-07".
				if (month + 1 < 10) {
					monthText = "0" + (month + 1);
				} else {
					monthText = String.valueOf(month + 1);
				}

				String returnStr = String.format("%d-%s-%s", year,
						monthText, dayText);
				Intent intent = new Intent();
				intent.putExtra("result_from_edit", returnStr);
				BirthdayTimeActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	public void initDate() {
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		// The fields start at today, so confirming without touching the picker returns today's
		// date.
		day = c.get(Calendar.DAY_OF_MONTH);

		datePicker.init(year, month, day, new OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				BirthdayTimeActivity.this.year = year;
				BirthdayTimeActivity.this.month = monthOfYear;
				BirthdayTimeActivity.this.day = dayOfMonth;
			}
		});



	}

	@Override
	public void onBackPressed() {
		// No result is set, so the caller sees RESULT_CANCELED.
		finish();
	}

}

/*
 * Lets the user pick a meeting date and time that is not in the past, and returns it to the
 * calling page as epoch milliseconds in text form. The int fields mirror the pickers: initDateTime
 * seeds them with the current moment, then installs listeners that copy each new choice into them.
 * When isTimeInPast reports a past choice, the listeners move the pickers back to the current
 * moment instead. The title bar's confirm button formats the fields, parses them, and finishes
 * with RESULT_OK. onCreate must call initViews first, because both initListeners and initDateTime
 * use the views it looks up.
 */
package com.neusoft.snap.activities.group.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TeamMeetingTimeActivity extends TeamBaseActivity {

    /**
     * year, month, day, hour and minute hold the current selection. month is zero-based, as in
     * Calendar, and the confirm handler reads all five.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    /**
     * Two-digit text forms of the fields, rebuilt on every confirm click.
     */
    private String monthText;
    private String dayText;
    private String hourText;
    private String minuteText;
    private SnapTitleBar titleBar; // 标题
    private DatePicker datePicker;
    private TimePicker timePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_team_time);

        initViews();

        initListeners();

        initDateTime();
    }

    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent event) {
        String content = (String) event.getData("group_exit_reason_msg");
        String groupId = (String) event.getData("groupId");

        if (TextUtils.equals(groupId, teamId)) {
            showGroupChangeInfoDialog(content);
        }
    }
    /**
     * 初始化view
     */
    public void initViews() {

        // 初始化标题栏
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // Blocking descendant focus stops the pickers' inner fields from taking focus, so values
        // change only through the pickers' own controls.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

    }

    /**
     * 初始化事件
     */
    public void initListeners() {

        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //把月、日、时、分单位数改成两个长度
                if (minute < 10){
                    minuteText = "0" + minute ;
                }else {
                    minuteText = String.valueOf(minute);
                }

                if (hour < 10 ){
                    hourText = "0" + hour;
                }else {
                    hourText = String.valueOf(hour);
                }

                if (day < 10 ){
                    dayText = "0" + day;
                }else {
                    dayText = String.valueOf(day);
                }

                // month is zero-based, so 1 is added first: a month of 2 becomes "03".
                if ((month + 1) < 10 ){
                    monthText = "0" + (month + 1) ;
                }else {
                    monthText = String.valueOf(month + 1);
                }

                // Example: year Y, month 0, day 7, hour 9, minute 5 gives "Y-01-07 09:05".
                String time = String.format(Locale.US, "%d-%s-%s %s:%s",year,monthText,dayText,hourText,minuteText);
                String timestamp = "";
                SimpleDateFormat sdf;
                try {
                    // The pattern mirrors the string built above; with no zone set, it parses in
                    // the device's default time zone.
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                    Date date = null;
                    try {
                        date = sdf.parse(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // getTime gives milliseconds since the epoch, which are sent back as a string.
                    timestamp = date.getTime() + "";
                } catch (android.net.ParseException e) {
                    e.printStackTrace();
                }

                //将ActivityResult返回给上一个页面
                Intent intent = new Intent();
                // The caller reads the chosen moment under "result_from_edit".
                intent.putExtra("result_from_edit", timestamp);
                TeamMeetingTimeActivity.this.setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * 初始化时间和日期
     */
    public void initDateTime() {
        // Seeding the fields with the current moment means that confirming without touching the
        // pickers returns the current minute.
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DATE);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        // 注册监听函数
        datePicker.init(year, month, day,
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int month, int day) {
                        // 选择的时间已过去时重置为当前时间
                        if (isTimeInPast(datePicker, timePicker)) {
                            Calendar currentDate = Calendar.getInstance();
                            // Re-initialising with today's date passes this listener again, so it
                            // stays attached after the reset.
                            view.init(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                                    currentDate.get(Calendar.DAY_OF_MONTH), this);
                            // All five fields are reset, not only the date fields, so they match
                            // the pickers after both are moved to now.
                            TeamMeetingTimeActivity.this.year = currentDate.get(Calendar.YEAR);
                            TeamMeetingTimeActivity.this.month = currentDate.get(Calendar.MONTH);
                            TeamMeetingTimeActivity.this.day = currentDate.get(Calendar.DAY_OF_MONTH);
                            TeamMeetingTimeActivity.this.hour = currentDate.get(Calendar.HOUR_OF_DAY);
                            TeamMeetingTimeActivity.this.minute = currentDate.get(Calendar.MINUTE);
                            // setHour and setMinute exist from API level 23 (M); older devices use
                            // setCurrentHour and setCurrentMinute.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                timePicker.setHour(currentDate.get(Calendar.HOUR_OF_DAY));
                                timePicker.setMinute(currentDate.get(Calendar.MINUTE));
                            } else {
                                timePicker.setCurrentHour(currentDate.get(Calendar.HOUR_OF_DAY));
                                timePicker.setCurrentMinute(currentDate.get(Calendar.MINUTE));
                            }
                        } else {
                            // The callback parameters have the same names as the fields, so the
                            // fields are reached through the outer instance.
                            TeamMeetingTimeActivity.this.year = year;
                            TeamMeetingTimeActivity.this.month = month;
                            TeamMeetingTimeActivity.this.day = day;
                        }
                    }
                });

        // The 24-hour view keeps hours in 0–23, the range the HH pattern expects.
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // 选择的时间已过去时重置为当前时间
                if (isTimeInPast(datePicker, timePicker)) {
                    Calendar currentDate = Calendar.getInstance();
                    // In this branch only the picker is moved back to now; hour and minute keep
                    // their previous values.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        timePicker.setHour(currentDate.get(Calendar.HOUR_OF_DAY));
                        timePicker.setMinute(currentDate.get(Calendar.MINUTE));
                    } else {
                        timePicker.setCurrentHour(currentDate.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(currentDate.get(Calendar.MINUTE));
                    }
                } else {
                    TeamMeetingTimeActivity.this.hour = hourOfDay;
                    TeamMeetingTimeActivity.this.minute = minute;
                }
            }
        });
    }

    /**
     * 判断选择的时间是否早于当前时间
     */
    private boolean isTimeInPast(DatePicker datePicker, TimePicker timePicker) {
        Calendar currentDate = Calendar.getInstance();
        Calendar chooseDate = Calendar.getInstance();
        // Seconds are set to 0, while the milliseconds keep the value from getInstance. Example:
        // at 09:05:30, choosing 09:05 gives 09:05:00, which is earlier than now and therefore
        // counts as past.
        chooseDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        // before is strict, so a moment equal to now is not treated as past.
        return chooseDate.before(currentDate);
    }
}

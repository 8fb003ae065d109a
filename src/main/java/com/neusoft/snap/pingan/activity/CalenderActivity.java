/*
 * Shows a month calendar with the invitations for the selected day listed below it. onCreate sets
 * the calendar and title to today, binds the list to the shared inviteList through
 * InviteListAdapter and loads today's invitations. Picking a day in the displayed month clears the
 * list and reloads it for that day, and picking a day outside that month clears it and shows a
 * hint. While a request is in flight the calendar is told data is loading, and that flag is
 * cleared when the request succeeds or fails. Tapping an invitation opens InviteActivity with
 * request code 2, and its result updates that row's type in place.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.adapter.InviteListAdapter;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.views.CalendarView;
import com.neusoft.snap.utils.ApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本日邀约列表界面 <br>
 *
 */
public class CalenderActivity extends NmafFragmentActivity {
    /**
     * 标题
     */
    private TextView titleText;
    private CalendarView calendarView;
    private ListView inviteListView;

    private InviteListAdapter inviteAdapter;
    /**
     * The same list instance is handed to the adapter, so it is always changed in place and
     * followed by notifyDataSetChanged.
     */
    private List<HashMap<String, String>> inviteList;
    private SimpleDateFormat dateFormat;
    private boolean isLoading;

    String inviteListUrl = CommonUtils.sessionKey + "mobile/inviteInfo/list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_calender);
        inviteList = new ArrayList<HashMap<String, String>>();

        initTitle();
        initCalendar(); //初始化日历控件
        initListView();
        String date = CommonUtils.getTodayDate();
        loadInvites(date);
        inviteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("Id",inviteList.get(position).get("inviteId"));
                intent.putExtra("Theme",inviteList.get(position).get("theme"));
                intent.putExtra("Person",inviteList.get(position).get("invitor"));
                // inviteRule and inviteType are stored as strings and parsed here; a non-numeric
                // value throws NumberFormatException.
                intent.putExtra("Rule",Integer.parseInt(inviteList.get(position).get("inviteRule")));
                intent.putExtra("Type",Integer.parseInt(inviteList.get(position).get("inviteType")));
                // Position is passed only for rule "2" with type "0"; onActivityResult reads it
                // with a default of 0 when it is absent.
                if(inviteList.get(position).get("inviteRule").equals("2")&&inviteList.get(position).get("inviteType").equals("0")){
                    intent.putExtra("Position",position);
                }
                intent.setClass(CalenderActivity.this, InviteActivity.class);
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * 初始化头部的标题和返回按钮
     */
    private void initTitle() {
        titleText = (TextView) findViewById(R.id.pingan_head_tittle);
        findViewById(R.id.pingan_head_right_lin).setVisibility(View.INVISIBLE);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
    }

    /**
     * 初始化日历控件、监听，并在标题中显示日历的年月
     */
    private void initCalendar() {
        isLoading = false;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        calendarView = (CalendarView) findViewById(R.id.calender_calendar);
        calendarView.setSelectMore(false); //默认单选
        try {
            // Today's date string is parsed with the "yyyy-MM-dd" format; on a ParseException the
            // calendar keeps whatever date it had.
            Date nowTime = dateFormat.parse(CommonUtils.getTodayDate());
            calendarView.setCalendarData(nowTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String date = calendarView.getYearAndmonth();
        String[] ymd = date.split("-");
        // getYearAndmonth is split on '-', and its first two parts form the title as year 年 month
        // 月.
        titleText.setText(ymd[0] + "年" + ymd[1] + "月");

        calendarView.setOnItemClickListener(new CalendarView.OnDateSelectedListener() {
            /*选中日期后调用，获得开始结束日期和选中日期*/
            @Override
            public void onDateSelected(Date startDate, Date endDate, Date downDate, String date) {
                // Only single-select mode is handled; in multi-select mode a selection changes
                // nothing here.
                if (!calendarView.isSelectMore()) {
                    Log.e("控件获取的时间",
                            "date: " + date + " selectedStartDate:" + startDate.toString() + "  downData:" + dateFormat.format(downDate));
                    String newDate = dateFormat.format(downDate);  //用户点击日期
                    // Characters 5 and 6 of a "yyyy-MM-dd" string are the month, so the calendar's
                    // displayed date and the tapped date are compared by month number only.
                    int oldMon = Integer.parseInt(date.substring(5, 7));  //日历显示时间
                    int newMon = Integer.parseInt(newDate.substring(5, 7));  //当点击日期变化时

                    Log.e("月份比较","oldMon:"+oldMon+" newMon:"+newMon);
                    // The list is cleared before either branch, so a reload starts from an empty
                    // list and a day outside the month shows the hint with no rows.
                    if (oldMon == newMon) {
                        inviteList.clear();
                        inviteAdapter.notifyDataSetChanged();
                        loadInvites(newDate);
                    } else {
                        inviteList.clear();
                        inviteAdapter.notifyDataSetChanged();
                        showEmptyHint(2);
                    }
                }
            }
        });
        calendarView.setChangeMonthListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onNextMonth(String date) {
                // The calendar provides the title text for month changes, so it is shown as given.
                titleText.setText(date);
            }

            @Override
            public void onPreviousMonth(String date) {
                titleText.setText(date);
            }
        });
    }

    /**
     * 初始化ListView
     */
    private void initListView() {
        inviteListView = (ListView) findViewById(R.id.calender_list);
        inviteAdapter = new InviteListAdapter(this, inviteList);
        inviteListView.setAdapter(inviteAdapter);

    }

    /**
     * 加载当日邀约列表
     */
    private void loadInvites(String date) {
        // Marks the calendar as loading until the request succeeds or fails.
        calendarView.setIsLoadingData(true);
        RequestParams params = new RequestParams();
        // Always asks for type 0 and page 1 of the invitations for the given date.
        params.put("type", 0);
        params.put("page", 1);
        params.put("date",date);
        Log.e("邀约列表", "请求数据:"+inviteListUrl+" date:"+date);
        ApiClient.postWithTenant(inviteListUrl, params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showEmptyHint(0);
                super.onStart();
            }

            @Override
            public void onSuccess(int arg0, JSONObject response) {
                super.onSuccess(arg0, response);
                try {
                    // The response is re-parsed into a new JSONObject before its code and data are
                    // read.
                    JSONObject result = new JSONObject(response.toString());  //把response转json
                    Log.e("邀约列表数据",response.toString());
                    if (CommonUtils.isZero(result.getString("code"))) {//code==0
                        JSONArray jsonList = result.getJSONArray("data");
                        for (int i = 0; i < jsonList.length(); i++) {
                            JSONObject item = (JSONObject) jsonList.get(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("inviteId", item.getString("inviteId"));
                            map.put("invitor", item.getString("invitor"));
                            map.put("theme", item.getString("theme"));
                            map.put("inviteDate", item.getString("inviteDate"));
                            map.put("inviteRule", item.getString("inviteRule"));
                            map.put("inviteType", item.getString("inviteType"));
                            // Rows are appended, not replaced; callers clear inviteList before a
                            // reload, and on the first load it is still empty.
                            inviteList.add(map);
                        }
                        inviteAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The "no data" text is set after every success, but it is seen only when the
                // adapter is empty, since it belongs to the list's empty view.
                showEmptyHint(1);
                calendarView.setIsLoadingData(false);//结束加载数据后，将日期标记为可点击
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                // On failure only the loading flag is cleared; the empty hint keeps the "fetching"
                // text set in onStart.
                calendarView.setIsLoadingData(false);//更新后，将日期标记为可点击
            }
        });
    }

    /**
     * 请求网络后，显示ListView没有数据情况的界面显示
     */
    private void showEmptyHint(int type) {
        View emptyView = findViewById(R.id.pingan_activity_calender_lv_empty);
        TextView emptyTxt = (TextView) findViewById(R.id.pingan_activity_calender_txt_empty);
        // Types 0, 1 and 2 set the fetching, no-data and wrong-month texts; any other value keeps
        // the current text.
        if (type == 0) {     //正在请求数据
            emptyTxt.setText("正在获取当日的邀约");
        } else if(type == 1){    //没有数据
            emptyTxt.setText("该日没有邀约数据");
        }else if (type == 2){//错误的时间范围
            emptyTxt.setText("请在正确的月份查询邀约信息");
        }
        // Registers the empty view again on each call; ListView shows it only while the adapter
        // has no rows.
        inviteListView.setEmptyView(emptyView);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case 2:
                    // Writes the returned Type into the row at Position, with both defaulting to
                    // 0, then refreshes the list.
                    int position = data.getIntExtra("Position", 0); //邀约列表选项位置
                    int inviteType = data.getIntExtra("Type", 0);//邀约判断类型
                    inviteList.get(position).put("inviteType", String.valueOf(inviteType));
                    inviteAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

}

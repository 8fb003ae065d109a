/*
 * Shows a month calendar of invitations. It marks the days of the displayed month that have
 * invitations and lists the invitations for the selected day. onCreate wires the views, loads the
 * marked days for the selected month and loads today's invitations. Date clicks and the
 * previous/next month buttons clear the list and reload it. Tapping a row opens InviteActivity
 * with request code 2, and its result may trigger a reload. inviteList backs the adapter,
 * monthDays collects the marked day numbers, inviteRequestSeq discards stale list replies, and the
 * calendar view's loading flag blocks month navigation while a list request is running.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.adapter.CalendarAdapter;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.utils.serHashMap;
import com.neusoft.snap.pingan.views.MonthDateView;
import com.neusoft.snap.utils.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀约日历
 */
public class InviteCalenderActivity extends NmafFragmentActivity {

    private TextView prevButton;

    private TextView nextButton;

    private MonthDateView monthDateView;

    private TextView dateText;

    private TextView weekText;

    /**
     * Rows shown by the list. CalendarAdapter holds this same instance, so it is changed in place
     * with clear and add, then notifyDataSetChanged; it is never replaced.
     */
    private List<HashMap<String, String>> inviteList;

    private ListView calenderList;

    private CalendarAdapter inviteAdapter;

    /**
     * Day-of-month numbers that have invitations in the displayed month. The month buttons clear
     * it, loadMonthDays appends to it and then hands it to the calendar view.
     */
    private List<Integer> monthDays;

    /**
     * Increased by every loadInvites call. A reply whose captured number no longer matches is
     * dropped, so a slow reply for an earlier date cannot append rows after the user has moved on.
     */
    private int inviteRequestSeq;

    /**
     * Both URLs are built once, when the activity object is created, from the value
     * CommonUtils.sessionKey holds at that moment.
     */
    String listUrl = CommonUtils.sessionKey + "mobile/inviteInfo/list";

    String monthUrl = CommonUtils.sessionKey + "mobile/inviteInfo/inviteInMonth";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monthDays = new ArrayList<Integer>();
        setContentView(R.layout.pingan_activity_invite_calender);
        // Both lists must exist before initListView, because the adapter is built over inviteList.
        inviteList = new ArrayList<HashMap<String, String>>();
        initViews();
        initListView();
        monthDateView.setTextView(dateText);
        // The marked days come from the view's selected month, while the first list load uses
        // CommonUtils.getTodayDate rather than getSelectedDate.
        loadMonthDays(getSelectedMonth());
        loadInvites(CommonUtils.getTodayDate());
        monthDateView.setDateClick(new MonthDateView.DateClickListener() {
            @Override
            public void onDateClick() {
                String date = getSelectedDate();
                Log.e("获取的时间", "date:" + date);
                // The list is cleared first because loadInvites only appends rows.
                inviteList.clear();
                inviteAdapter.notifyDataSetChanged();
                loadInvites(date);
            }
        });
        bindNavigationListeners();
    }

    /**
     * 获取当前选择的日期
     *
     * @return 日期，格式：yyyy-M-d
     */
    private String getSelectedDate() {
        // The view's month is zero-based, hence the +1. There is no zero padding: year Y, month
        // index 0, day 5 gives "Y-1-5".
        int month = monthDateView.getmSelMonth() + 1;
        return monthDateView.getmSelYear() + "-" + month + "-"
                + monthDateView.getmSelDay();
    }

    /**
     * 获取当前选中的月份
     *
     * @return 格式：yyyy-M
     */

    private String getSelectedMonth() {
        int month = monthDateView.getmSelMonth() + 1;
        return monthDateView.getmSelYear() + "-" + month;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        ((TextView) this.findViewById(R.id.pingan_head_tittle)).setText("日历");
        this.findViewById(R.id.pingan_head_right_lin).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.pingan_head_left_lin).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        prevButton = (TextView) findViewById(R.id.iv_left);
        nextButton = (TextView) findViewById(R.id.iv_right);
        monthDateView = (MonthDateView) findViewById(R.id.invite_calender_calendar);
        dateText = (TextView) findViewById(R.id.invite_calender_date_text);
        weekText = (TextView) findViewById(R.id.invite_calender_week_text);
    }

    /**
     * Each row opens InviteActivity with the row map wrapped in serHashMap, its position, From=1
     * and the current selected date. Request code 2 here is the one onActivityResult checks.
     */
    private void initListView() {
        calenderList = (ListView) findViewById(R.id.calender_list);
        inviteAdapter = new CalendarAdapter(InviteCalenderActivity.this, inviteList);
        calenderList.setAdapter(inviteAdapter);
        calenderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                serHashMap simInviteList = new serHashMap();
                // The click position is used directly as an index into inviteList, since the
                // adapter is backed by that list.
                HashMap<String, String> selectInvite = inviteList.get(position);
                simInviteList.setMap(selectInvite);
                Log.e("日历传递过去的邀约数据:" + position, inviteList.get(position).toString());
                Bundle bundle = new Bundle();
                bundle.putSerializable("map", simInviteList);
                bundle.putInt("Position", position);
                bundle.putInt("From", 1);
                bundle.putString("Date", getSelectedDate());
                Log.e("传过去的日期", getSelectedDate());
                intent.putExtras(bundle);
                intent.setClass(InviteCalenderActivity.this, InviteActivity.class);
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Both buttons run the same steps and do nothing while a list request is in flight.
     */
    private void bindNavigationListeners() {
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!monthDateView.getIsLoadingData()) {
                    // Old day numbers are removed so the new month's marks do not include the
                    // previous month's days.
                    if (monthDays.size() > 0) {
                        monthDays.clear();
                    }
                    Log.e("跳转前获取月份", "month:" + getSelectedMonth());
                    // The month moves first, so getSelectedMonth and getSelectedDate below read
                    // the new month.
                    monthDateView.showPreviousMonth();

                    loadMonthDays(getSelectedMonth());
                    inviteList.clear();
                    inviteAdapter.notifyDataSetChanged();
                    String date = getSelectedDate();
                    loadInvites(date);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!monthDateView.getIsLoadingData()) {
                    if (monthDays.size() > 0) {
                        monthDays.clear();
                    }
                    Log.e("跳转前获取月份", "month:" + getSelectedMonth());
                    monthDateView.showNextMonth();

                    loadMonthDays(getSelectedMonth());
                    inviteList.clear();
                    inviteAdapter.notifyDataSetChanged();
                    String date = getSelectedDate();
                    loadInvites(date);
                }
            }
        });
    }


    /**
     * 加载指定月份中有邀约的日期
     *
     * @param year_month 月份  格式：yyyy-M
     */
    private void loadMonthDays(String year_month) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("year_month", year_month);

        ApiClient.getClient().request(monthUrl, requestParams, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    Log.e("获取的邀约日期数据", response.toString());
                    if (CommonUtils.isZero(responseObject.getString("code"))) {
                        JSONArray inviteinfos = responseObject.getJSONArray("data");
                        if (inviteinfos.length() > 0) {
                            for (int i = 0; i < inviteinfos.length(); i++) {
                                // Each entry is turned into a string before parsing, so both
                                // numeric and string JSON values are accepted.
                                int day = Integer.parseInt(inviteinfos.get(i).toString());
                                monthDays.add(day);
                            }
                            Log.e("获取的天数", "monthList:" + monthDays.toString());
                            monthDateView.setDaysHasThingList(monthDays);
                            monthDateView.invalidate();
                        }


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * 加载选择日期的邀约
     *
     * @param date 邀约日期
     */
    private void loadInvites(String date) {
        // The flag is set before the request. It is cleared after a current reply is handled or on
        // failure; a stale reply returns early and leaves the clearing to the newer request.
        monthDateView.setIsLoadingData(true);
        // The number is copied into a final local so each callback compares its own request
        // against the latest one.
        final int requestSeq = ++inviteRequestSeq;
        RequestParams requestParams = new RequestParams();
        // Only the first page of type 0 is requested.
        requestParams.put("type", 0);
        requestParams.put("page", 1);
        requestParams.put("date", date);
        Log.e("邀约列表", "请求数据:" + listUrl + " date:" + date);
        ApiClient.getClient().request(listUrl, requestParams,
                new JsonResponseHandler() {
                    @Override
                    public void onStart() {
                        // Shows the loading text in the empty view while the request runs.
                        updateEmptyView(0);
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        if (requestSeq != inviteRequestSeq) {
                            return;
                        }
                        try {
                            JSONObject responseObject = new JSONObject(response.toString());
                            Log.e("邀约列表数据", response.toString());
                            // A non-zero code shows the failure state and a toast instead of rows.
                            if (CommonUtils.isZero(responseObject.getString("code"))) {
                                JSONArray responseArray = responseObject.getJSONArray("data");

                                for (int i = 0; i < responseArray.length(); i++) {
                                    JSONObject item = (JSONObject) responseArray.get(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    // getString throws JSONException for a missing field. The
                                    // catch then skips the remaining rows and the empty-view
                                    // update, but the loading flag is still cleared below.
                                    map.put("inviteId", item.getString("inviteId"));
                                    map.put("invitor", item.getString("invitor"));
                                    map.put("invitorId", item.getString("invitorId"));
                                    map.put("startToEnd", item.getString("startToEnd"));
                                    map.put("theme", item.getString("theme"));
                                    map.put("inviteDate", item.getString("inviteDate"));
                                    map.put("inviteRule", item.getString("inviteRule"));
                                    map.put("inviteType", item.getString("inviteType"));
                                    map.put("newFlag", item.getString("newFlag"));
                                    map.put("expire", item.getString("expire"));
                                    map.put("valid", item.getString("valid"));
                                    inviteList.add(map);
                                }
                                inviteAdapter.notifyDataSetChanged();
                                // The "no invitations that day" text shows only when no rows were
                                // added, because the ListView displays its empty view only for an
                                // empty adapter.
                                updateEmptyView(1);
                                // Resizes the list to the full height of its rows after the new
                                // data is in the adapter.
                                setListViewHeight(calenderList, 0);
                                // 将焦点移到星期文本上
                                weekText.setFocusable(true);
                                weekText.setFocusableInTouchMode(true);
                                weekText.requestFocus();
                                weekText.requestFocusFromTouch();
                            } else {
                                updateEmptyView(3);
                                Toast.makeText(InviteCalenderActivity.this.getApplication(), "请求邀约失败,请联系后台开发人员", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed after the try/catch so it runs both on success and on a JSON
                        // error.
                        monthDateView.setIsLoadingData(false);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        monthDateView.setIsLoadingData(false);
                        Toast.makeText(InviteCalenderActivity.this.getApplication(), "未知原因,请求邀约失败", Toast.LENGTH_SHORT).show();
                        updateEmptyView(3);
                    }
                });
    }


    /**
     * Codes: 0 loading, 1 loaded, 2 wrong month, 3 request failed; any other value leaves the text
     * unchanged. The empty view is registered again on every call, and the ListView shows it only
     * while the adapter is empty.
     */
    private void updateEmptyView(int access) {
        View listEmptyView = findViewById(R.id.pingan_activity_calender_lv_empty);
        TextView txtEmpty = (TextView) findViewById(R.id.pingan_activity_calender_txt_empty);
        if (access == 0) {
            txtEmpty.setText("正在获取当日的邀约");
        } else if (access == 1) {
            txtEmpty.setText("该日没有邀约数据");
        } else if (access == 2) {
            txtEmpty.setText("请在正确的月份查询邀约信息");
        } else if (access == 3) {
            txtEmpty.setText("请求邀约失败");
        }
        calenderList.setEmptyView(listEmptyView);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request code 2 with isChange set triggers a reload; any other
        // result is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                Bundle bundle = data.getExtras();
                boolean isChange = bundle.getBoolean("isChange");
                if (isChange) {
                    if (inviteList.size() > 0) {
                        inviteList.clear();
                        inviteAdapter.notifyDataSetChanged();
                    }
                    // Reloads the date that InviteActivity returned under "Date"; the calendar's
                    // own selection is not changed.
                    String date = bundle.getString("Date");
                    Log.e("返回的日期", date);
                    loadInvites(date);
                }
            }
        }
    }

    /**
     * 根据各项高度动态设置ListView的高度
     *
     * @param listView  需要设置高度的ListView
     * @param initHeight 初始高度
     */
    private void setListViewHeight(ListView listView, int initHeight) {
        // Sums the measured height of every row built by getView, then adds one divider between
        // each pair of rows. For example, 3 rows of 100px with a 2px divider and initHeight 0 give
        // 300 + 2 * 2 = 304.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
        int totalHeight = initHeight;
        for (int n = 0; n < listAdapter.getCount(); n++) {
            View view = listAdapter.getView(n, null, listView);
            // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so each row reports its natural
            // height.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}

/*
 * Shows the user's projects as a paged, pull-to-refresh list filtered by one of four tabs, and
 * lets the user open, create or delete a project. switchTab resets the page counter, empties the
 * shared projects list and calls loadProjects, which posts the filter type and page number and
 * appends each returned item to that list as a string map. Scrolling to the footer requests the
 * next page, and the loading flag keeps a second request from starting while one is in flight.
 * Deleting goes through a popup over a dimmed window and ends with a reload from page 1; a
 * RESULT_OK from the create or detail screen also reloads from page 1.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.adapter.ProjectListAdapter;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目列表页面
 */
public class ProjectListActivity extends NmafFragmentActivity implements View.OnClickListener {

    /**
     * Both endpoint URLs are built once, when the instance is created, by appending a path to
     * CommonUtils.sessionKey; a later change to that value does not reach them.
     */
    private String listUrl = CommonUtils.sessionKey + "mobile/project/list";//项目列表地址

    private String deleteUrl = CommonUtils.sessionKey + "mobile/project/delete";//删除项目地址

    private TextView tabAll, tabLaunch, tabAccept, tabReport;//四个tab
    private View indicatorAll, indicatorLaunch, indicatorAccept, indicatorReport;//tab下面的下划线

    private PullToRefreshListViewGai listView;//下拉刷新listview
    private View footerView;//listview底部加载更多的布局
    private ProgressBar footerProgress;//listview底部文字的圆圈progressbar,表示正在加载
    private TextView footerText;//底部文字，表示加载提示文字

    private ProjectListAdapter adapter;
    /**
     * The adapter is built over this same list instance, so appending or clearing here is what the
     * list view shows after notifyDataSetChanged; each map uses the keys Id, Name, type and
     * luancher.
     */
    private List<HashMap<String, String>> projects;//项目数据

    //筛选类型的值
    private int listType;//0 所有  1 发起的 2 接受的  3 转发的
    /**
     * Page sent with the next request. It is reset to 1 on a tab switch or reload and advances
     * only after a non-empty page arrives, e.g. the first load sends page 1 and leaves 2, the next
     * scroll load sends 2 and leaves 3.
     */
    private int pageNumber;//页数
    /**
     * Set when a request starts and cleared on every response path; while true, tab taps are
     * ignored and scrolling starts no new page.
     */
    private boolean loading = false;//是否正在执行网络请求，没返回结果
    /**
     * Cleared when a next-page request starts and set again when it succeeds, fails or comes back
     * empty, so only one next-page request is pending at a time.
     */
    private boolean canLoadMore = true;//是否可以加载更多 （请求完上一页数据后允许加载下一页）

    private View rootView;//此页面的根布局,弹出对话框作为此页面的parent
    private View popupView;//弹出框的根布局
    private PopupWindow deletePopup;//删除项目弹出框

    /**
     * Index into projects, written by the delete callback and read by deleteProject and
     * showDeleteResult.
     */
    private int selectedPosition = 0;//要删除的是哪一个项目


    /**
     * Static handle to the live screen; onDestroy clears it only if it still points at this
     * instance.
     */
    public static ProjectListActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_project_list);
        instance = this;
        // The decor view is the parent the delete popup is shown over.
        rootView = getWindow().getDecorView();

        projects = new ArrayList<HashMap<String, String>>();

        pageNumber = 1;

        initViews();//初始化控件

        initPopup();

        // Must follow initViews, because it touches the tab views and the list; it selects the All
        // tab and requests page 1.
        switchTab(1);//开始加载全部

        //点击条目 跳转到项目详情页面
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions are one ahead of projects indexes: position 1 maps to
                // projects.get(0).
                int listPosition = position - 1;
                // Positions past the data are ignored: with 5 projects, position 6 gives index 5,
                // and 5 > 5 fails.
                if (projects.size() > listPosition) {
                    Intent intent = new Intent();
                    intent.putExtra("Id", projects.get(listPosition).get("Id"));
                    intent.putExtra("Name", projects.get(listPosition).get("Name"));
                    intent.putExtra("Type", projects.get(listPosition).get("type"));
                    intent.putExtra("Launch", projects.get(listPosition).get("luancher"));
                    Log.e("项目列表", "传到下一个页面的数据: Id:" + projects.get(listPosition).get("Id") + " Name:" + projects.get(listPosition).get("Name"));
                    intent.setClass(ProjectListActivity.this, ProjectActivity.class);
                    // Request code 1 is shared with the create screen, so a RESULT_OK from either
                    // reloads the list in onActivityResult.
                    startActivityForResult(intent, 1);
                }
            }
        });

    }

    //给项目列表的adapter设置删除回调
    private void initDeleteCallback() {
        // Installed only after a non-empty page 1 has created a new adapter, because each new
        // adapter starts without this listener.
        adapter.setDeleteListener(new ProjectListAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                Log.e("设置回调", "delete");
                // The confirm popup is offered only for rows whose luancher is "0" and whose type
                // is "1"; taps on other rows do nothing.
                if (projects.get(position).get("luancher").equals("0") && projects.get(position).get("type").equals("1")) {
                    selectedPosition = position;
                    deletePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                    setWindowDimmed(true);
                }
            }
        });
    }

    //初始化弹出框
    private void initPopup() {
        popupView = getLayoutInflater().inflate(R.layout.pingan_popwindow_delete_project, null);
        // A focusable popup; however it closes, its dismiss listener restores the window's
        // brightness.
        deletePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setPopupDismissListener(deletePopup);

        //删除弹出框 确定按钮
        popupView.findViewById(R.id.pop_delete_project_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteProject();
            }
        });
        popupView.findViewById(R.id.pop_delete_project_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePopup.dismiss();
            }
        });
    }

    //设置背景阴暗
    private void setWindowDimmed(boolean dimmed) {
        // Dimming is done through the whole window's alpha: 0.4 while the popup is up, 1.0 after.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (dimmed) {
            lp.alpha =0.4f;
            getWindow().setAttributes(lp);
        } else {
            lp.alpha = 1.0f;
            getWindow().setAttributes(lp);
        }
    }

    //设置listview的emptyView，实质是更改其中的文本
    private void updateEmptyView(int flag) {
        View empty = findViewById(R.id.pingan_activity_pro_list_lv_empty);
        TextView text = (TextView) findViewById(R.id.pingan_activity_pro_list_txt_empty);
        // Flag 0 shows the loading text and flag 1 the no-data text; any other flag keeps the
        // current text.
        if (flag == 0) {
            text.setText("正在获取项目数据");
        } else if (flag == 1) {
            text.setText("没有查询到项目数据");
        }
        listView.setEmptyView(empty);
    }

    //点击tab事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.project_list_all:
                switchTab(1);
                break;
            case R.id.project_list_launch:
                switchTab(2);
                break;
            case R.id.project_list_accept:
                switchTab(3);
                break;
            case R.id.project_list_report:
                switchTab(4);
                break;
            default:
                break;
        }
    }

    private void switchTab(int i) {
        // A tap that arrives during a request is dropped, so the request in flight keeps the
        // listType it was sent with.
        if (loading) {
        } else {
            switch (i) {
                case 1:
                    // Tabs 1 to 4 map to the server filter type 0 to 3, sent as the "type"
                    // parameter.
                    listType = 0;
                    pageNumber = 1;
                    tabAll.setTextColor(getResources().getColor(R.color.pingan_main_color));
                    tabLaunch.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    tabAccept.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    tabReport.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    indicatorAll.setVisibility(View.VISIBLE);
                    indicatorLaunch.setVisibility(View.INVISIBLE);
                    indicatorAccept.setVisibility(View.INVISIBLE);
                    indicatorReport.setVisibility(View.INVISIBLE);
                    // Clearing first keeps the new tab's page 1 from being appended after the old
                    // tab's rows.
                    clearProjects();
                    loadProjects(1);
                    break;
                case 2:
                    listType = 1;
                    pageNumber = 1;
                    tabAll.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    tabLaunch.setTextColor(getResources().getColor(R.color.pingan_main_color));
                    tabAccept.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    tabReport.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    indicatorAll.setVisibility(View.INVISIBLE);
                    indicatorLaunch.setVisibility(View.VISIBLE);
                    indicatorAccept.setVisibility(View.INVISIBLE);
                    indicatorReport.setVisibility(View.INVISIBLE);
                    clearProjects();
                    loadProjects(1);

                    break;
                case 3:
                    listType = 2;
                    pageNumber = 1;
                    tabAll.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    tabLaunch.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    tabAccept.setTextColor(getResources().getColor(R.color.pingan_main_color));
                    tabReport.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    indicatorAll.setVisibility(View.INVISIBLE);
                    indicatorLaunch.setVisibility(View.INVISIBLE);
                    indicatorAccept.setVisibility(View.VISIBLE);
                    indicatorReport.setVisibility(View.INVISIBLE);
                    clearProjects();
                    loadProjects(1);
                    break;
                case 4:
                    listType = 3;
                    pageNumber = 1;
                    tabAll.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    tabLaunch.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    tabAccept.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    tabReport.setTextColor(getResources().getColor(R.color.pingan_main_color));
                    indicatorAll.setVisibility(View.INVISIBLE);
                    indicatorLaunch.setVisibility(View.INVISIBLE);
                    indicatorAccept.setVisibility(View.INVISIBLE);
                    indicatorReport.setVisibility(View.VISIBLE);
                    clearProjects();
                    loadProjects(1);
                    break;
                default:
                    break;
            }
        }
    }

    //清空之前数据
    private void clearProjects() {
        // projects only becomes non-empty after a load has set an adapter, so the adapter exists
        // whenever this branch runs.
        if (projects.size() > 0) {
            projects.clear();
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.pingan_head_tittle);
        title.setText("项目");

        ImageView addProject;
        addProject = (ImageView) findViewById(R.id.pingan_head_right_img);
        addProject.setImageResource(R.drawable.ticon_add);
        findViewById(R.id.pingan_head_right_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClass(ProjectListActivity.this, CreateProjectActivity.class);
                startActivityForResult(i, 1);
            }
        });

        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tabAll = (TextView) findViewById(R.id.project_list_all);
        tabLaunch = (TextView) findViewById(R.id.project_list_launch);
        tabAccept = (TextView) findViewById(R.id.project_list_accept);
        tabReport = (TextView) findViewById(R.id.project_list_report);
        indicatorAll = findViewById(R.id.project_list_all_view);
        indicatorLaunch = findViewById(R.id.project_list_launch_view);
        indicatorAccept = findViewById(R.id.project_list_accept_view);
        indicatorReport = findViewById(R.id.project_list_report_view);

        tabAll.setOnClickListener(this);
        tabLaunch.setOnClickListener(this);
        tabAccept.setOnClickListener(this);
        tabReport.setOnClickListener(this);

        listView = (PullToRefreshListViewGai) findViewById(R.id.project_list);
        footerView = getLayoutInflater().inflate(R.layout.listview_footer2, null);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
        footerText = (TextView) footerView.findViewById(R.id.listview_foot_more);
        // The footer starts hidden and is added before any adapter is set; it appears only during
        // or after a next-page load.
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwarded so the pull-to-refresh list still sees scroll events once this
                // listener replaces its own.
                listView.onScrollStateChanged(view, scrollState);
                boolean isBottom = false;
                if (projects.size() != 0) {
                    try {
                        // The bottom is reached when the footer's position equals the last visible
                        // one; if this lookup throws, isBottom stays false.
                        isBottom = view.getPositionForView(footerView) == view.getLastVisiblePosition();
                    } catch (Exception e) {
                    }

                    // A next page is only requested when scrolling stops or changes state with the
                    // footer visible and no page request pending.
                    if (isBottom && canLoadMore) {
                        footerText.setText(R.string.load_ing);
                        if (!loading) {
                            loadProjects(2);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Mode 3 sends no request; loadProjects just ends the refresh animation.
                loadProjects(3);
                Log.e("专业支行", "下拉刷新");
            }
        });
    }

    /**
     *
     * @param i
     *   请求数据 1
     *   加载更多 2
     *   刷新  3
     *   添加后定位到第一页刷新数据 4
     */
    private void loadProjects(final int i) {
        // Set before the mode check, so mode 3 has to clear it again before returning.
        loading = true;
        Log.e("项目列表", "请求数据：" + listUrl);
        if (i == 2) {
            footerView.setVisibility(View.VISIBLE);
            canLoadMore = false;// 不可加载更多
        } else if (i == 3) {
            listView.onRefreshComplete();
            loading = false;
            return;
        }

        RequestParams params = new RequestParams();
        params.put("type", listType);
        params.put("page", pageNumber);
        ApiClient.postWithTenant(listUrl, params, new JsonResponseHandler() {
            //请求开始 更新emptyview
            @Override
            public void onStart() {
                super.onStart();
                // While the request is pending, the empty view reads as loading.
                updateEmptyView(0);
            }

            //请求成功
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);

                JSONObject responseJson = null;
                try {
                    responseJson = new JSONObject(response.toString());
                    String code = responseJson.getString("code");
                    Log.e("code： ", code);
                    // Only a code that CommonUtils.isZero accepts counts as success; otherwise a
                    // toast is shown and only loading is released.
                    if (CommonUtils.isZero(code)) {

                        JSONArray jsonArray = responseJson.getJSONArray("data");
                        if (jsonArray.length() == 0) {
                            //首次加载或添加后刷新 为空 显示空白
                            if (i == 1 || i == 4) {
                                adapter = new ProjectListAdapter(ProjectListActivity.this, projects);
                                listView.setAdapter(adapter);
                                updateEmptyView(1);
                            } else {
                                //加载更多 为空 意味着没有更多数据了 显示加载完毕
                                footerView.setVisibility(View.VISIBLE);
                                footerProgress.setVisibility(View.GONE);
                                footerText.setText(getResources().getString(R.string.already_load_data));
                                canLoadMore = true;
                                listView.onRefreshComplete();// 通知listView加在数据完毕
                            }
                            loading = false;
                            return;
                        } else {
                            Log.e("数据返回成功 ", "数据返回成功");
                            // A missing field throws JSONException out of this loop, and rows
                            // added before the failing item stay in projects.
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject activityJson = (JSONObject) jsonArray.get(j);
                                HashMap<String, String> hm = new HashMap<>();
                                hm.put("Id", activityJson.getString("id"));
                                hm.put("Name", activityJson.getString("projectName"));
                                hm.put("type", activityJson.getString("projectStats"));
                                hm.put("luancher", activityJson.getString("launcher"));
                                projects.add(hm);
                            }

                            // For modes 1 and 4 a fresh adapter is built over the same list, so
                            // the delete callback must be attached again.
                            if (i == 1 || i == 4) {
                                adapter = new ProjectListAdapter(ProjectListActivity.this, projects);
                                listView.setAdapter(adapter);
                                Log.e("获取数据之后","设置回调:" + projects.size());
                                initDeleteCallback();
                                pageNumber++;
                            } else if (i == 2) {
                                pageNumber++;
                                // A next page only needs the existing adapter refreshed, since the
                                // rows were appended to the list it already wraps.
                                adapter.notifyDataSetChanged();
                                footerView.setVisibility(View.GONE);
                            }
                            canLoadMore = true;
                            listView.onRefreshComplete();
                            loading = false;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "获取项目数据出错,后台正在努力中", Toast.LENGTH_SHORT).show();
                        loading = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("json解析错误", "json解析错误");
                    loading = false;
                }
            }

            //请求失败
            @Override
            public void onFailure(Throwable e, String responseString) {
                super.onFailure(e, responseString);
                // A failed request releases both flags and hides the footer; the empty view keeps
                // the loading text from onStart.
                canLoadMore = true;
                footerView.setVisibility(View.GONE);
                Log.e("projectList", "请求失败返回");
                loading = false;
            }
        });
    }

    //删除项目
    private void deleteProject() {
        RequestParams params = new RequestParams();
        // The id is read from the row chosen in the delete callback; the list is not touched until
        // the server answers.
        params.put("proId", projects.get(selectedPosition).get("Id"));
        ApiClient.postWithTenant(deleteUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(response.toString());
                    String code = responseJson.getString("code");
                    if (CommonUtils.isZero(code)) {
                        showDeleteResult(0);
                    } else {
                        showDeleteResult(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDeleteResult(1);
                }
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                super.onFailure(e, responseString);
                showDeleteResult(1);
            }
        });
    }

    //显示删除项目返回结果  flag 1 失败 0 成功
    private void showDeleteResult(int flag) {
        // Dismissing first also restores brightness through the dismiss listener, whatever the
        // outcome.
        deletePopup.dismiss();
        if (flag == 0) {
            Toast.makeText(getApplicationContext(), "删除项目成功", Toast.LENGTH_SHORT).show();
            // The row is removed locally, then the list is reloaded from page 1 so later pages
            // line up with the server.
            projects.remove(selectedPosition);
            adapter.notifyDataSetChanged();
            pageNumber = 1;
            clearProjects();
            // Mode 4 requests page 1 and rebuilds the adapter, like a first load.
            loadProjects(4);

        } else {
            Toast.makeText(getApplicationContext(), "未知错误,删除项目失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //项目添加完成之后进入的项目列表页面 需要显示toast并从头获取数据
        if (resultCode == RESULT_OK && requestCode == 1) {
            pageNumber = 1;
            // The message to show comes from the returning screen's "toast" extra.
            String msg = data.getStringExtra("toast");
            Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
            // Old rows are cleared inline before the page 1 reload, for the same reason as in
            // clearProjects.
            if(projects.size() > 0){
                projects.clear();
                adapter.notifyDataSetChanged();
            }
            loadProjects(4);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check keeps a newer instance that already replaced this one from being cleared.
        if (instance == this) {
            instance = null;
        }
    }

    // 弹出框消失事件
    private void setPopupDismissListener(PopupWindow window) {
        // One listener covers every way the popup closes: cancel, a touch outside, or a finished
        // delete.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowDimmed(false);
            }
        });
    }


}

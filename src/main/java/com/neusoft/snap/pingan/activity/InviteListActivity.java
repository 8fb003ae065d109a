/*
 * Shows a paged list of invites fetched from the server, filtered by three tabs, and lets the user
 * open an invite or create a new one. onCreate and tab clicks go through switchTab, which resets
 * the page and the list and then calls loadInvites. Scrolling to the footer calls loadInvites for
 * the next page. loadInvites posts the type and page, turns each returned JSON row into a string
 * map appended to the shared inviteList, and the adapter displays that list. The loading and
 * hasMore flags keep one request in flight and gate load-more; onActivityResult reloads the list
 * after a create and patches one row after the detail screen returns.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.adapter.InviteListAdapter;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.utils.serHashMap;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself so the three tab views share one handler, onClick.
 */
public class InviteListActivity extends NmafFragmentActivity implements View.OnClickListener {

    /**
     * Endpoint for the list request, built by prefixing CommonUtils.sessionKey once when the
     * activity is constructed.
     */
    String inviteListUrl = CommonUtils.sessionKey+"mobile/inviteInfo/list";
    private InviteListAdapter adapter;
    /**
     * The one backing list handed to every adapter created here; it is cleared and refilled in
     * place, so a newly built adapter sees the same list object.
     */
    private List<HashMap<String, String>> inviteList;
    private PullToRefreshListViewGai listView;
    private View footerView;
    private ProgressBar footerProgress;
    private TextView footerMoreText;

    /**
     * Next page to request; reset to 1 on a tab switch or after a create, and advanced only after
     * a page with rows arrives.
     */
    private int currentPage;
    /**
     * Server-side filter sent as the type parameter; switchTab is the only place that sets it.
     */
    private int inviteType;

    /**
     * True while a request is in flight; switchTab does nothing and the scroll handler starts no
     * load-more while it is set.
     */
    private boolean loading = false;
    /**
     * Gates load-more; loadInvites clears it when a mode 2 load starts, and the result handlers
     * set it back to true.
     */
    private boolean hasMore = true;

    private TextView allTab;
    private TextView launchTab;
    private TextView partTab;

    private View allTabView;
    private View launchTabView;
    private View partTabView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 绑定视图
        setContentView(R.layout.pingan_activity_invite_list);

        // Must exist before switchTab(1) below, which clears it and loads into it.
        inviteList = new ArrayList<HashMap<String, String>>();

        //初始化头部
        initHeaderAndTabs();

        // 初始化列表
        initListView();
        currentPage = 1;
        // loading is still false here, so this selects the All tab and starts the first load.
        switchTab(1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // Adapter position 1 maps to inviteList index 0, so one is subtracted; a footer
                // click gives an index at or past the list size and is skipped by the size check.
                final int p = position - 1;
                if (inviteList.size() > p) {
                    Intent intent = new Intent();
                    Log.e("项目列表","传入项目详情的数据"+inviteList.get(p).get("inviteId")+" "+inviteList.get(p).get("inviteRule")+" "+inviteList.get(p).get("inviteRule"));
                    // The row map is wrapped in serHashMap so it can travel in the Bundle as a
                    // Serializable; Position lets onActivityResult find the same row on return.
                    serHashMap serializableMap = new serHashMap();
                    serializableMap.setMap(inviteList.get(p));
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("map", serializableMap);
                    bundle.putInt("Position", p);
                    intent.putExtras(bundle);
                    //打开邀约详情
                    intent.setClass(InviteListActivity.this, InviteActivity.class);
                    // Request code 2 marks the detail screen; onActivityResult uses it to copy
                    // newFlag, inviteType and valid back into the row.
                    startActivityForResult(intent, 2);
                }
            }
        });
    }

    /**
     * Sets up the header and looks up the three tabs with their underline views; it must run
     * before switchTab, which writes to these fields.
     */
    private void initHeaderAndTabs(){
        TextView titleText = (TextView)findViewById(R.id.pingan_head_tittle);
        titleText.setText("邀约");

        ImageView headRightImg = (ImageView) findViewById(R.id.pingan_head_right_img);
        headRightImg.setImageResource(R.drawable.ticon_add);

        findViewById(R.id.pingan_head_right_lin).setOnClickListener(new
            View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(InviteListActivity.this, CreateInviteActivity.class);
                    // Request code 1 marks a create; on RESULT_OK the list reloads from page 1.
                    startActivityForResult(intent, 1);

                }
            });

        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new
            View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onBackPressed();
                }
            });

        allTab = (TextView)findViewById(R.id.invite_list_all);
        launchTab = (TextView)findViewById(R.id.invite_list_launch);
        partTab = (TextView)findViewById(R.id.invite_list_part);

        allTabView = findViewById(R.id.invite_list_all_view);
        launchTabView = findViewById(R.id.invite_list_launch_view);
        partTabView = findViewById(R.id.invite_list_part_view);

        allTab.setOnClickListener(this);
        launchTab.setOnClickListener(this);
        partTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        // Maps each tab view to its switchTab id; clicks on other views fall through and do
        // nothing.
        switch(v.getId()){
            case R.id.invite_list_all:
                switchTab(1);
                break;
            case R.id.invite_list_launch:
                switchTab(2);

                break;
            case R.id.invite_list_part:
                switchTab(3);

                break;
        }
    }

    // 切换标签：1 全部(type 3)，2 发起(type 1)，3 参与(type 2)
    private void switchTab(int tabId){
        // While a request is running, tab clicks are dropped entirely, so inviteType cannot change
        // mid-load.
        if(!loading){
            switch(tabId){
                case 1:
                    // Each case recolors the tabs, shows one underline, resets to page 1, empties
                    // the list and starts mode 1. Example: tapping the launch tab sets inviteType
                    // 1 and posts type=1, page=1.
                    inviteType = 3;
                    currentPage = 1;
                    allTab.setTextColor(getResources().getColor(R.color.pingan_main_color));
                    launchTab.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    partTab.setTextColor(getResources().getColor(R.color.contactDetailTextColor));

                    allTabView.setVisibility(View.VISIBLE);
                    launchTabView.setVisibility(View.INVISIBLE);
                    partTabView.setVisibility(View.INVISIBLE);
                    clearInviteList();
                    loadInvites(1);
                    break;
                case 2:
                    inviteType = 1;
                    currentPage = 1;
                    launchTab.setTextColor(getResources().getColor(R.color.pingan_main_color));
                    allTab.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    partTab.setTextColor(getResources().getColor(R.color.contactDetailTextColor));

                    allTabView.setVisibility(View.INVISIBLE);
                    launchTabView.setVisibility(View.VISIBLE);
                    partTabView.setVisibility(View.INVISIBLE);
                    clearInviteList();
                    loadInvites(1);
                    break;
                case 3:
                    inviteType = 2;
                    currentPage = 1;
                    partTab.setTextColor(getResources().getColor(R.color.pingan_main_color));
                    allTab.setTextColor(getResources().getColor(R.color.contactDetailTextColor));
                    launchTab.setTextColor(getResources().getColor(R.color.contactDetailTextColor));

                    allTabView.setVisibility(View.INVISIBLE);
                    launchTabView.setVisibility(View.INVISIBLE);
                    partTabView.setVisibility(View.VISIBLE);
                    clearInviteList();
                    loadInvites(1);
                    break;
            }
        }
    }

    /**
     * Rows can only exist after a mode 1 or mode 4 load has created the adapter, so adapter is set
     * whenever this notifies it.
     */
    private void clearInviteList(){
        if(inviteList.size() > 0){
            inviteList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * State 0 means loading, 1 means no rows and 2 means a server error; any other value keeps the
     * current text. The empty view is registered with the list again on every call.
     */
    private void showEmptyState(int state){
        View emptyView = findViewById(R.id.pingan_activity_invite_list_lv_empty);
        TextView emptyViewText = (TextView)findViewById(R.id.pingan_activity_invite_list_txt_empty);
        if(state == 0){
            emptyViewText.setText("正在获取邀约数据");
        }else if(state == 1){
            emptyViewText.setText("没有查询到邀约数据");
        }else if(state == 2){
            emptyViewText.setText("未知原因,查询邀约数据失败");
        }
        listView.setEmptyView(emptyView);
    }

    private void initListView() {
        listView = (PullToRefreshListViewGai) findViewById(R.id.invite_list);
        // The footer holds a spinner and a status text and starts invisible; the scroll listener
        // uses its position to detect the end of the list.
        footerView = getLayoutInflater().inflate(R.layout.listview_footer2, null);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
        footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
        footerView.setVisibility(View.INVISIBLE);
        listView.addFooterView(footerView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.e("专业支行","上啦");
                // Forwarded so PullToRefreshListViewGai still receives the scroll state it needs
                // for pull-down handling.
                listView.onScrollStateChanged(view, scrollState);
                // An empty list never triggers load-more; first loads come from switchTab or from
                // a create.
                if (inviteList.size() == 0) {
                    return;
                }
                boolean scrollEnd = false;
                // The end is reached when the footer is the last visible row; any exception from
                // the lookup counts as not at the end.
                try {
                    if (view.getPositionForView(footerView) == view
                            .getLastVisiblePosition()) {
                        scrollEnd = true;
                    }
                } catch (Exception e) {
                    scrollEnd = false;
                }

                // The footer switches to the loading text even while a request is running, but
                // only an idle list starts a new page request.
                if (scrollEnd && hasMore) {
                    Log.e("专业支行","上啦加载"+loading);
                    footerMoreText.setText(R.string.load_ing);
                    footerProgress.setVisibility(View.VISIBLE);
                    if (!loading) {
                        Log.e("专业支行","上啦加载,请求数据");
                        loadInvites(2);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });
        // A pull-down refresh uses mode 3, which sends no request and only closes the refresh
        // indicator.
        listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadInvites(3);
                Log.e("专业支行","下拉刷新");
            }
        });
    }

    // type：1 首次加载，2 加载更多，3 下拉刷新，4 新建邀约后重新加载
    private void loadInvites(final int type) {
        // Set first so the scroll and tab handlers see a request as running; mode 3 clears it
        // again at once.
        loading = true;
        if (type == 2) {
            footerView.setVisibility(View.VISIBLE);
            // Cleared so further scroll events cannot start another page until a response sets it
            // back.
            hasMore = false;
        }
        if (type == 3) {
            listView.onRefreshComplete();
            loading = false;
        }else{
            // Example: the second page of the All tab posts type=3, page=2.
            RequestParams params = new RequestParams();
            params.put("type", inviteType);
            params.put("page", currentPage);
            Log.e("邀约列表", "请求数据:"+inviteListUrl+" page:"+currentPage+" type:"+type);

            ApiClient.postWithTenant(inviteListUrl, params, new JsonResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                    // Puts the loading text on the empty view at the start of each request,
                    // load-more included.
                    showEmptyState(0);//正在获取数据
                }
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    // Example: with 10 rows shown, if parsing fails on the third new row, the
                    // catch trims back to 10 and drops the 2 rows already added.
                    final int start = inviteList.size();
                    try {
                        // The response is parsed again from its string form into a separate
                        // JSONObject.
                        JSONObject jsonObject = new JSONObject(response.toString());
                        Log.e("邀约列表数据", response.toString());
                        // A code that CommonUtils.isZero accepts means success; any other code
                        // goes to the branch that shows state 2 on mode 1 and mode 4 loads.
                        if (CommonUtils.isZero(jsonObject.getString("code"))) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // An empty page on a mode 1 or mode 4 load still installs an adapter
                            // and shows the no-data text. On load-more it shows the already-loaded
                            // text in the footer instead.
                            if (jsonArray.length() == 0) {
                                if (type == 1 || type == 4) {
                                    adapter = new InviteListAdapter(InviteListActivity.this,inviteList);
                                    listView.setAdapter(adapter);
                                    showEmptyState(1);//没有查询到数据
                                }
                                else if (type == 2) {
                                    footerView.setVisibility(View.VISIBLE);
                                    footerProgress.setVisibility(View.GONE);
                                    footerMoreText.setText(getResources().getString(R.string.already_load_data));// 更改文字
                                    // currentPage is not advanced on an empty page, so the next
                                    // load-more requests the same page number.
                                    hasMore = true;
                                    listView.onRefreshComplete();
                                }
                                loading = false;
                                return;
                            }
                            // Every field is read with getString, so a missing key throws
                            // JSONException. Rows added before that point are removed again.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = (JSONObject) jsonArray.get(i);
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("inviteId",obj.getString("inviteId"));
                                map.put("invitor",obj.getString("invitor"));
                                map.put("invitorId",obj.getString("invitorId"));
                                map.put("theme",obj.getString("theme"));
                                map.put("inviteDate",obj.getString("inviteDate"));
                                map.put("inviteRule",obj.getString("inviteRule"));
                                map.put("inviteType",obj.getString("inviteType"));
                                map.put("newFlag",obj.getString("newFlag"));
                                map.put("expire",obj.getString("expire"));
                                map.put("valid",obj.getString("valid"));
                                inviteList.add(map);
                            }
                            // Modes 1 and 4 build a new adapter over the same list, while
                            // load-more only notifies the existing one. Either way the page
                            // advances; for example, page 1 with rows makes the next request page
                            // 2.
                            if (type == 1 || type == 4) {
                                adapter = new InviteListAdapter(InviteListActivity.this,inviteList);
                                listView.setAdapter(adapter);
                                currentPage++;
                            } else if (type == 2) {
                                currentPage++;
                                adapter.notifyDataSetChanged();
                                // Hidden after a page arrives; loadInvites shows it again on the
                                // next load-more.
                                footerView.setVisibility(View.GONE);
                            }
                            hasMore = true;
                            listView.onRefreshComplete();
                            loading = false;
                        } else {
                            // Rows already shown are kept; only mode 1 and mode 4 loads switch the
                            // empty view to the error text.
                            loading = false;
                            hasMore = true;
                            footerView.setVisibility(View.GONE);
                            if (type == 1 || type == 4) {
                                adapter = new InviteListAdapter(InviteListActivity.this,inviteList);
                                listView.setAdapter(adapter);
                                showEmptyState(2);//未知原因,查询邀约数据失败
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        while (inviteList.size() > start) {
                            inviteList.remove(inviteList.size() - 1);
                        }
                        hasMore = true;
                        footerView.setVisibility(View.GONE);
                        loading = false;
                    }
                }
                @Override
                public void onFailure(Throwable error, String s) {
                    super.onFailure(error, s);
                    // A network failure leaves the list and currentPage unchanged and only reopens
                    // load-more and tab switching.
                    hasMore = true;
                    footerView.setVisibility(View.GONE);
                    loading = false;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other result code, such as RESULT_CANCELED after a back press, changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // The create screen returns a toast text in the "toast" extra, which is shown
                // before the reload.
                Toast.makeText(getApplicationContext(), intent.getStringExtra("toast"), Toast.LENGTH_SHORT).show();
                // Resets paging like switchTab does but keeps the current tab, and uses mode 4,
                // which installs a new adapter like a first load.
                currentPage = 1; //重置为第一页
                if (inviteList.size() > 0) {
                    inviteList.clear();//清空列表并重新加载
                    adapter.notifyDataSetChanged();
                }
                loadInvites(4);
            } else if (requestCode == 2) {
                Bundle bundle = intent.getExtras();
                // Position was stored when the detail screen opened, so it indexes the same row as
                // long as the list was not reloaded in between.
                int pos = bundle.getInt("Position");
                serHashMap serializableMap = (serHashMap) bundle.getSerializable("map");
                HashMap<String, String> map = serializableMap.getMap();
                Log.e("邀约详情的返回", "邀约详情的返回: "+map.get("newFlag"));
                // inviteType is copied back only when newFlag also changed; valid is compared and
                // copied on its own.
                if (!inviteList.get(pos).get("newFlag").equals(map.get("newFlag"))) {
                    Log.e("是否取消了红点", "newFlag:" + map
                            .get("newFlag"));
                    inviteList.get(pos).put("newFlag", map.get("newFlag"));
                    if(!inviteList.get(pos).get("inviteType").equals(map
                            .get("inviteType"))){
                        inviteList.get(pos).put("inviteType", map.get("inviteType"));
                    }
                }
                if(!inviteList.get(pos).get("valid").equals(map.get("valid"))){
                    inviteList.get(pos).put("valid", map.get("valid"));
                }
                // One notify redraws the patched row.
                adapter.notifyDataSetChanged();
            }
        }
    }

}

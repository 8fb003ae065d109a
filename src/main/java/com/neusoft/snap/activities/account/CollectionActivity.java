/*
 * Shows the signed-in user's collected items as a pull-to-refresh list that pages through results
 * from the server. Pulling down calls refreshCollections, which resets the paging cursor and
 * reloads from the start. Pulling up calls loadCollections with the current cursor to fetch the
 * next page. Each server response either replaces or extends the shared collections list, moves
 * lastTime to the last item's time and hands the list to the adapter. An EditCollectRemark UI
 * event, which the detail screen broadcasts after a successful delete, also triggers a full
 * refresh.
 */
package com.neusoft.snap.activities.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.adapter.CollectionAdapter;
import com.neusoft.snap.reponse.CollectionResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrClassicFrameLayout;
import com.neusoft.snap.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏页面
 */
public class CollectionActivity extends NmafFragmentActivity {

    private SnapTitleBar titleBar;
    private PtrClassicFrameLayout ptrLayout;
    private ListView listView;
    private CollectionAdapter adapter;
    /**
     * Holds every loaded item. A first-page response replaces this reference, and a load-more
     * response appends to it.
     */
    private List<CollectionResponse> collections = new ArrayList<CollectionResponse>();
    /**
     * Paging cursor: the time of the last loaded item. 0 means no cursor, so the next request asks
     * for the first page.
     */
    private long lastTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        initViews();
        initListeners();
        // Loads the first page right away, before the user pulls.
        refreshCollections();
    }

    private void refreshCollections() {
        // Resetting to 0 makes loadCollections omit the time parameter and replace the list, not
        // append to it.
        lastTime = 0;
        loadCollections(lastTime);
    }

    private void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //PullToRefresh初始化设置
        //设置下拉刷新时显示的更新时间信息关联到固定的页面
        ptrLayout.setLastUpdateTimeRelateObject(this);
        // Registering the header as a UI handler lets it react to pull progress. The footer is
        // only set as a view.
        LoadingHeaderView headerView = new LoadingHeaderView(getActivity());
        ptrLayout.setHeaderView(headerView);
        ptrLayout.addPtrUIHandler(headerView);

        LoadingHeaderView footerView = new LoadingHeaderView(getActivity());
        ptrLayout.setFooterView(footerView);

        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onLoadMore(PtrFrameLayout frame) {
                // 上拉加载
                loadCollections(lastTime);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // 下拉刷新
                refreshCollections();
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // Passes listView instead of the given content view, so the load-more check uses
                // the list's own scroll position.
                return super.checkCanDoLoadMore(frame, listView, footer);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View footer) {
                return super.checkCanDoRefresh(frame, listView, footer);
            }
        });
    }

    private void initViews() {

        titleBar = (SnapTitleBar) findViewById(R.id.collection_title_bar);

        ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.collection_ptr_layout);

        listView = (ListView) findViewById(R.id.collection_listview);

        adapter = new CollectionAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * 获取我的收藏信息列表
     */
    private void loadCollections(final long time) {

        // Without a network connection no request is sent. refreshComplete still has to run, or
        // the pull indicator stays visible.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, getString(R.string.network_error));
            ptrLayout.refreshComplete();
            return;
        }

        RequestParams params = new RequestParams();
        // The cursor is only sent when it is set. For example, after a page whose last item has
        // time 1500, the next load-more sends time=1500.
        if (time > 0) {
            params.put("time", time);
        }

        ApiClient.getClient().request(ApiUrls.getCollectionListUrl(), params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                // Completes the pull before parsing, so the indicator stops even when parsing
                // throws.
                ptrLayout.refreshComplete();

                try {
                    String code = response.getString("code");
                    // A code of "0" means success. Any other code shows the server's msg instead.
                    if (TextUtils.equals(code, "0")) {
                        List<CollectionResponse> page = JsonUtils.fromJsonList(response.getString("result"), CollectionResponse.class);
                        if (page != null) {
                            // A non-zero time means this was a load-more request, so the page is
                            // appended. Otherwise it replaces the list.
                            if (time > 0) {
                                collections.addAll(page);
                            } else {
                                collections = page;
                            }

                            if (collections.size() > 0) {
                                // The new cursor is the time of the last item in the whole list.
                                // An empty list resets it to 0.
                                lastTime = collections.get(collections.size() - 1).time;
                            } else {
                                lastTime = 0;
                            }
                            adapter.updateCollections(collections);
                        } else {
                            // A null page leaves the list and the cursor unchanged and only shows
                            // the no-more-data toast.
                            ToastUtils.showToast(CollectionActivity.this, getString(R.string.no_more_data));
                        }
                    } else {
                        ToastUtils.showToast(CollectionActivity.this, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String content) {
                hideLoading();
                ptrLayout.refreshComplete();
                ToastUtils.showToast(CollectionActivity.this, "获取收藏失败");
            }
        });
    }


    /**
     * CollectionDetailActivity broadcasts this event type after a successful delete, so the list
     * reloads from the first page.
     */
    @UIEventHandler(UIEventType.EditCollectRemark)
    public void eventOnEditCollectRemark(UIEvent event) {
        refreshCollections();
    }


}

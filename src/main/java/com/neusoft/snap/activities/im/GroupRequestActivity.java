package com.neusoft.snap.activities.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ContextMenuDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.activities.account.EditInfoActivity;
import com.neusoft.snap.adapter.GroupApplyAdapter;
import com.neusoft.snap.reponse.ApplyGroupResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrClassicFrameLayout;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of group join requests, with pull-to-refresh, load-more and a long-press menu.
 */
public class GroupRequestActivity extends NmafFragmentActivity {

    private SnapTitleBar titleBar;
    private PtrClassicFrameLayout pullRefreshLayout;
    private ListView listView;
    private GroupApplyAdapter adapter;

    /**
     * Page numbering is 1-based. onLoadMore advances it before the request, and a failed load-more
     * moves it back.
     */
    private int page;
    private ArrayList<ApplyGroupResponse> responses = new ArrayList<>();
    private ApplyGroupResponse selectedResponse;
    /**
     * True means the next result replaces responses; false means it is appended. It starts true so
     * the first load replaces the list.
     */
    private boolean isRefreshing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_request);
        findViews();
        bindListeners();
        loadFirstPage();
    }

    private void loadFirstPage() {
        page = 1;
        loadRequests(page);
    }

    private void bindListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pullRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onLoadMore(PtrFrameLayout frame) {
                isRefreshing = false;
                loadRequests(++page);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                isRefreshing = true;
                loadRequests(page = 1);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                return super.checkCanDoLoadMore(frame, listView, footer);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return super.checkCanDoRefresh(frame, listView, header);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from responses, which is the same list given to the adapter, so positions
                // line up.
                ApplyGroupResponse response = responses.get(position);

                if (response != null) {
                    Intent intent = new Intent(GroupRequestActivity.this, GroupRequestDetailActivity.class);
                    intent.putExtra("APPLY_GROUP_REFUSE_INFO", response);
                    startActivity(intent);
                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored in a field so the menu callbacks act on the row that was long-pressed.
                selectedResponse = responses.get(position);
                if (selectedResponse != null) {
                    ContextMenuDialog contextMenuDialog = new ContextMenuDialog(getActivity());
                    // Refuse is offered only for status "0". Delete is always offered.
                    if (TextUtils.equals(selectedResponse.status, "0")) {
                        contextMenuDialog.addItem(new ContextMenuDialog.ContextMenuItem("拒绝", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(GroupRequestActivity.this, EditInfoActivity.class);
                                intent.putExtra("APPLY_GROUP_REFUSE_INFO", selectedResponse);
                                startActivity(intent);
                            }
                        }));
                    }
                    contextMenuDialog.addItem(new ContextMenuDialog.ContextMenuItem("删除", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteApply(selectedResponse.applyId);
                        }
                    }));
                    contextMenuDialog.layoutItems();
                    contextMenuDialog.show();
                }
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });

    }

    private void findViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.group_request_title_bar);
        pullRefreshLayout = (PtrClassicFrameLayout) findViewById(R.id.group_request_ptr_layout);
        listView = (ListView) findViewById(R.id.group_request_list_view);
        adapter = new GroupApplyAdapter(this);
        listView.setAdapter(adapter);
        pullRefreshLayout.setLastUpdateTimeRelateObject(this);
        LoadingHeaderView headerView = new LoadingHeaderView(getActivity());
        pullRefreshLayout.setHeaderView(headerView);
        pullRefreshLayout.addPtrUIHandler(headerView);

        LoadingHeaderView footerView = new LoadingHeaderView(getActivity());
        pullRefreshLayout.setFooterView(footerView);
    }

    /**
     * 删除申请
     */
    private void deleteApply(String id) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(GroupRequestActivity.this, getString(R.string.network_error));
        } else {
            RequestParams params = new RequestParams();
            params.put("applyId", id);
            ApiClient.postWithTenant(ApiUrls.getGroupApplyDeleteUrl(), params, new JsonResponseHandler() {

                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(JSONObject jObject) {
                    hideLoading();
                    try {
                        ToastUtils.showToast(GroupRequestActivity.this, jObject.getString("msg"));
                        // Only code "0" counts as success. The event it sends is handled by this
                        // activity and reloads page 1.
                        if (TextUtils.equals("0", jObject.getString("code"))) {
                            UIEvent markUIEvent = new UIEvent();
                            markUIEvent.setType(UIEventType.RefreshGroupApplyList);
                            UIEventManager.getInstance().broadcast(markUIEvent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    hideLoading();
                }
            });
        }
    }

    private void loadRequests(int page) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(GroupRequestActivity.this, getString(R.string.network_error));
        } else {
            RequestParams params = new RequestParams();
            params.put("page", String.valueOf(page));
            ApiClient.postWithTenant(ApiUrls.getGroupApplyListUrl(), params, new JsonResponseHandler() {

                @Override
                public void onSuccess(JSONObject jObject) {
                    pullRefreshLayout.refreshComplete();

                    try {
                        if (TextUtils.equals("0", jObject.getString("code"))) {
                            ArrayList<ApplyGroupResponse> list = (ArrayList<ApplyGroupResponse>) JsonUtils.fromJsonList(jObject.get("data").toString(),
                                    ApplyGroupResponse.class);
                            if (list != null) {
                                // A refresh swaps in the new list object and an append grows the
                                // existing one. In both cases the adapter then gets responses.
                                if (isRefreshing) {
                                    responses = list;
                                } else {
                                    responses.addAll(list);
                                }
                                adapter.setApplyList(responses);
                            } else {
                                // A null page on load-more moves page back. For example, if page 3
                                // fails, page returns to 2 so the next pull asks for page 3 again.
                                if (!isRefreshing) {
                                    GroupRequestActivity.this.page--;
                                }
                            }

                            // 通知未读请求数量为0
                            UIEvent uiEvent = new UIEvent();
                            uiEvent.setType(UIEventType.GetUnReadGroupApply);
                            uiEvent.putData("unReadCount", 0);
                            UIEventManager.getInstance().broadcast(uiEvent);
                        } else {
                            ToastUtils.showToast(GroupRequestActivity.this, jObject.getString("msg"));
                            // A server error on load-more also moves page back so that the page
                            // can be retried.
                            if (!isRefreshing) {
                                GroupRequestActivity.this.page--;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    pullRefreshLayout.refreshComplete();
                    ToastUtils.showToast(GroupRequestActivity.this, getString(R.string.request_error));
                    // A transport failure on load-more moves page back in the same way as a server
                    // error.
                    if (!isRefreshing) {
                        GroupRequestActivity.this.page--;
                    }
                }
            });
        }
    }

    @UIEventHandler(UIEventType.RefreshGroupApplyList)
    public void eventOnRefreshGroupApplyList(UIEvent uiEvent) {
        // Forces replace mode so the reloaded first page is not appended to the old rows.
        isRefreshing = true;
        page = 1;
        loadRequests(page);
    }
}

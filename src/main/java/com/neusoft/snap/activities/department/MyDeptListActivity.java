/*
 * Lists the current user's departments from "dept/mydepts" in a pull-to-refresh list and opens a
 * tapped department's organization screen. RefreshController owns the list view and adapter. Its
 * initViews starts an automatic refresh, whose onRefresh calls loadMyDepts; the response handler
 * then refills DeptItemAdapter and decides whether pull-to-load stays enabled. In select mode a
 * tapped department opens OrganizationListActivity for a result under request code 10, the picked
 * users show in a bottom bar, and leaving returns them. When SelectHelper has a current tag, group
 * change messages on that topic lead to a dialog shown through a main-thread Handler.
 */
package com.neusoft.snap.activities.department;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapFormRow;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.vo.SelectBaseVO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDeptListActivity extends NmafFragmentActivity {

    /**
     * Created in onCreate on the main thread; the topic listener posts to it so the dialog is
     * shown on that thread.
     */
    Handler messageHandler;

    private ImManager imManager;
    private String groupId = "";

    /**
     * The initializer only builds the controller; its views are bound later by initViews in
     * onCreate, after setContentView.
     */
    RefreshController refreshController = new RefreshController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_list);

        // Modes are read from the launching intent before views are built, since the row click
        // listener and finishWithResult branch on selectMode.
        selectMode = SelectHelper.isSelectMode(getIntent());
        multiSelectMode = SelectHelper.isAddFriendMode(getIntent());
        if (selectMode) {
            SelectHelper.pushActivity(this);
            membersBottomView = (SelectMembersBottomView)findViewById(R.id.selectMembersBottom);
            restoreSelectedUsers();
            membersBottomView.setSaveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectHelper.confirmSelection(getActivity(), selectedUsers, membersBottomView);
                }
            });
            membersBottomView.setOnItemClickListener(new StretchedListView.OnItemClickListener() {
                @Override
                public void onItemClick(StretchedListView parent, View view, int position, long id) {
                    // Removes the tapped bottom-bar entry by its position in selectedUsers and
                    // redraws the bar.
                    SelectBaseVO user = MyDeptListActivity.this.selectedUsers.get(position);
                    selectedUsers.remove(user);
                    membersBottomView.setMembers(selectedUsers);
                }
            });
        }

        messageHandler = new GroupChangeHandler(this);
        imManager = ImManager.getInstance();
        // groupId must be set before registering because getTopic builds the topic from it;
        // onDestroy unregisters under the same non-blank test.
        if (StringUtils.isNotBlank(SelectHelper.getCurrentTag())) {
            groupId = SelectHelper.getCurrentTag();
            imManager.registerSubscriber(topicListener);
        }

        // This triggers the first load, because initViews ends with autoRefresh.
        refreshController.initViews();
    }

    SelectMembersBottomView membersBottomView;

    /**
     * 加载我的部门列表
     */
    public void loadMyDepts(final  int page, final int pageSize) {
        RequestParams params = new RequestParams();
        // The loading indicator shows in onStart and is hidden in onFinish, which also stops the
        // list's refresh and load-more indicators whether the request succeeded or failed.
        ApiClient.getApi("dept/mydepts", params, new JsonResponseHandler() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(int statusCode, JSONObject body) {
                    try {

                        // Clearing first makes each response replace the rows instead of adding to
                        // them, for refresh and load-more alike.
                        refreshController.adapter.clear();
                        JSONArray departmentArray = JsonUtils.getJSONArray(body, "result");
                        if (departmentArray != null && departmentArray.length() > 0) {
                            for (int i = 0; i < departmentArray.length(); i++) {
                                JSONObject departmentObject = departmentArray.getJSONObject(i);

                                String deptId = JsonUtils.getString(departmentObject, "deptId");
                                String name = JsonUtils.getString(departmentObject, "name");

                                // Each department becomes a type 1 ListItem wrapping a DeptItem,
                                // the only type that getView and countSelectable handle.
                                DeptItem deptItem = new DeptItem();
                                deptItem.name = name;
                                deptItem.deptId = deptId;

                                ListItem listItem = new ListItem();
                                listItem.data = deptItem;
                                refreshController.adapter.addItem(listItem);
                            }
                        }

                        // The response carries the whole list, so the rows received are the total.
                        refreshController.pageInfo = new PageInfo();
                        refreshController.pageInfo.total = departmentArray != null ? departmentArray.length() : 0;

                        // This decides whether pull-to-load stays enabled, by comparing the rows
                        // held with the total.
                        refreshController.updatePullLoad();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the try block, so the list is redrawn with whatever rows were
                    // added even if parsing stopped partway.
                    refreshController.adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    error.printStackTrace();
                    // The activity may be gone by the time the request fails, in which case the
                    // toast is skipped.
                    if (getActivity() != null) {
                        ToastUtils.showToast(getActivity(), R.string.request_error);
                    }
                }

                @Override
                public void onFinish() {
                    if (refreshController != null) {
                        refreshController.stopRefreshing();
                    }
                    hideLoading();
                }
            });
    }


    /**
     * 分页信息
     */
    public static class PageInfo {

        /**
         * Number of departments in the last response; set by the loader and read by
         * updatePullLoad.
         */
        private Integer total;
    }


    /**
     * Groups the list view, its adapter, the title bar and the paging state; the list routes pull
     * gestures here through the XListViewListener callbacks.
     */
    class RefreshController implements XListView.XListViewListener {
        XListView listView;
        DeptItemAdapter adapter;
        SnapTitleBar titleBar;

        PageInfo pageInfo;

        /**
         * Page counter: reset to 1 on refresh, raised on load-more, and lowered again by
         * updatePullLoad when every row is already shown.
         */
        int page = 1;

        public void initViews() {
            titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
            titleBar.setTitle(getString(R.string.my_dept_list));
            titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult();
                }
            });

            listView = (XListView) findViewById(R.id.listView1);
            adapter = new DeptItemAdapter();
            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            // Pull-to-refresh and pull-to-load start enabled with automatic loading off;
            // updatePullLoad later switches pull-to-load according to the row count.
            listView.setAutoLoadEnable(false);
            listView.setXListViewListener(this);
            listView.setRefreshTime(DateUtils.formatDate(new Date()));
            // 自动刷新，触发首次加载
            listView.autoRefresh();
        }

        @Override
        public void onRefresh() {
            page = 1;
            loadMyDepts(page, Constant.DEFAULT_PAGE_SIZE);
        }

        @Override
        public void onLoadMore() {
            page++;
            loadMyDepts(page, Constant.DEFAULT_PAGE_SIZE);
        }

        /**
         * Ends both the header and footer animations, since a finished request may have come from
         * either gesture, and stamps the refresh time.
         */
        public void stopRefreshing() {
            listView.stopRefresh();
            listView.stopLoadMore();
            listView.setRefreshTime(DateUtils.formatDate(new Date()));
        }

        public void updatePullLoad() {
            // Compares type 1 rows with the reported total. Every row added is type 1 and total is
            // the number received, so the two match after a successful parse. For example, three
            // departments give 3 == 3, so page steps back (from 2 to 1 after a load-more, or from
            // 1 to 0 and back to 1 after a refresh) and pull-to-load is turned off.
            if (adapter.countSelectable() == pageInfo.total.intValue()) {
                page--;
                if (page <= 0) {
                    page = 1;
                }

                listView.setPullLoadEnable(false /* enable */);
            } else {
                listView.setPullLoadEnable(true /* enable */);
            }
        }
    }

    /**
     * In select mode returns the current selection with RESULT_OK; the title bar's back area and
     * the back button both come here.
     */
    private void finishWithResult() {
        if (selectMode) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }


    /**
     * One row of the list: data holds the payload and type picks how getView binds it; 1 means a
     * DeptItem.
     */
    public static class ListItem {
        Object data;
        Integer type = 1;
    }


    /**
     * Name shown in the row, and id passed on when the row is tapped.
     */
    public static class DeptItem {
        private String name;
        private String deptId;
    }

    class DeptItemAdapter extends BaseAdapter {
        final List<ListItem> items = new ArrayList<>();

        /**
         * Holds the two rows of the item layout; department rows use only the first and hide the
         * second.
         */
        class ViewHolder {
            SnapFormRow primaryRow;
            SnapFormRow secondaryRow;
        }

        public void clear() {
            items.clear();
        }

        public void addItem(ListItem item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Counts only type 1 rows, the figure updatePullLoad compares with the total.
         */
        public int countSelectable() {
            int count = 0;
            for(ListItem item : items) {
                if (item.type == 1) {
                    ++count;
                }
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One listener shared by every row; it reads the DeptItem that getView stored as the row's
         * tag, so recycled views open the department they currently show.
         */
        final View.OnClickListener itemClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DeptItem item = (DeptItem) v.getTag();
                if (item != null) {
                    String deptId = item.deptId;

                    // Select mode opens OrganizationListActivity for a result under request code
                    // 10 with the select flag, the copied parameters and the current selection;
                    // otherwise ContactHelper.openOrganization opens the department.
                    if (selectMode) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), OrganizationListActivity.class);
                        intent.putExtra("deptId", deptId);
                        SelectHelper.setSelectMode(intent);
                        SelectHelper.copySelectParams(MyDeptListActivity.this.getIntent(), intent);
                        intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);
                        startActivityForResult(intent, 10);
                    } else {
                        ContactHelper.openOrganization(getActivity(), deptId);
                    }
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem listItem = items.get(position);
            // Views are inflated and the click listener attached only when no recycled view is
            // given; the holder is kept as the view's tag for reuse.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.list_item_organization, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.primaryRow = (SnapFormRow) convertView.findViewById(R.id.formrow1);
                viewHolder.primaryRow.setOnClickListener(itemClickListener);

                viewHolder.secondaryRow = (SnapFormRow) convertView.findViewById(R.id.formrow2);

                convertView.setTag(viewHolder);
            }

            switch(listItem.type) {
                case 1:
                    ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                    viewHolder.secondaryRow.setVisibility(View.GONE);

                    DeptItem deptItem = ((DeptItem) listItem.data);
                    viewHolder.primaryRow.setVisibility(View.VISIBLE);
                    viewHolder.primaryRow.setText(deptItem.name);
                    // Clearing the label keeps a recycled row from showing a leftover label.
                    viewHolder.primaryRow.setLabel("");
                    // The tag is what itemClickListener reads to find the department.
                    viewHolder.primaryRow.setTag(deptItem);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Users picked so far; replaced by restoreSelectedUsers and by results from
     * OrganizationListActivity.
     */
    private ArrayList<SelectBaseVO> selectedUsers = new ArrayList<SelectBaseVO>();

    private ArrayList<String> selectedIds = null;
    boolean selectMode = false;
    boolean multiSelectMode = false;

    private void restoreSelectedUsers() {
        // Starts from the list passed under "mySelectUserVOs", or from an empty one, and shows it;
        // membersBottomView must already be found.
        ArrayList<SelectBaseVO> userVOs = getIntent().getParcelableArrayListExtra("mySelectUserVOs");
        if (userVOs != null) {
            selectedUsers = userVOs;
        } else {
            selectedUsers = new ArrayList<SelectBaseVO>();
        }

        membersBottomView.setMembers(selectedUsers);
    }

    /**
     * 从组织页面返回后，更新已选成员
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 10 is the one the row click uses; on RESULT_OK the returned list replaces
        // the selection and the bar is redrawn.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                selectedUsers = data.getParcelableArrayListExtra("mySelectUserVOs");
                membersBottomView.setMembers(selectedUsers);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Mirrors onCreate: SelectHelper only holds this screen in select mode, and the subscriber
        // is only registered when groupId is non-blank.
        if (selectMode) {
            SelectHelper.removeActivity(this);
        }

        if (StringUtils.isNotBlank(groupId)) {
            imManager.unregisterSubscriber(topicListener);
        }

        super.onDestroy();
    }


    /**********************************   群组消息处理 begin  **********************************/

    // subscriber
    private ImTopicListener topicListener = new ImTopicListener() {

        // Only messages on this screen's group topic are handled. "dissolved" posts the dissolved
        // text. "user" posts the removed text when the value is the current user's id, and the
        // member-changed text otherwise, including when the value is blank. The text is sent to
        // messageHandler under SelectHelper.defaultLimit so the dialog opens on the main thread.
        @Override
        public void onMessage(ImMessage imMessage) {
            UserConfigManager.getInstance().getCurrentUser().getUserId();

            if (imMessage.getTopic().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
                String type = imMessage.getBody().getType();
                String value = imMessage.getBody().getValue();

                if (type.equals("dissolved")) {
                    String info = getString(R.string.title_group_dissolved);
                    Message msg = messageHandler.obtainMessage(SelectHelper.defaultLimit, info);
                    messageHandler.sendMessage(msg);
                } else if (type.equals("user")) {
                    String info = "";
                    if (StringUtils.isBlank(value)) {
                        info = getString(R.string.title_group_member_changed);
                    } else {
                        info = ContactHelper.isSelfId(value) ? getString(R.string.title_group_removed)
                                : getString(R.string.title_group_member_changed);
                    }

                    Message msg = messageHandler.obtainMessage(SelectHelper.defaultLimit, info);
                    messageHandler.sendMessage(msg);
                } else if (type.equals("name")) {
                    if (!value.isEmpty()) {
                    }
                }
            }
        }

        @Override
        public void onStringMessage(String error) {

        }

        @Override
        public String getTopic() {
            // Must equal the topic compared in onMessage; it depends on groupId being set before
            // registration.
            return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
        }
    };

    /**
     * Holds the activity weakly and ignores messages once it is gone; a message whose what equals
     * SelectHelper.defaultLimit carries the text for the group-change dialog.
     */
    class GroupChangeHandler extends Handler {
        WeakReference<MyDeptListActivity> activityRef;

        GroupChangeHandler(MyDeptListActivity ac) {
            this.activityRef = new WeakReference<MyDeptListActivity>(ac);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final MyDeptListActivity theActivity = activityRef.get();
            if (theActivity != null) {
                // 收到群组变更发送的消息后
                if (msg.what == SelectHelper.defaultLimit) {

                    String infoText = (String) msg.obj;
                    showGroupChangeInfoDialog(infoText);
                }
            }
        }
    };

    /**********************************   群组消息处理  end   **********************************/
}

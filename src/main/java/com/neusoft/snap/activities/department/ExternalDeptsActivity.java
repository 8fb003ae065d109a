/*
 * Shows external departments fetched from "dept/outer" as an expandable list: each group is a
 * department, its children are the sub-departments from its "mydepts" array, and every group is
 * expanded once loaded. Tapping a group or a child opens OrganizationListActivity for that
 * department id. In select or add-friend mode the current selection travels along, and the result
 * under request code 10 replaces it. Picked users sit in a bottom bar, and leaving through the
 * title bar or the back button returns them in select mode. When SelectHelper has a current tag,
 * the screen also listens for change messages on that group's topic and shows a dialog through a
 * main-thread Handler.
 */
package com.neusoft.snap.activities.department;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.adapter.DeptExpandableAdapter;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.DeptVO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 外部部门页面
 */
public class ExternalDeptsActivity extends NmafFragmentActivity {

    private ExpandableListView deptListView;
    /**
     * Built over the same deptList and subDeptMap objects held below, so the loader fills those in
     * place and then calls notifyDataSetChanged rather than handing the adapter new collections.
     */
    private DeptExpandableAdapter deptAdapter;
    /**
     * Created in onCreate on the main thread, so messages posted from the topic listener are
     * handled on that thread; see ActivityMessageHandler.
     */
    Handler messageHandler;

    private ImManager imManager;

    /**
     * Top-level departments in response order; group positions in the list index into this.
     */
    private List<DeptVO> deptList = new ArrayList<DeptVO>();
    /**
     * Sub-departments keyed by the parent's deptId; the loader puts an entry for each parsed
     * department, empty when it has no "mydepts", so child lookups by group find a list.
     */
    private Map<String, List<DeptVO>> subDeptMap = new HashMap<String, List<DeptVO>>();

    /**
     * Relative endpoint passed to ApiClient.getApi; it is loaded once, from onCreate.
     */
    private String deptUrl = "dept/outer";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_dept);

        // Both modes are read from the launching intent before any view is set up, because the
        // click listeners and finishWithResult branch on them; the bottom bar and saved selection
        // are only wired in select mode.
        selectMode = SelectHelper.isSelectMode(getIntent());
        multiSelectMode = SelectHelper.isAddFriendMode(getIntent());
        if (selectMode) {
            SelectHelper.pushActivity(this);
            membersBottomView = (SelectMembersBottomView)findViewById(R.id.selectMembersBottom);
            restoreSelectedUsers();
            membersBottomView.setSaveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList users = selectedUsers;
                    SelectHelper.confirmSelection(getActivity(), users, membersBottomView);
                }
            });
            membersBottomView.setOnItemClickListener(new StretchedListView.OnItemClickListener() {
                @Override
                public void onItemClick(StretchedListView parent, View view, int position, long id) {
                    // Tapping an entry in the bottom bar removes that user by its position in
                    // selectedUsers and redraws the bar, so the bar's order has to match the list
                    // order.
                    ContactsInfoVO user = ExternalDeptsActivity.this.selectedUsers.get(position);
                    selectedUsers.remove(user);
                    membersBottomView.setMembers(selectedUsers);
                }
            });
        }

        messageHandler = new ActivityMessageHandler(this);
        imManager = ImManager.getInstance();
        // groupId is set before registering because topicListener.getTopic builds its topic string
        // from groupId; onDestroy unregisters under the same non-blank test.
        if (StringUtils.isNotBlank(SelectHelper.getCurrentTag())) {
            groupId = SelectHelper.getCurrentTag();
            imManager.registerSubscriber(topicListener);
        }

        // Views must exist before loadDepts, since the response handler notifies deptAdapter and
        // configures deptListView.
        initViews();
        loadDepts(deptUrl);
    }

    /**
     * 初始化页面元素，包括按钮及列表
     */
    public void initViews() {
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        // The title bar's back area goes through the same path as the back button, so select mode
        // returns its selection either way.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        deptListView = (ExpandableListView) this.findViewById(R.id.external_dept_list);
        deptAdapter = new DeptExpandableAdapter(getActivity(), deptList, subDeptMap);
        deptListView.setAdapter(deptAdapter);
    }

    /**
     * 加载部门列表
     */
    private void loadDepts(String url) {
        // The loading indicator is shown in onStart and hidden in onFinish, so it is cleared
        // whether the request succeeds or fails.
        ApiClient.getApi(url, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject body) {
                try {
                    // Each "result" entry becomes a group; for example
                    // {deptId:"a",name:"A",mydepts:[{id:"a1",name:"A1"}]} adds A to deptList and
                    // maps "a" to [A1]. Groups read "deptId" while children read "id".
                    JSONArray departmentArray = JsonUtils.getJSONArray(body, "result");
                    if (departmentArray != null && departmentArray.length() > 0) {
                        for (int i = 0; i < departmentArray.length(); i++) {
                            JSONObject departmentObject = departmentArray.getJSONObject(i);
                            String deptId = JsonUtils.getString(departmentObject, "deptId");
                            String name = JsonUtils.getString(departmentObject, "name");
                            DeptVO deptVO = new DeptVO(deptId, name);
                            deptList.add(deptVO);

                            // 加载部门的子部门
                            JSONArray subDeptArray = JsonUtils.getJSONArray(departmentObject, "mydepts");
                            List<DeptVO> subDeptList = new ArrayList<DeptVO>();
                            // A missing "mydepts" array makes the loop run zero times, so the
                            // department still gets an empty child list.
                            for (int j = 0; subDeptArray != null && j < subDeptArray.length(); j++) {
                                JSONObject subDeptObject = subDeptArray.getJSONObject(j);
                                String id = JsonUtils.getString(subDeptObject, "id");
                                String deptName = JsonUtils.getString(subDeptObject, "name");
                                DeptVO subDeptVO = new DeptVO(id, deptName);
                                subDeptList.add(subDeptVO);
                            }
                            subDeptMap.put(deptId, subDeptList);
                        }
                    }
                    // With no departments the list is left as it is, and no click listeners are
                    // installed.
                    if (deptList.size() > 0) {
                        showDeptList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    deptList.clear();
                    subDeptMap.clear();
                    deptAdapter.notifyDataSetChanged();
                    ToastUtils.showToast(getActivity(), "获取数据失败");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                ToastUtils.showToast(getActivity(), "获取数据失败");
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });

    }

    /**
     * 显示部门列表
     */
    public void showDeptList() {
        deptAdapter.notifyDataSetChanged();
        deptListView.setChildDivider(null);
        deptListView.setDivider(null);
        deptListView.setDividerHeight(0);
        deptListView.setGroupIndicator(null);
        deptListView
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Group positions match deptList indexes because the adapter was built
                        // over that list.
                        DeptVO deptVO = deptList.get(groupPosition);
                        String deptId = deptVO.getDeptId();
                        // Three paths: select mode and add-friend mode both start
                        // OrganizationListActivity for a result under request code 10, passing the
                        // mode flag, the copied select parameters and the current selection. Any
                        // other case just opens the department. selectMode is tested first, so it
                        // wins if both flags are set.
                        if (selectMode) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OrganizationListActivity.class);
                            intent.putExtra("deptId", deptId);
                            SelectHelper.setSelectMode(intent);
                            SelectHelper.copySelectParams(ExternalDeptsActivity.this.getIntent(), intent);
                            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);
                            startActivityForResult(intent, 10);
                        } else if (multiSelectMode) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OrganizationListActivity.class);
                            intent.putExtra("deptId", deptId);
                            SelectHelper.setAddFriendMode(intent);
                            SelectHelper.copySelectParams(ExternalDeptsActivity.this.getIntent(), intent);
                            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);
                            startActivityForResult(intent, 10);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OrganizationListActivity.class);
                            intent.putExtra("deptId", deptId);
                            startActivity(intent);
                        }
                        // Returning true consumes the click, so tapping a group opens the
                        // department instead of collapsing or expanding the group.
                        return true;
                    }
                });
        deptListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // The child list is found through the parent's deptId, the same key the
                        // loader used in subDeptMap.
                        DeptVO parentVO = deptList.get(groupPosition);
                        String parentDeptId = parentVO.getDeptId();
                        DeptVO childVO = subDeptMap.get(parentDeptId).get(childPosition);
                        String deptId = childVO.getDeptId();
                        // Same three-way launch as the group click, using the sub-department's id.
                        if (selectMode) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OrganizationListActivity.class);
                            intent.putExtra("deptId", deptId);
                            SelectHelper.setSelectMode(intent);
                            SelectHelper.copySelectParams(ExternalDeptsActivity.this.getIntent(), intent);
                            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);
                            startActivityForResult(intent, 10);
                        } else if (multiSelectMode) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OrganizationListActivity.class);
                            intent.putExtra("deptId", deptId);
                            SelectHelper.setAddFriendMode(intent);
                            SelectHelper.copySelectParams(ExternalDeptsActivity.this.getIntent(), intent);
                            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);
                            startActivityForResult(intent, 10);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OrganizationListActivity.class);
                            intent.putExtra("deptId", deptId);
                            startActivity(intent);
                        }
                        return true;
                    }
                });

        // Every group is expanded after the listeners are set; together with the consumed group
        // click, this keeps all sub-departments visible.
        for (int i = 0; i < deptAdapter.getGroupCount(); i++) {
            deptListView.expandGroup(i);
        }
    }

    private void finishWithResult() {
        // In select mode the current selection is returned with RESULT_OK so the previous screen
        // can take it over; otherwise the screen just closes.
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

    @Override
    protected void onDestroy() {
        // Mirrors onCreate: only a screen pushed onto SelectHelper in select mode is removed from
        // it.
        if (selectMode) {
            SelectHelper.removeActivity(this);
        }

        if (StringUtils.isNotBlank(groupId)) {
            imManager.unregisterSubscriber(topicListener);
        }

        super.onDestroy();
    }

    /**
     * Users picked so far; replaced as a whole by restoreSelectedUsers and by results from
     * OrganizationListActivity.
     */
    private ArrayList<ContactsInfoVO> selectedUsers = new ArrayList<ContactsInfoVO>();
    SelectMembersBottomView membersBottomView;

    private ArrayList<String> selectedIds = null;
    boolean selectMode = false;
    boolean multiSelectMode = false;

    private void restoreSelectedUsers() {
        // Starts from the selection passed in under "mySelectUserVOs", or from an empty list, and
        // shows it in the bottom bar; membersBottomView must already be found.
        ArrayList<ContactsInfoVO> userVOs = getIntent().getParcelableArrayListExtra("mySelectUserVOs");
        if (userVOs != null) {
            selectedUsers = userVOs;
        } else {
            selectedUsers = new ArrayList<ContactsInfoVO>();
        }

        membersBottomView.setMembers(selectedUsers);
    }

    /**
     * 从组织页面返回后，更新已选成员
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 10 is the one used for every OrganizationListActivity launch here; on
        // RESULT_OK the returned list replaces the selection and the bottom bar is redrawn.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                selectedUsers = data.getParcelableArrayListExtra("mySelectUserVOs");
                membersBottomView.setMembers(selectedUsers);
            }
        }
    }

    /**********************************   群组消息处理 begin  **********************************/
    // 群id
    private String groupId = "";

    // subscriber
    private ImTopicListener topicListener = new ImTopicListener() {

        // Only messages whose topic equals this screen's group topic are handled. "dissolved"
        // posts the dissolved text. "user" posts the removed text when the value is the current
        // user's id, and the member-changed text otherwise, including when the value is blank.
        // Each text goes to messageHandler with SelectHelper.defaultLimit as its what code, so the
        // dialog is shown on the main thread.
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

        // Built the same way as the check in onMessage; it depends on groupId being set before
        // registration.
        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
        }
    };

    /**
     * Holds the activity weakly and does nothing once it is gone; otherwise a message whose what
     * equals SelectHelper.defaultLimit carries the text for the group-change dialog.
     */
    class ActivityMessageHandler extends Handler {
        WeakReference<ExternalDeptsActivity> activityRef;

        ActivityMessageHandler(ExternalDeptsActivity ac) {
            this.activityRef = new WeakReference<ExternalDeptsActivity>(ac);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ExternalDeptsActivity theActivity = activityRef.get();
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

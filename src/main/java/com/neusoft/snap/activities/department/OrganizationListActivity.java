/*
 * Shows one node of the organization tree: a paged list of child departments from
 * "dept/organizations", or, when page 1 reveals members but no child departments, an
 * alphabetically sectioned list of every member from "dept/employees/all". Intent extras choose
 * select mode, add-friend mode or plain browsing. In select mode the selection lives in
 * selectedUsers, is shown in a bottom bar, and travels into child screens and back through request
 * code 10 under "mySelectUserVOs". A department with children opens this activity again for that
 * department. Group-change IM pushes are posted to a Handler created on the main thread.
 */
package com.neusoft.snap.activities.department;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapFormRow;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.certify.WorkerCertifyInfo.WorkerCertifyInfoActivity;
import com.neusoft.snap.friend.FriendRequestService;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.PinnedSectionAdapter;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler2;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组织列表、成员列表
 */
public class OrganizationListActivity extends NmafFragmentActivity {
    /**
     * Group id taken from SelectHelper.getCurrentTag(), and left as is when that tag is blank. It
     * forms part of the subscribed topic, and when it is non-blank it tells onDestroy to
     * unregister the listener.
     */
    private String groupId = "";

    /**
     * Held so that onDestroy can unregister the same listener that onCreate registered.
     */
    private ImManager imManager;

    //---------Start group change related-----------
    private ImTopicListener groupChangeListener = new ImTopicListener() {
        // The topic is built from groupId when it is asked for. This is why onCreate sets groupId
        // before calling registerSubscriber.
        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
        }

        // Plain string messages are ignored, and only ImMessage pushes are acted on.
        @Override
        public void onStringMessage(String successOrFailure) {
        }

        @Override
        public void onMessage(ImMessage pushMessage) {
            String myId = UserConfigManager.getInstance().getCurrentUser().getUserId();
            // A message whose topic is not exactly this group's topic is dropped, so only changes
            // to the current group produce a notice.
            if (pushMessage.getTopic().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
                String type = pushMessage.getBody().getType();
                String value = pushMessage.getBody().getValue();
                // A dissolved group and a membership change each post a localized notice to the
                // handler, with what set to SelectHelper.defaultLimit. That is the value
                // ActivityHandler checks, so the notice is handled on the handler's thread
                // whichever thread delivers the push.
                if (type.equals("dissolved")) {
                    String message = getString(R.string.title_group_dissolved);
                    Message msg = handler.obtainMessage(SelectHelper.defaultLimit, message);
                    handler.sendMessage(msg);
                } else if (type.equals("user")) {
                    // A blank value is reported as a general member change, and a value equal to
                    // the current user's id as this user's removal. Any other id is also reported
                    // as a member change. For example, a value for which ContactHelper.isSelfId
                    // returns true picks title_group_removed.
                    String message = StringUtils.isBlank(value) ? OrganizationListActivity.this.getString(R.string.title_group_member_changed) :
                            (ContactHelper.isSelfId(value) ? OrganizationListActivity.this.getString(R.string.title_group_removed) :
                                    OrganizationListActivity.this.getString(R.string.title_group_member_changed));
                    Message msg = handler.obtainMessage(SelectHelper.defaultLimit, message);
                    handler.sendMessage(msg);
                } else if (type.equals("name") && !value.isEmpty()) {
                    //do nothing
                }
            }
        }
    };

    /**
     * Created in onCreate before the IM listener is registered, so onMessage always finds it set.
     */
    Handler handler;
    /**
     * Assigned only in select mode; in the other modes it stays null.
     */
    SelectMembersBottomView selectMembersBottom;


    /**
     * Built once in onCreate and used only by SectionedMemberAdapter when it loads avatars.
     */
    private DisplayImageOptions avatarOptions;
    /**
     * 从工作认证入口进入选择界面，则置该属性为true，此对象是在onCreate中进行初始化的
     */
    private boolean isSelectDept = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_list);

        // Both mode flags come from the starting Intent. They steer how the adapters bind rows,
        // where clicks lead, and what finishSelection returns.
        isSelectMode = SelectHelper.isSelectMode(getIntent());
        isAddFriendMode = SelectHelper.isAddFriendMode(getIntent());
        if (isSelectMode) {
            // Registers this screen with SelectHelper for the selection flow; onDestroy removes it
            // under the same isSelectMode check.
            SelectHelper.pushActivity(this);
            selectMembersBottom = (SelectMembersBottomView) findViewById(R.id.selectMembersBottom);

            // Must run after the bottom view is found, because restoreSelected hands the restored
            // list to selectMembersBottom.
            restoreSelected();
            selectMembersBottom.setSaveButtonOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // selectedUsers is read when the button is tapped, so the list confirmed is
                    // the current one, even if restoreSelected or onActivityResult replaced it.
                    ArrayList selectUserVOs = selectedUsers;
                    SelectHelper.confirmSelection(
                            getActivity(), selectUserVOs, selectMembersBottom);
                }
            });

            // Tapping a member in the bottom strip removes that user. The position indexes
            // selectedUsers, the same list last passed to setMembers, so the two stay aligned.
            selectMembersBottom.setOnItemClickListener(new StretchedListView.OnItemClickListener() {

                @Override
                public void onItemClick(StretchedListView parent, View view,
                                        int position, long id) {

                    // memberPanel.adapter exists only after the members-only view has been built.
                    // So only in that case is the sectioned list redrawn, which updates the rows'
                    // selection icons.
                    if (showMembersOnly) {
                        memberPanel.adapter.notifyDataSetChanged();
                    }

                    ContactsInfoVO contact = selectedUsers.get(position);

                    selectedUsers.remove(contact);

                    // The bottom bar gets the shortened list again so that it shows the remaining
                    // users.
                    selectMembersBottom.setMembers(selectedUsers);
                }
            });

        }

        // Avatar loading shows a transparent stub while loading and the default person icon for an
        // empty or failed URL. Images are cached in memory and on disk and downsampled by powers
        // of two. RGB_565 takes two bytes per pixel instead of the four of ARGB_8888.
        avatarOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.tranparent)
                .showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // A Handler made here is bound to the looper of the thread running onCreate, the main
        // thread, which is where group-change notices are handled.
        handler = new ActivityHandler(this);


        imManager = ImManager.getInstance();

        // The IM subscription is made only when SelectHelper has a non-blank current tag.
        // onDestroy repeats the same non-blank test on groupId, so registration and unregistration
        // stay paired.
        if (StringUtils.isNotBlank(SelectHelper.getCurrentTag())) {
            groupId = SelectHelper.getCurrentTag();
            imManager.registerSubscriber(groupChangeListener);
        }

        // Sets up the title bar and department list. The first department request is expected to
        // come from the list's autoRefresh at the end of init, because nothing else in onCreate
        // calls loadOrganizations.
        deptPanel.init();
        Intent intent = getIntent();
        // Without the extra, isSelectDept keeps its false default. When it is true, a leaf
        // department opens WorkerCertifyInfoActivity and the organization's own-members row is not
        // added.
        if (intent.hasExtra("IS_SELECT_DEPT_KEY")) {
            isSelectDept = intent.getBooleanExtra("IS_SELECT_DEPT_KEY", false);
        }

    }

    /**
     * After a friend request is accepted, the paged controller is re-initialised in add-friend
     * members-only mode. Then the sender's row in the sectioned list gets relation "2" so that
     * getView can bind its buttons again.
     */
    @UIEventHandler(UIEventType.FriendMsgAccept)
    public void eventOnFriendMsgAccept(UIEvent event) {
        if (isAddFriendMode && showMembersOnly) {
            memberRefresh.init();
        }

        ReceivedMessageBodyBean messageBodyBean = (ReceivedMessageBodyBean) event.getData("data");
        String sender = messageBodyBean.getSender();
        Log.d("FriendMsgAccept", "----FriendMsgAccept----" + sender);

        boolean isFind = false;
        // The sectioned adapter exists only once the members-only view is built; in the department
        // view there is nothing to update.
        if (memberPanel.adapter == null) {
            return;
        }
        // Stops at the first member whose userId equals the sender, so at most one row changes.
        for (ContactsInfoVO item : memberPanel.adapter.members) {
            if (messageBodyBean.getSender().equals(item.getUserId())) {
                isFind = true;
                item.setRelation("2");
                break;
            }
        }

        // The list is redrawn only when a row was actually changed.
        if (isFind) {
            memberPanel.adapter.notifyDataSetChanged();
        }
    }

    /**
     * A deleted friendship only re-initialises the paged controller. Relations in the sectioned
     * list are not touched here.
     */
    @UIEventHandler(UIEventType.FriendMsgDelete)
    public void eventOnFriendMsgDelete(UIEvent event) {
        if (isAddFriendMode && showMembersOnly) {
            memberRefresh.init();
        }
    }

    /**
     * 部门id
     * @return
     */
    public String getDeptId() {
        // Read from the Intent on every call, so each request uses the department this screen was
        // started for.
        return getIntent().getStringExtra("deptId");
    }

    /**
     * 是否根据加载到的组织名称设置标题
     * @return
     */
    public boolean isTitleChanged() {
        // Defaults to true, so the title follows the loaded organization name unless the caller
        // passes false.
        return getIntent().getBooleanExtra("isTitleChanged", true);
    }

    /**
     * Section letters of the sectioned member list. SectionedMemberAdapter.setMembers rebuilds
     * them, and the adapter's section methods and the side bar read them. It starts empty, so the
     * list has no sections before the first load.
     */
    private String[] sectionLetters = new String[0];

    /**
     * 组织下没有子部门时只显示成员列表
     */
    private boolean showMembersOnly = false;

    /**
     * Built only on demand: its init is called from loadOrganizations when the node has members
     * but no child departments.
     */
    MemberListPanel memberPanel = new MemberListPanel();

    /**
     * 初始化成员列表视图
     */
    class MemberListPanel {
        FrameLayout layout;
        PtrFrameLayout ptrLayout;
        LoadingHeaderView headerView;
        PinnedHeaderListView listView;
        SectionedMemberAdapter adapter;
        SideBar sideBar;

        /**
         * Reveals the member layout and attaches the adapter before the load starts, so
         * applyMembers has somewhere to put the results. It then loads every member and wires up
         * the side bar and pull-to-refresh.
         */
        public void init() {
            layout = (FrameLayout) OrganizationListActivity.this.findViewById(R.id.org_member_list_layout);
            layout.setVisibility(View.VISIBLE);
            ptrLayout =
                    (PtrFrameLayout) OrganizationListActivity.this.findViewById(R.id.org_member_ptr);
            listView = (PinnedHeaderListView) OrganizationListActivity.this.findViewById(R.id.org_member_list);
            sideBar = (SideBar) OrganizationListActivity.this.findViewById(R.id.side_bar);

            adapter = new SectionedMemberAdapter();
            listView.setAdapter(adapter);

            // Passing true shows the full-screen loading view for this first load; a
            // pull-to-refresh passes false.
            loadAllEmployees(getDeptId(), true);

            // Each section takes its members plus one header row, so a flat position is the sum
            // over the sections before it. With letters A, B, D holding 3, 2 and 4 members,
            // touching D gives (3+1)+(2+1)=7, the row of D's header. A letter not in
            // sectionLetters leaves found false, and the list does not move. If a letter appears
            // twice, the loop keeps the last match.
            sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
                @Override
                public void onTouchingLetterChanged(String s) {
                    if (adapter != null) {
                        int acquiredSection = 0;
                        int matchedSection = 0;
                        boolean found = false;
                        for (int i = 0; i < sectionLetters.length; i++) {
                            if (s.equals(sectionLetters[i])) {
                                matchedSection = i;
                                found = true;
                            }
                        }

                        // 每个分组占用 成员数 + 1（分组头）行
                        for (int j = 0; j < matchedSection; j++) {
                            acquiredSection += (adapter.getItemCountInSection(j) + 1);
                        }

                        if (found) {
                            listView.setSelection(acquiredSection);
                        }
                    }
                }
            });

            headerView = new LoadingHeaderView(getActivity());
            ptrLayout.setResistance(1.7f);
            ptrLayout.setRatioOfHeaderHeightToRefresh(1.2f);
            ptrLayout.setDurationToClose(200);
            ptrLayout.setDurationToCloseHeader(500);
            ptrLayout.setPullToRefresh(false);
            ptrLayout.setKeepHeaderWhenRefresh(true);
            //设置Header
            ptrLayout.setHeaderView(headerView);
            ptrLayout.addPtrUIHandler(headerView);

            // A pull reloads the whole member list without the full-screen loading view. The
            // refresh is ended by refreshComplete, called in applyMembers or in onFailure.
            ptrLayout.setPtrHandler(new PtrHandler2() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    loadAllEmployees(getDeptId(), false);
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

                    // Pulling is allowed only when PtrContentChecker reports that the content can
                    // be pulled down.
                    return PtrContentChecker.checkContentCanBePulledDown(frame, content, header);
                }
            });



        }
    }


    /**
     * Controller for the department list. onCreate initialises it, and XListView refresh and
     * load-more callbacks drive it.
     */
    DeptRefreshController deptPanel = new DeptRefreshController();

    /**
     * 组织列表的控制器
     */
    class DeptRefreshController implements XListView.XListViewListener {
        XListView listView;
        DeptListAdapter adapter;
        SnapTitleBar titleBar;
        OrgInfo orgInfo;
        /**
         * 1-based number of the department page last requested.
         */
        int page = 1;

        /**
         * Any title containing "根节点" is shown as "机构". Until init has found the title bar, titles
         * are ignored.
         */
        public void updateTitle(String title) {
            if (titleBar != null) {
                if (title.contains("根节点")) {
                    title = "机构";
                }
                titleBar.setTitle(title);
            }
        }

        public void init() {
            titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
            // The title bar's back control ends the screen the same way the back key does, which
            // returns the selection in select mode.
            titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finishSelection();
                }
            });

            listView = (XListView) findViewById(R.id.listView1);
            adapter = new DeptListAdapter();
            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setAutoLoadEnable(false);
            listView.setXListViewListener(this);
            listView.setRefreshTime(DateUtils.formatDate(new Date()));
            listView.autoRefresh();
        }

        @Override
        public void onRefresh() {
            // A refresh starts again at page 1. That makes loadOrganizations clear the adapter and
            // rebuild the own-members row and the title.
            page = 1;
            loadOrganizations(getDeptId(), page, Constant.DEFAULT_PAGE_SIZE);
        }

        @Override
        public void onLoadMore() {
            // The page number is advanced before the request; updateLoadMore steps it back once
            // every child department has been listed.
            page++;
            loadOrganizations(getDeptId(), page, Constant.DEFAULT_PAGE_SIZE);
        }

        /**
         * Called from the onFinish callback of loadOrganizations. It stops both list indicators
         * and stamps the refresh time.
         */
        public void stopLoading() {
            listView.stopRefresh();
            listView.stopLoadMore();
            listView.setRefreshTime(DateUtils.formatDate(new Date()));
        }

        /**
         * Keeps the page-1 node info that updateLoadMore compares against. It also sets the title
         * from it, unless isTitleChanged() is false.
         */
        public void setOrgInfo(OrgInfo org) {
            orgInfo = org;
            if (isTitleChanged()) {
                deptPanel.updateTitle(orgInfo.name);
            }
        }

        /**
         * Only type-1 rows are counted, so the own-members row does not skew the total. With
         * childDeptsCount 25, load-more is switched off once there are 25 department rows, and
         * page is decremented but never below 1. With 20 of 25 rows, load-more stays on.
         */
        public void updateLoadMore() {
            if (adapter.countDepts() == orgInfo.childDeptsCount) {
                page--;
                if (page <= 0) {
                    page = 1;
                }
                listView.setPullLoadEnable(false);
            } else {
                listView.setPullLoadEnable(true);
            }
        }
    }

    /**
     * 成员列表的控制器
     */
    class MemberRefreshController implements XListView.XListViewListener {
        XListView listView;
        MemberListAdapter adapter;
        OrgInfo orgInfo;
        int page = 1;

        /**
         * Shows the second list view with a flat member adapter. This init is called only from the
         * friend accept and delete event handlers.
         */
        public void init() {
            listView = (XListView) findViewById(R.id.listView2);
            listView.setVisibility(View.VISIBLE);
            adapter = new MemberListAdapter();
            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setAutoLoadEnable(false);
            listView.setXListViewListener(this);
            listView.setRefreshTime(DateUtils.formatDate(new Date()));
            listView.autoRefresh();
        }

        @Override
        public void onRefresh() {
            page = 1;
            // A refresh starts again at page 1, which makes loadEmployees clear the adapter before
            // adding the members in the response.
            loadEmployees(getDeptId(), page, Constant.DEFAULT_PAGE_SIZE);
        }

        @Override
        public void onLoadMore() {
            // The page number is advanced before the request, and updateLoadMore steps it back
            // once all members are loaded.
            page++;
            loadEmployees(getDeptId(), page, Constant.DEFAULT_PAGE_SIZE);
        }

        public void stopLoading() {
            listView.stopRefresh();
            listView.stopLoadMore();
            listView.setRefreshTime(DateUtils.formatDate(new Date()));
        }

        /**
         * Compares the loaded rows with orgInfo.totalMembers, which loadOrganizations sets to the
         * node's memberCount. With 12 members, a page that brings the count to 12 disables
         * load-more and steps page back, never below 1.
         */
        public void updateLoadMore() {
            if (adapter.getCount() == orgInfo.totalMembers) {
                page--;
                if (page <= 0) {
                    page = 1;
                }
                listView.setPullLoadEnable(false);
            } else {
                listView.setPullLoadEnable(true);
            }
        }
    }

    /**
     * Paged member controller. loadOrganizations fills its orgInfo when the node switches to the
     * member view.
     */
    MemberRefreshController memberRefresh = new MemberRefreshController();

    /**
     * 一次性加载部门的所有用户。
     * @param deptId
     * @param withLoading
     */
    public void loadAllEmployees(final String deptId, final boolean withLoading) {
        // Requests every member of deptId in one call, parses the JSON on an AsyncTask background
        // thread and applies the list on the main thread. withLoading controls only the
        // full-screen loading view. Success and failure both end the pull refresh and hide that
        // view if it was shown, which leaves onFinish with nothing to do.
        RequestParams params = new RequestParams();
        params.put("deptId", deptId);

        ApiClient.getApi("dept/employees/all", params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                if (withLoading) {
                    showLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Parsing a large member array happens off the main thread; only applyMembers,
                // called from onPostExecute, touches views.
                new AsyncTask<JSONObject, Integer, List<ContactsInfoVO>>() {
                    @Override
                    protected List<ContactsInfoVO> doInBackground(JSONObject... objects) {
                        return parseMembers(objects);
                    }

                    @Override
                    protected void onPostExecute(List<ContactsInfoVO> contacts) {
                        applyMembers(contacts);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    // Builds one ContactsInfoVO per entry of "members". userId, userName and
                    // relation are read with JSONObject.getString, which throws when a key is
                    // missing. The outer catch then stops the loop and returns the members built
                    // so far, so a bad entry shortens the list rather than failing the whole load.
                    protected List<ContactsInfoVO> parseMembers(JSONObject... params) {
                        List<ContactsInfoVO> members = new ArrayList<>();
                        try {
                            JSONArray resultArray = JsonUtils.getJSONArray(params[0], "members");

                            // 是否加载的是外部机构，默认不是
                            boolean isOutSideOrg = false;
                            // A response without "isOutSideOrg" throws here; the exception is
                            // caught, and the organization is treated as internal.
                            try {
                                isOutSideOrg = params[0].getBoolean("isOutSideOrg");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (resultArray != null && resultArray.length() > 0) {
                                int length = resultArray.length();
                                for (int i = 0; i < length; i++) {
                                    ContactsInfoVO member = new ContactsInfoVO();
                                    JSONObject currentObj = (JSONObject) resultArray.get(i);
                                    member.setUserId(currentObj.getString("userId"));
                                    String userName = currentObj.getString("userName");
                                    member.setUserName(userName);
                                    member.setRelation(currentObj.getString("relation"));
                                    member.setPos(JsonUtils.getString(currentObj, "pos"));
                                    member.setFriendSwitch(JsonUtils.getIntOrDefault(currentObj, "friendSwitch", 0));
                                    // The sort letter derived from the name decides which section
                                    // of SectionedMemberAdapter the member lands in.
                                    member.setSortLetters(ContactHelper.getSortLetter(userName));
                                    // Outside organizations carry a member's departments under
                                    // "outerDepts", and internal ones under "deptInfos". Both are
                                    // stored in the same deptInfos field.
                                    if (isOutSideOrg) {
                                        member.setDeptInfos(currentObj.getString("outerDepts"));    //公司机构
                                    } else {
                                        member.setDeptInfos(currentObj.getString("deptInfos"));     //内部组织
                                    }
                                    members.add(member);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return members;
                    }

                    // Runs on the main thread. It ends the pull refresh and hides the loading view
                    // if this load showed it. It then replaces the adapter's contents, which also
                    // rebuilds sectionLetters.
                    protected void applyMembers(List<ContactsInfoVO> members) {
                        super.onPostExecute(members);
                        memberPanel.ptrLayout.refreshComplete();
                        if (withLoading) {
                            hideLoading();
                        }

                        memberPanel.adapter.setMembers(members);
                    }
                }.execute(response);
            }

            // A failure ends the pull refresh and the loading view just as success does, then
            // shows a request-error toast.
            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                memberPanel.ptrLayout.refreshComplete();
                if (withLoading) {
                    hideLoading();
                }
                ToastUtils.showToast(getActivity(), R.string.request_error);
            }

            @Override
            public void onFinish() {
            }
        });

    }

    /**
     * 每次加载一页成员
     * @param deptId
     * @param page
     * @param size
     */
    public void loadEmployees(String deptId, final int page, final int size) {
        // Fetches one page from "dept/employees/list", sending page and size as decimal strings.
        // Page 1 clears the flat adapter first and later pages append, so the list grows page by
        // page. Each entry is mapped through PersonalInfoVO and ContactHelper.toContactsInfo, and
        // then userId and userName are taken straight from the JSON.
        RequestParams params = new RequestParams();
        params.put("deptId", deptId);
        params.put("page", "" + page);
        params.put("size", "" + size);
        Log.d("haha", "deptId" + deptId + ",page:" + page + ",size:" + size);

        ApiClient.getApi("dept/employees/list", params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                // Unlike loadAllEmployees, every page request shows the full-screen loading view;
                // onFinish hides it.
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                Log.d("haha", response.toString());

                try {
                    JSONArray resultArray = JsonUtils.getJSONArray(response, "members");
                    if (page == 1) {
                        memberRefresh.adapter.clearItems();
                    }

                    if (resultArray != null && resultArray.length() > 0) {
                        int length = resultArray.length();
                        List<ContactsInfoVO> members = new ArrayList<>(length);
                        for (int i = 0; i < length; i++) {
                            JSONObject currentObj = resultArray.getJSONObject(i);
                            PersonalInfoVO personalInfo = JsonUtils.fromJson(currentObj.toString(), PersonalInfoVO.class);
                            ContactsInfoVO vo = ContactHelper.toContactsInfo(personalInfo);
                            // A failed conversion still gives a row, holding only userId and
                            // userName.
                            if (vo == null) {
                                vo = new ContactsInfoVO();
                            }
                            vo.setUserId(JsonUtils.getString(currentObj, "userId"));
                            vo.setUserName(JsonUtils.getString(currentObj, "userName"));
                            members.add(vo);
                        }

                        memberRefresh.adapter.addItems(members);
                    }

                    // Runs after the page is added, so the count it compares includes this page.
                    memberRefresh.updateLoadMore();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Placed outside the try, so rows added before a parsing error are still shown.
                memberRefresh.adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                ToastUtils.showToast(getActivity(), R.string.request_error);
            }

            @Override
            public void onFinish() {
                // Stops the list's refresh and load-more indicators, then hides the loading view.
                if (memberRefresh != null) {
                    memberRefresh.stopLoading();
                }
                hideLoading();
            }
        });

    }

    /**
     * 分页加载组织数据
     * @param deptId
     * @param page
     * @param size
     */
    public void loadOrganizations(String deptId, final int page, final int size) {

        // Fetches one page of child departments from "dept/organizations", reading
        // result.organizations and its childDepts array. Page 1 also describes the node itself. It
        // clears the adapter, stores an OrgInfo, and decides whether this screen lists departments
        // or switches to the member list. Later pages only append department rows.
        RequestParams params = new RequestParams();
        params.put("deptId", deptId);
        params.put("page", "" + page);
        params.put("size", "" + size);
        Log.d("haha", "deptId" + deptId + ",page:" + page + ",size:" + size);

        ApiClient.getApi("dept/organizations", params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                Log.d("haha", response.toString());

                try {
                    JSONObject resultObj = JsonUtils.getJSONObject(response, "result");
                    JSONObject organization = JsonUtils.getJSONObject(resultObj, "organizations");
                    JSONArray childDeptsArray = JsonUtils.getJSONArray(organization, "childDepts");


                    // Only the first page carries the node's name, id and counts, and the choice
                    // of view is made from them.
                    if (page == 1) {
                        int childDeptsCount = JsonUtils.getIntOrDefault(organization, "childDeptsCount", 0);
                        String dName = JsonUtils.getString(organization, "name");
                        String dId = JsonUtils.getString(organization, "deptId");

                        deptPanel.adapter.clearItems();
                        OrgInfo orgInfo = new OrgInfo();
                        orgInfo.memberCount = JsonUtils.getIntOrDefault(organization, "memberCount", 0);
                        orgInfo.name = dName;
                        orgInfo.deptId = dId;
                        orgInfo.childDeptsCount = childDeptsCount;
                        deptPanel.setOrgInfo(orgInfo);
                        // A node with no child departments becomes a member list when it has
                        // members; otherwise a toast is shown and the department list stays empty.
                        // For example, childDeptsCount 0 and memberCount 12 set totalMembers to
                        // 12, hide the department list and let memberPanel.init load all 12.
                        if (orgInfo.childDeptsCount <= 0) {

                            if (orgInfo.memberCount > 0) {
                                orgInfo.totalMembers = orgInfo.memberCount;
                                memberRefresh.orgInfo = orgInfo;
                                deptPanel.listView.setVisibility(View.GONE);
                                showMembersOnly = true;
                                memberPanel.init();
                                // Returning here skips updateLoadMore and the adapter refresh
                                // below, because the department list is now hidden.
                                return;
                            } else {
                                ToastUtils.showToast(getActivity(), R.string.msg_dept_no_members);
                            }
                        } else if (orgInfo.memberCount > 0 && !isSelectDept) {
                            // A node with both child departments and its own members gets a type-2
                            // row at the front for those members. This row is not added when a
                            // department is being chosen for worker certification.
                            ListItem orgListItem = new ListItem();
                            orgListItem.type = 2;
                            orgListItem.data = orgInfo;
                            deptPanel.adapter.addItem(orgListItem);
                        }
                    }

                    // Child departments are appended as type-1 rows, the ListItem default. A
                    // missing count defaults to 0.
                    if (childDeptsArray != null && childDeptsArray.length() > 0) {
                        int length = childDeptsArray.length();

                        for (int i = 0; i < length; i++) {
                            JSONObject currentObj = childDeptsArray.getJSONObject(i);
                            DeptInfo deptInfo = new DeptInfo();
                            deptInfo.name = JsonUtils.getString(currentObj, "name");
                            deptInfo.deptId = JsonUtils.getString(currentObj, "deptId");
                            deptInfo.memberCount = JsonUtils.getIntOrDefault(currentObj, "memberCount", 0);
                            deptInfo.childDeptsCount = JsonUtils.getIntOrDefault(currentObj, "childDeptsCount", 0);
                            ListItem deptListItem = new ListItem();
                            deptListItem.data = deptInfo;
                            deptPanel.adapter.addItem(deptListItem);
                        }
                    }

                    // Evaluated after this page's rows have been added.
                    deptPanel.updateLoadMore();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Placed outside the try, so rows parsed before an error are still displayed.
                deptPanel.adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                // The toast is skipped when getActivity() returns null.
                if (OrganizationListActivity.this.getActivity() != null) {
                    ToastUtils.showToast(getActivity(), R.string.request_error);
                }
            }

            @Override
            public void onFinish() {
                if (deptPanel != null) {
                    deptPanel.stopLoading();
                }
                hideLoading();
            }
        });

    }

    /**
     * In select and add-friend modes this starts NewOrgMemberListActivity with request code 10.
     * The current selection and the copied select parameters go with it, so onActivityResult can
     * take the selection back. Plain browsing hands off to ContactHelper.openDeptMemberList and
     * expects no result.
     */
    private void openDeptMembers(String deptId, String deptName, int memberCount) {
        if (isSelectMode) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), NewOrgMemberListActivity.class);
            intent.putExtra("deptId", deptId);
            intent.putExtra("deptName", deptName);
            intent.putExtra("memberCount", memberCount);

            // The mode marker and select parameters are copied onto the child's Intent, and the
            // selection goes along under "mySelectUserVOs".
            SelectHelper.setSelectMode(intent);

            SelectHelper.copySelectParams(getIntent(), intent);

            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);

            startActivityForResult(intent, 10);

        } else if (isAddFriendMode) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), NewOrgMemberListActivity.class);
            intent.putExtra("deptId", deptId);
            intent.putExtra("deptName", deptName);
            intent.putExtra("memberCount", memberCount);

            SelectHelper.setAddFriendMode(intent);

            SelectHelper.copySelectParams(getIntent(), intent);

            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);

            startActivityForResult(intent, 10);
        } else {

            ContactHelper.openDeptMemberList(getActivity(), deptId, deptName, memberCount);

        }
    }

    /**
     * Users who are listed but cannot be selected. They are read once from "myExcludeUserIds" and
     * then cached.
     */
    private ArrayList<String> excludeUserIds = null;

    /**
     * The first call reads the Intent, and a missing extra becomes an empty list. Callers
     * therefore never get null, and later calls return the cached list.
     */
    public ArrayList<String> getExcludeUserIds() {

        if (excludeUserIds == null) {
            excludeUserIds = getIntent().getStringArrayListExtra("myExcludeUserIds");
        }

        if (excludeUserIds == null) {
            excludeUserIds = new ArrayList<>();
        }

        return excludeUserIds;
    }

    /**
     * 结束选择操作，会结束当前页面
     */
    private void finishSelection() {
        // In select mode the current selection is set as an OK result under "mySelectUserVOs". A
        // parent instance takes it over in onActivityResult for request code 10. In other modes
        // the screen simply finishes.
        if (isSelectMode) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Back goes through finishSelection, so leaving with the back key also hands the selection to
     * the parent.
     */
    @Override
    public void onBackPressed() {
        finishSelection();
    }

    /**
     * Undoes the two registrations made in onCreate, under the same conditions.
     */
    @Override
    protected void onDestroy() {
        if (isSelectMode) {
            SelectHelper.removeActivity(this);
        }

        if (StringUtils.isNotBlank(groupId)) {
            imManager.unregisterSubscriber(groupChangeListener);
        }

        super.onDestroy();
    }

    //======Multi-select  candidate related=========


    boolean isSelectMode = false;
    /**
     * Wherever both flags are tested, isSelectMode is checked first, so select mode wins if both
     * are set.
     */
    boolean isAddFriendMode = false;

    /**
     * The current selection. restoreSelected and onActivityResult replace it as a whole, so
     * listeners read the field at click time instead of keeping the list. Membership tests rely on
     * ContactsInfoVO.equals.
     */
    private ArrayList<ContactsInfoVO> selectedUsers = new ArrayList<ContactsInfoVO>();

    /**
     * Starts from the selection passed in by the parent, or from an empty list when there is none,
     * and shows it in the bottom bar.
     */
    private void restoreSelected() {
        selectedUsers = getIntent().getParcelableArrayListExtra("mySelectUserVOs");

        if (selectedUsers == null) {
            selectedUsers = new ArrayList<ContactsInfoVO>();
        }

        selectMembersBottom.setMembers(selectedUsers);
    }

    /**
     * Request code 10 is used for every child this screen starts. On an OK result, the child's
     * final list replaces this one, because the child was started with this screen's selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            selectedUsers = data.getParcelableArrayListExtra("mySelectUserVOs");
            selectMembersBottom.setMembers(selectedUsers);
        }
    }

    /**
     * 组织节点
     */
    public static class OrgInfo {
        private String name;
        private String deptId;
        /**
         * These counts are unboxed in comparisons, so each must be set before use;
         * loadOrganizations sets memberCount and childDeptsCount on page 1.
         */
        private Integer memberCount;
        private Integer childDeptsCount;
        /**
         * Set only when the node switches to the member list;
         * MemberRefreshController.updateLoadMore compares against it.
         */
        private Integer totalMembers;
    }

    /**
     * 部门节点
     */
    public static class DeptInfo {
        private String name;
        private String deptId;
        private Integer memberCount;
        /**
         * All four fields are filled from each childDepts entry, with counts defaulting to 0.
         */
        private Integer childDeptsCount;
    }

    /**
     * Type 1 means data is a DeptInfo for a child department row. Type 2 means data is an OrgInfo
     * for the row that opens the node's own members. Because the default is 1, child rows never
     * set the type.
     */
    public static class ListItem {
        Integer type = 1;
        Object data;
    }

    /**
     * Department rows for one node, in response order, with at most one type-2 row at the front.
     */
    class DeptListAdapter extends BaseAdapter {
        final List<ListItem> items = new ArrayList<ListItem>();
        /**
         * Shared click handler for department rows; the row's tag, set in getView, is the
         * DeptInfo. A department with children opens another OrganizationListActivity, with
         * request code 10 in select or add-friend mode, or else ContactHelper.openOrganization. A
         * leaf opens WorkerCertifyInfoActivity when a department is being chosen, otherwise its
         * member list when it has members, and a toast when it has none.
         */
        final View.OnClickListener deptClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                DeptInfo deptInfo = (DeptInfo) btn.getTag();
                // A row without a DeptInfo tag is ignored.
                if (deptInfo == null) {
                    return;
                }

                if (deptInfo.childDeptsCount > 0) {
                    String deptId = deptInfo.deptId;

                    if (isSelectMode) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), OrganizationListActivity.class);
                        intent.putExtra("deptId", deptId);
                        // The department-choosing flag is passed down so deeper levels treat
                        // leaves the same way; the add-friend branch below does not pass it.
                        intent.putExtra("IS_SELECT_DEPT_KEY", isSelectDept);

                        SelectHelper.setSelectMode(intent);
                        SelectHelper.copySelectParams(getIntent(), intent);
                        intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);

                        startActivityForResult(intent, 10);
                        return;

                    } else if (isAddFriendMode) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), OrganizationListActivity.class);
                        intent.putExtra("deptId", deptId);

                        SelectHelper.setAddFriendMode(intent);
                        SelectHelper.copySelectParams(getIntent(), intent);
                        intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);

                        startActivityForResult(intent, 10);
                        return;
                    } else {
                        ContactHelper.openOrganization(getActivity(), deptId);
                    }

                } else if (isSelectDept) {
                    WorkerCertifyInfoActivity.start(OrganizationListActivity.this, deptInfo.deptId, deptInfo.name);
                } else {

                    if (deptInfo.memberCount > 0) {
                        String deptId = deptInfo.deptId;
                        String deptName = deptInfo.name;
                        int memberCount = deptInfo.memberCount;
                        openDeptMembers(deptId, deptName, memberCount);
                    } else {
                        ToastUtils.showToast(getActivity(), R.string.msg_dept_no_members);
                        return;
                    }
                }

            }
        };

        /**
         * Does not notify; loadOrganizations calls notifyDataSetChanged after rebuilding.
         */
        public void clearItems() {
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
         * Counts only type-1 rows. With an own-members row and 10 departments, getCount() is 11
         * and this returns 10.
         */
        public int countDepts() {
            int count = 0;
            for (ListItem item : items) {
                count = item.type == 1 ? count + 1 : count;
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
         * Every row inflates both form rows and shows the one that fits its type, so a recycled
         * view can serve either type. The department click handler is attached once when the row
         * is inflated, while the member row gets a new listener on each bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = items.get(position);
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.list_item_organization, null);
                DeptRowHolder holder = new DeptRowHolder();
                holder.deptRow = (SnapFormRow) convertView.findViewById(R.id.formrow1);
                holder.deptRow.setOnClickListener(deptClickListener);
                holder.orgRow = (SnapFormRow) convertView.findViewById(R.id.formrow2);
                convertView.setTag(holder);
            }

            switch (item.type) {
                case 1:
                    DeptRowHolder holder = (DeptRowHolder) convertView.getTag();
                    holder.orgRow.setVisibility(View.GONE);
                    holder.deptRow.setVisibility(View.VISIBLE);

                    DeptInfo deptInfo = (DeptInfo) item.data;
                    holder.deptRow.setText(deptInfo.name);
                    getActivity().getString(R.string.count_person, deptInfo.memberCount);
                    holder.deptRow.setLabel("");
                    holder.deptRow.setTag(deptInfo);
                    // The arrow appears only when the department leads somewhere, through child
                    // departments or members.
                    if (deptInfo.childDeptsCount > 0 || deptInfo.memberCount > 0) {
                        holder.deptRow.setRightImage(
                                ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_big, null));
                    } else {
                        holder.deptRow.setRightImage(null);
                    }
                    break;
                case 2:
                    holder = (DeptRowHolder) convertView.getTag();
                    holder.orgRow.setVisibility(View.VISIBLE);
                    holder.deptRow.setVisibility(View.GONE);

                    OrgInfo orgInfo = (OrgInfo) item.data;
                    holder.orgRow.setText(getString(R.string.unasign_org_members));
                    getString(R.string.count_person, orgInfo.memberCount);
                    holder.orgRow.setLabel("");
                    holder.orgRow.setTag(orgInfo);
                    if (orgInfo.memberCount > 0) {
                        holder.orgRow.setRightImage(
                                ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_big, null));
                    } else {
                        holder.orgRow.setRightImage(null);
                    }
                    // Reads the OrgInfo from the clicked view's tag and opens the node's own
                    // members with its id, name and count.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OrgInfo orgInfo = (OrgInfo) view.getTag();
                            openDeptMembers(orgInfo.deptId, orgInfo.name, orgInfo.memberCount);
                        }
                    };
                    holder.orgRow.setOnClickListener(listener);
                    break;
                default:
                    break;
            }

            return convertView;
        }

        class DeptRowHolder {
            SnapFormRow deptRow;
            SnapFormRow orgRow;
        }
    }

    /**
     * Flat member list for MemberRefreshController; loadEmployees appends each page to it.
     */
    class MemberListAdapter extends BaseAdapter {
        final List<ContactsInfoVO> items = new ArrayList<ContactsInfoVO>();

        public void clearItems() {
            items.clear();
        }

        public void addItems(Collection<ContactsInfoVO> users) {
            items.addAll(users);
        }

        @Override
        public int getCount() {
            return items.size();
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
         * Binds the name and avatar and keeps the contact in the holder for itemClickListener.
         * Then it sets icons, buttons and listeners for the current mode. The listeners are set
         * again on every bind because rows are recycled between contacts.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.add_layout_item, null);
                MemberRowHolder rowHolder = new MemberRowHolder();
                rowHolder.avatar = (ImageView) convertView.findViewById(R.id.contact_icon);
                rowHolder.nameView = (TextView) convertView.findViewById(R.id.user_name);
                rowHolder.addIcon = (ImageView) convertView.findViewById(R.id.iv_addmem);
                rowHolder.addButton = (Button) convertView.findViewById(R.id.btn_add_friend);
                rowHolder.friendButton = (Button) convertView.findViewById(R.id.btn_is_friend);

                convertView.setTag(rowHolder);
                convertView.setBackgroundColor(Color.WHITE);
            }


            MemberRowHolder rowHolder = (MemberRowHolder) convertView.getTag();
            ContactsInfoVO vo = items.get(position);
            rowHolder.nameView.setText(vo.getUserName());
            String avatarUrl = ApiUrls.getMiddleAvatarUrl(vo.getUserId());
            ClickUtils.loadImage(avatarUrl, rowHolder.avatar);
            //存储数据到view
            rowHolder.contact = vo;

            if (isSelectMode) {
                ArrayList<String> excludeUserIds = getExcludeUserIds();
                // An excluded user shows the not-selectable icon and has its listeners and keyed
                // tags cleared, so a recycled row cannot toggle the contact it showed before.
                if (excludeUserIds.contains(vo.getUserId())) {
                    rowHolder.addIcon.setOnClickListener(null);
                    convertView.setOnClickListener(null);

                    rowHolder.addIcon.setTag(R.id.tag_msg, null);
                    convertView.setTag(R.id.tag_msg, null);

                    rowHolder.addIcon.setVisibility(View.VISIBLE);
                    rowHolder.addIcon.setBackgroundResource(R.drawable.addmem_noselect);

                } else {
                    rowHolder.addIcon.setVisibility(View.VISIBLE);
                    // Green marks a user already in selectedUsers and dark one that is not. The
                    // contact is stored under R.id.tag_msg for the toggle listener, which serves
                    // both the icon and the whole row.
                    if (selectedUsers.contains(vo)) {
                        rowHolder.addIcon.setBackgroundResource(R.drawable.addmem_green);
                    } else {
                        rowHolder.addIcon.setBackgroundResource(R.drawable.addmem_dark);
                    }
                    rowHolder.addIcon.setTag(R.id.tag_msg, vo);
                    convertView.setTag(R.id.tag_msg, vo);
                    rowHolder.addIcon.setOnClickListener(getToggleListener());
                    convertView.setOnClickListener(getToggleListener());
                }

            } else if (isAddFriendMode) {
                rowHolder.addIcon.setVisibility(View.GONE);

                // The current user's own row shows neither button. Other rows show the friend
                // button when the relation is private, and the add button otherwise.
                if (vo.getUserId().equals(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
                    rowHolder.addButton.setVisibility(View.INVISIBLE);
                    rowHolder.friendButton.setVisibility(View.INVISIBLE);
                } else {
                    //联系人
                    if (ContactHelper.isPrivateRelation(vo.getRelation())) {
                        rowHolder.addButton.setVisibility(View.INVISIBLE);
                        rowHolder.friendButton.setVisibility(View.VISIBLE);
                    } else {
                        rowHolder.addButton.setVisibility(View.VISIBLE);
                        rowHolder.friendButton.setVisibility(View.INVISIBLE);
                    }
                }

                //加好友
                rowHolder.addButton.setTag(R.id.tag_msg, vo);
                // The contact is taken from the button's tag at click time, so a recycled row acts
                // on the contact it now shows.
                rowHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactsInfoVO c = (ContactsInfoVO) view.getTag(R.id.tag_msg);
                        // A user with the friend switch on goes to the verification screen. Anyone
                        // else gets a direct request whose message names the current user, and a
                        // toast reports the outcome.
                        if (ContactHelper.isFriendSwitchOn(c)) {
                            ContactHelper.openFriendVerify(getActivity(), c.getUserId());
                        } else {
                            //直接添加
                            String msg = StringResources.getString(R.string.friend_verify_request_msg,
                                    UserConfigManager.getInstance().getCurrentUser().getUserName());
                            ContactHelper.queryWithNetworkCheck(c.getUserId(), msg, new FriendRequestService.FriendRequestCallback() {
                                @Override
                                public void onSuccess() {
                                    ToastUtils.showToast(getActivity(), StringResources.getString(R.string.friend_added));
                                }

                                @Override
                                public void onFailure(String msg) {
                                    ToastUtils.showToast(getActivity(), msg);
                                }
                            });
                        }

                    }
                });
                // A tap on the row opens the contact's details.
                convertView.setOnClickListener(itemClickListener);

            } else {
                rowHolder.addIcon.setVisibility(View.GONE);
                convertView.setOnClickListener(itemClickListener);
            }

            return convertView;
        }

        MemberToggleListener toggleListener;

        /**
         * One listener instance serves every row, since it reads the contact from the clicked
         * view's tag.
         */
        MemberToggleListener getToggleListener() {
            if (toggleListener == null) {
                toggleListener = new MemberToggleListener();
            }
            return toggleListener;
        }

        /**
         * Works whether the icon or the whole row was tapped: the icon is either the clicked view
         * itself or is found inside the row. Single-select passes the contact to
         * SelectHelper.selectOne. Multi-select flips its membership in selectedUsers, paints the
         * icon from the new state and refreshes the bottom bar.
         */
        private class MemberToggleListener implements View.OnClickListener {
            @Override
            public void onClick(View clickBtn) {
                ContactsInfoVO vo = (ContactsInfoVO) clickBtn.getTag(R.id.tag_msg);
                ImageView addmem;
                if (clickBtn.getId() == R.id.iv_addmem) {
                    addmem = (ImageView) clickBtn;
                } else {
                    addmem = (ImageView) clickBtn.findViewById(R.id.iv_addmem);
                }

                if (SelectHelper.isSingleSelect(getIntent())) {
                    SelectHelper.selectOne(vo);
                } else {
                    if (selectedUsers.contains(vo)) {
                        selectedUsers.remove(vo);

                    } else {
                        selectedUsers.add(vo);
                    }

                    if (selectedUsers.contains(vo)) {
                        addmem.setBackgroundResource(R.drawable.addmem_green);
                    } else {
                        addmem.setBackgroundResource(R.drawable.addmem_dark);
                    }

                    selectMembersBottom.setMembers(selectedUsers);
                }
            }
        }

        /**
         * getTag() without a key returns the holder set when the row was inflated. The keyed
         * R.id.tag_msg tags are stored separately and do not replace it.
         */
        final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberRowHolder r = (MemberRowHolder) v.getTag();
                ContactsInfoVO c = r.contact;
                if (c != null) {
                    ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
                    args.setUserId(c.getUserId());
                    if (ContactHelper.isPrivateRelation(c.getRelation())) {
                        args.setFromContact(true);
                    } else {
                        args.setFromContact(false);
                    }
                    ContactHelper.openContactDetail(getActivity(), args);
                }


            }
        };

        class MemberRowHolder {
            ImageView avatar;
            TextView nameView;
            ImageView addIcon;
            ContactsInfoVO contact;
            Button addButton, friendButton;
        }
    }

    /**
     * Members grouped by sort letter for the pinned-header list. Sections are the entries of
     * sectionLetters. A section's rows are the members whose sort letter matches, found by
     * filtering the whole list on each call.
     */
    class SectionedMemberAdapter extends PinnedSectionAdapter {
        private List<ContactsInfoVO> members = new ArrayList<>();

        /**
         * Copies the members into the adapter's own list, recomputes sectionLetters from them and
         * redraws. From then on the side bar and the section methods use the new letters.
         */
        public void setMembers(List<ContactsInfoVO> membs) {
            members.clear();
            members.addAll(membs);

            sectionLetters = ContactHelper.buildSectionIndex(members);
            notifyDataSetChanged();
        }

        /**
         * Items are identified only by their position inside their section.
         */
        @Override
        public Object getItemInSection(int section, int position) {
            return position;
        }

        @Override
        public long getItemIdInSection(int section, int position) {
            return position;
        }

        @Override
        public int computeSectionCount() {
            return sectionLetters.length;
        }

        /**
         * With no letters there are no sections; otherwise section must be a valid index into
         * sectionLetters.
         */
        @Override
        public int getItemCountInSection(int section) {
            return sectionLetters.length > 0 ?
                    ContactHelper.filterBySortLetter(members, sectionLetters[section]).size() :
                    0;
        }

        /**
         * A fresh header is inflated on every call. A section that filters to no members gets the
         * empty header layout.
         */
        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            int count = getItemCountInSection(section);
            if (count > 0) {
                convertView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.groups_list_head, null);
                TextView head_text = (TextView) convertView
                        .findViewById(R.id.group_head_name);
                head_text.setText(sectionLetters[section]);
            } else {
                convertView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.groups_list_null_head, null);
            }
            return convertView;
        }


        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.add_layout_item, null);
                SectionMemberHolder rowHolder = new SectionMemberHolder();
                rowHolder.avatar = (ImageView) convertView.findViewById(R.id.contact_icon);
                rowHolder.nameView = (TextView) convertView.findViewById(R.id.user_name);
                rowHolder.addIcon = (ImageView) convertView.findViewById(R.id.iv_addmem);
                rowHolder.addButton = (Button) convertView.findViewById(R.id.btn_add_friend);
                rowHolder.friendButton = (Button) convertView.findViewById(R.id.btn_is_friend);
                convertView.setTag(rowHolder);
                convertView.setBackgroundColor(Color.WHITE);
            }


            SectionMemberHolder rowHolder = (SectionMemberHolder) convertView.getTag();
            // The row is found by filtering members for this section's letter and taking the match
            // at this position, in list order.
            List<ContactsInfoVO> group = ContactHelper.filterBySortLetter(members, sectionLetters[section]);
            ContactsInfoVO vo = group.get(position);
            rowHolder.nameView.setText(vo.getUserName());
            String avatarUrl = ApiUrls.getMiddleAvatarUrl(vo.getUserId());
            final ImageView avatarView = rowHolder.avatar;
            // 记录当前要显示的头像地址，避免复用的视图显示错位的图片
            rowHolder.avatar.setTag(R.id.tag_msg, avatarUrl);
            // The loader is not given the view. Each callback sets the image only if the tag still
            // holds the requested URL, and a failure sets the default icon explicitly.
            ImageLoader.getInstance().loadImage(avatarUrl, avatarOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (imageUri.equals(avatarView.getTag(R.id.tag_msg))) {
                        avatarView.setImageResource(R.drawable.icon_default_person_small);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (s.equals(avatarView.getTag(R.id.tag_msg))) {
                        avatarView.setImageBitmap(bitmap);
                    }
                }
            });
            //存储数据到view
            rowHolder.contact = vo;

            // Same mode handling as MemberListAdapter.getView, using the sectioned adapter's own
            // toggle and item listeners.
            if (isSelectMode) {
                ArrayList<String> excludeUserIds = getExcludeUserIds();
                if (excludeUserIds.contains(vo.getUserId())) {
                    rowHolder.addIcon.setOnClickListener(null);
                    convertView.setOnClickListener(null);

                    rowHolder.addIcon.setTag(R.id.tag_msg, null);
                    convertView.setTag(R.id.tag_msg, null);

                    rowHolder.addIcon.setVisibility(View.VISIBLE);
                    rowHolder.addIcon.setBackgroundResource(R.drawable.addmem_noselect);

                } else {
                    rowHolder.addIcon.setVisibility(View.VISIBLE);
                    if (selectedUsers.contains(vo)) {
                        rowHolder.addIcon.setBackgroundResource(R.drawable.addmem_green);
                    } else {
                        rowHolder.addIcon.setBackgroundResource(R.drawable.addmem_dark);
                    }
                    rowHolder.addIcon.setTag(R.id.tag_msg, vo);
                    convertView.setTag(R.id.tag_msg, vo);
                    rowHolder.addIcon.setOnClickListener(getToggleListener());
                    convertView.setOnClickListener(getToggleListener());
                }

            } else if (isAddFriendMode) {
                rowHolder.addIcon.setVisibility(View.GONE);

                if (vo.getUserId().equals(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
                    rowHolder.addButton.setVisibility(View.INVISIBLE);
                    rowHolder.friendButton.setVisibility(View.INVISIBLE);
                } else {
                    //联系人
                    if (ContactHelper.isPrivateRelation(vo.getRelation())) {
                        rowHolder.addButton.setVisibility(View.INVISIBLE);
                        rowHolder.friendButton.setVisibility(View.VISIBLE);
                    } else {
                        rowHolder.addButton.setVisibility(View.VISIBLE);
                        rowHolder.friendButton.setVisibility(View.INVISIBLE);
                    }
                }

                //加好友
                rowHolder.addButton.setTag(R.id.tag_msg, vo);
                // Unlike the flat list, a direct request that succeeds also opens a chat with that
                // user. userId and userName are captured before the asynchronous call.
                rowHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ContactsInfoVO c = (ContactsInfoVO) view.getTag(R.id.tag_msg);
                        if (ContactHelper.isFriendSwitchOn(c)) {
                            ContactHelper.openFriendVerify(getActivity(), c.getUserId());
                        } else {
                            //直接添加
                            String msg = StringResources.getString(R.string.friend_verify_request_msg,
                                    UserConfigManager.getInstance().getCurrentUser().getUserName());
                            final String userId = c.getUserId();
                            final String userName = c.getUserName();
                            ContactHelper.queryWithNetworkCheck(userId, msg, new FriendRequestService.FriendRequestCallback() {
                                @Override
                                public void onSuccess() {
                                    ToastUtils.showToast(getActivity(), StringResources.getString(R.string.friend_added));

                                    ContactHelper.ChatArgs chatArgs = new ContactHelper.ChatArgs();
                                    chatArgs.setAvatarUrl(ApiUrls.getSmallAvatarUrl(userId));
                                    chatArgs.setUserId(userId);
                                    chatArgs.setName(userName);
                                    ContactHelper.openChat(getActivity(), chatArgs);
                                }

                                @Override
                                public void onFailure(String msg) {
                                    ToastUtils.showToast(getActivity(), msg);
                                }
                            });
                        }

                    }
                });
                convertView.setOnClickListener(itemClickListener);

            } else {
                rowHolder.addIcon.setVisibility(View.GONE);
                convertView.setOnClickListener(itemClickListener);
            }

            return convertView;
        }

        SectionToggleListener toggleListener;

        /**
         * One listener instance serves every row, since it reads the contact from the clicked
         * view's tag.
         */
        SectionToggleListener getToggleListener() {
            if (toggleListener == null) {
                toggleListener = new SectionToggleListener();
            }
            return toggleListener;
        }

        /**
         * Same toggle rules as MemberToggleListener: single-select goes to SelectHelper.selectOne,
         * and multi-select flips membership, repaints the icon and refreshes the bottom bar.
         */
        private class SectionToggleListener implements View.OnClickListener {
            @Override
            public void onClick(View clickBtn) {
                ContactsInfoVO vo = (ContactsInfoVO) clickBtn.getTag(R.id.tag_msg);
                ImageView addmem;
                if (clickBtn.getId() == R.id.iv_addmem) {
                    addmem = (ImageView) clickBtn;
                } else {
                    addmem = (ImageView) clickBtn.findViewById(R.id.iv_addmem);
                }

                if (SelectHelper.isSingleSelect(getIntent())) {
                    SelectHelper.selectOne(vo);
                } else {
                    if (selectedUsers.contains(vo)) {
                        selectedUsers.remove(vo);

                    } else {
                        selectedUsers.add(vo);
                    }

                    if (selectedUsers.contains(vo)) {
                        addmem.setBackgroundResource(R.drawable.addmem_green);
                    } else {
                        addmem.setBackgroundResource(R.drawable.addmem_dark);
                    }

                    selectMembersBottom.setMembers(selectedUsers);
                }
            }
        }

        /**
         * Uses the SectionMemberHolder set as the row's unkeyed tag; a private relation opens the
         * details as coming from contacts.
         */
        final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SectionMemberHolder r = (SectionMemberHolder) v.getTag();
                ContactsInfoVO c = r.contact;
                if (c != null) {
                    ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
                    args.setUserId(c.getUserId());
                    if (ContactHelper.isPrivateRelation(c.getRelation())) {
                        args.setFromContact(true);
                    } else {
                        args.setFromContact(false);
                    }
                    ContactHelper.openContactDetail(getActivity(), args);
                }


            }
        };
    }

    /**
     * Row holder for SectionedMemberAdapter; contact is the user that its itemClickListener opens.
     */
    class SectionMemberHolder {
        ImageView avatar;
        TextView nameView;
        ImageView addIcon;
        ContactsInfoVO contact;
        Button addButton, friendButton;
    }

    /**
     * Holds the activity through a weak reference and does nothing once the activity has been
     * collected.
     */
    class ActivityHandler extends Handler {

        WeakReference<OrganizationListActivity> activityRef;

        ActivityHandler(OrganizationListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            OrganizationListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Handles only messages whose what equals SelectHelper.defaultLimit, as posted by the
            // group-change listener. Their obj is the notice text, which is passed to
            // showGroupChangeInfoDialog.
            if (msg.what == SelectHelper.defaultLimit) {
                String message = (String) msg.obj;
                showGroupChangeInfoDialog(message);
            }


        }
    }
}

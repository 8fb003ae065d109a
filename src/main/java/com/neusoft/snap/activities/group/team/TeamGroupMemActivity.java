/*
 * Shows a team group's members in sections for the leader, the admins and the other members, and
 * lets the leader and admins manage them. loadMembers fetches the list through TalkGroupManager
 * and hands it to MemberListAdapter, which sorts it, groups it on a background thread and swaps
 * the sections in on the UI thread. Each row's buttons depend on whether the current user is the
 * leader, an admin or neither. The leader's transfer button enters editMode, in which a tapped row
 * becomes the new-owner candidate and the title bar's right layout confirms the transfer. When the
 * intent asks for select mode, a bottom bar carries the chosen users back through SelectHelper.
 */
package com.neusoft.snap.activities.group.team;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.ContextMenuDialog;
import com.neusoft.libuicustom.ContextMenuDialog.ContextMenuItem;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ContactHelper.ContactDetailArgs;
import com.neusoft.nmaf.util.ContactHelper.SelectArgs;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.PinnedSectionAdapter;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 群成员管理activity
 *
 */
public class TeamGroupMemActivity extends TeamBaseActivity {

    /**
     * Its left layout acts as back, or as cancel in editMode, and its right layout as add-member,
     * or as confirm in editMode.
     */
    SnapTitleBar titleBar;

    PinnedHeaderListView memberList;

    MemberListAdapter memberAdapter;

    SelectMembersBottomView selectMembersBottom;

    /**
     * Set only from the intent in initData, and selectMembersBottom is looked up only when it is
     * true, so the bottom view field stays null outside select mode.
     */
    boolean selectMode = false;
    /**
     * Holds the most recent delete confirmation; each buildDeleteDialog call replaces it with a
     * new dialog.
     */
    private ConfirmDialog confirmDialog = null;
    /**
     * Read from the "creatorId" extra; compared with the current user to show the right layout,
     * and passed to the adapter as leaderId.
     */
    String creatorId = "";
    String teamName = "";
    String currentUserId = "";
    /**
     * Replaced by reference on each successful load; shareGroup excludes these IDs. While still
     * empty, shareGroup excludes nobody.
     */
    List<ContactsInfoVO> members = new ArrayList<ContactsInfoVO>();
    /**
     * True while a new owner is being picked: set by enterEditListener, cleared by the left
     * title-bar click, and read by getItemView to switch row behaviour.
     */
    boolean editMode = false;
    /**
     * Starts as an empty object rather than null, so the confirm click also needs selectedGroup
     * and selectedChild to be at least 0 before it transfers.
     */
    private ContactsInfoVO selectedMember = new ContactsInfoVO();
    /**
     * Section and item index of the row picked in editMode; -1 means nothing is picked. Cancelling
     * edit mode resets both.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;
    /**
     * Replaced in loadSelectedUsers by the intent's list and handed to
     * SelectHelper.confirmSelection when the save button is pressed.
     */
    private ArrayList<ContactsInfoVO> selectedUsers = new ArrayList<ContactsInfoVO>();
    private ArrayList<String> selectedNames = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initListeners and initData, because both use titleBar and
        // loadMembers uses memberAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkgroupmem_layout);
        initViews();
        initListeners();
        initData();
    }

    public void initViews() {
        // The side bar index in the shared layout is not used on this screen.
        findViewById(R.id.sidrbar).setVisibility(View.GONE);
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.member_manager));
        // Stays hidden until initData or loadMembers finds that the current user is the creator or
        // an admin.
        titleBar.hideRightLayout();
        memberList = (PinnedHeaderListView) findViewById(R.id.groupmember_list);
        // The adapter starts with no sections, so the list is blank until buildGroups posts its
        // first result.
        memberAdapter = new MemberListAdapter(getActivity());
        memberList.setAdapter(memberAdapter);
    }

    public void initListeners() {
        titleBar.setLeftLayoutClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In editMode the left button cancels the transfer choice and restores the normal
                // icons; otherwise it closes the screen.
                if (editMode) {
                    editMode = false;
                    titleBar.hideLeftText();
                    titleBar.clearRightText();
                    // Clearing the indices makes the next edit session start with no ticked row,
                    // and makes a confirm click do nothing until a row is picked.
                    selectedChild = -1;
                    selectedGroup = -1;
                    titleBar.setLeftLayoutDrawable(ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.back_im,
                            null));
                    titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.ticon_add,
                            null));
                    // Re-rendering lets getItemView restore the enabled buttons and normal click
                    // listeners on every visible row.
                    if (memberAdapter != null) {
                        memberAdapter.notifyDataSetChanged();
                    }
                } else {
                    TeamGroupMemActivity.this.finish();
                }
            }
        });
        titleBar.setRightLayoutClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (editMode) {
                    // A row is recorded only by selectItem, which ignores the current user's own
                    // row, so a confirm with nothing picked sends no request.
                    if (selectedGroup >= 0 && selectedChild >= 0
                            && selectedMember != null) {
                        transferOwner(teamId,
                                selectedMember.getUserId());
                    }

                } else {
                    // Outside editMode the right layout opens the add-member picker.
                    shareGroup();
                }
            }
        });
    }

    public void initData() {
        // In select mode the screen also acts as one step of a multi-screen user selection managed
        // by SelectHelper.
        selectMode = SelectHelper.isSelectMode(getIntent());
        if (selectMode) {
            selectMembersBottom = (SelectMembersBottomView) findViewById(R.id.selectMembersBottom);
            SelectHelper.pushActivity(this);
            loadSelectedUsers();
            selectMembersBottom
                    .setSaveButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The typed list is passed through a raw ArrayList to
                                // confirmSelection; any exception is printed and swallowed, so a
                                // failed confirm leaves the screen as it is.
                                ArrayList userVOs = selectedUsers;
                                SelectHelper.confirmSelection(getActivity(),
                                        userVOs, selectMembersBottom);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            selectMembersBottom
                    .setOnItemClickListener(new StretchedListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(StretchedListView parent,
                                                View view, int position, long id) {

                        }
                    });

        }

        // equals is called on this value, so it must be non-null; a null creatorId simply compares
        // unequal and hides the right layout.
        currentUserId = UserConfigManager.getInstance().getUserId4();
        teamId = getIntent().getStringExtra("TEAM_TEAM_ID");
        teamName = getIntent().getStringExtra("TEAM_TEAM_NAME");
        creatorId = getIntent().getStringExtra("creatorId");
        // Only the creator sees the right layout at this point; loadMembers can also show it for
        // an admin, and neither path hides it again.
        if (currentUserId.equals(creatorId)) {
            titleBar.showRightLayout();
        } else {
            titleBar.hideRightLayout();
        }
        // Must come after teamId is read, since the member request uses it.
        loadMembers();

    }

    private void transferOwner(final String groupId, final String userId) {
        // Without a network it only shows a toast: no loading indicator and no request.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            showLoading();
            RequestParams params = new RequestParams();
            params.put("groupId", groupId);
            params.put("userId", userId);
            // A GET to group/creator/transfer with groupId and the chosen userId; hideLoading runs
            // on both success and failure.
            ApiClient.getWithTenant(
                    ApiUrls.getImUrl() + "group/creator/transfer",
                    params,
                    new JsonResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                            hideLoading();
                            String code = JsonUtils.getString(response, "code");
                            String msg = JsonUtils.getString(response, "msg");
                            // Only the string code "0" counts as success; any other code shows the
                            // server's msg text.
                            if (TextUtils.equals("0", code)) {

                                ToastUtils.showToast(getActivity(), "群主转让成功");
                                // On success, every activity on ActivityStack except
                                // MainTabActivity instances is finished, this one included, so the
                                // user lands back on the main tab.
                                List<Activity> activities = ActivityStack
                                        .getInstance().getActivities();
                                if (activities != null) {
                                    for (Activity activity : activities) {
                                        if (!(activity instanceof MainTabActivity)) {
                                            activity.finish();
                                        }
                                    }
                                }
                            } else {
                                ToastUtils.showToast(getActivity(), msg);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String responseBody) {
                            super.onFailure(e, responseBody);
                            hideLoading();
                            // Transport failures show a fixed failure toast rather than server
                            // text.
                            ToastUtils.showToast(getActivity(), "群主转让失败");
                        }
                    });
        }
    }

    private void shareGroup() {
        // Builds the add-member picker arguments: the group id and name, with creatorId passed as
        // the name value as it stands.
        SelectArgs args = new SelectArgs();
        args.setName(creatorId);
        // Every currently loaded member is excluded so they can't be picked again.
        args.setExcludeUserIds(getSelectedUserIds());
        args.setGroupId(teamId);
        args.setRemark(teamName);
        ContactHelper.startAddMemberSelect(getActivity(), args);
        // 清楚群头像缓存
        ClickUtils.refreshImageCache(ApiUrls.getDiscussionGroupAvatarUrl(teamId));
    }

    /**
     * Despite its name, it returns the IDs of all loaded members, not a selection; it returns an
     * empty list when members is null or empty.
     */
    private ArrayList<String> getSelectedUserIds() {
        ArrayList<String> ids = new ArrayList<String>();
        if (members == null || members.isEmpty()) {
            return ids;
        }
        for (ContactsInfoVO userVO : members) {
            ids.add(userVO.getUserId());
        }
        return ids;
    }

    /**
     * Returns true only if some entry with this userId has the teamAdmin flag; a null list or
     * empty userId gives false. For example, if "u1" appears once with teamAdmin false, the loop
     * finds no admin entry and returns false.
     */
    public boolean isTeamAdmin(List<ContactsInfoVO> mems, String userId) {
        if (mems == null || TextUtils.isEmpty(userId)) {
            return false;
        }
        for (ContactsInfoVO mem : mems) {
            if (TextUtils.equals(userId, mem.getUserId())) {
                if (mem.getTeamAdmin()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadMembers() {
        showLoading();
        // The loading indicator is hidden in both callbacks before anything else runs.
        TalkGroupManager.getInstance().loadTeamMembers(teamId, new ImCallback() {
            @Override
            public void onSuccess(Object data) {
                hideLoading();
                try {
                    // The casts are unchecked. An exception here, such as a missing "list" entry
                    // reaching setData, is printed and swallowed, so the adapter may keep its
                    // previous sections.
                    Map<String, Object> jsonMap = (Map<String, Object>) data;
                    members = (List<ContactsInfoVO>) jsonMap.get("list");
                    // Admins also get the right layout, besides the creator shown it in initData.
                    if (isTeamAdmin(members, currentUserId)) {
                        titleBar.showRightLayout();
                    }
                    // The adapter copies the list and rebuilds its sections asynchronously, so
                    // rows update a moment later.
                    memberAdapter.setData(members, creatorId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int status, String msg) {
                hideLoading();
                ToastUtils.showToast(getActivity(), msg);
            }
        });
    }

    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent event) {
        // Exit events for other groups are ignored; for this team the reason text is passed to
        // showGroupChangeInfoDialog.
        String msg = (String) event.getData("group_exit_reason_msg");
        String groupId = (String) event.getData("groupId");
        if (TextUtils.equals(groupId, teamId)) {
            showGroupChangeInfoDialog(msg);
        }
    }

    @UIEventHandler(UIEventType.GroupNameChangeMsg)
    public void eventOnGroupNameChange(UIEvent event) {
        String groupId = (String) event.getData("groupId");
        String newName = (String) event.getData("group_new_name");
    }

    @UIEventHandler(UIEventType.GroupMemChangeMsg)
    public void eventOnGroupMemChange(UIEvent event) {
        // Any membership change for this team triggers a full reload from the server; other
        // groups' events are ignored.
        String groupId = (String) event.getData("groupId");
        if (TextUtils.equals(groupId, teamId)) {
            loadMembers();
        }
    }

    /**
     * 加载已选择的用户
     */
    private void loadSelectedUsers() {
        // A prior selection carried in from the previous selection screen under "mySelectUserVOs".
        selectedUsers = getIntent()
                .getParcelableArrayListExtra("mySelectUserVOs");
        // Null becomes an empty list, so the bottom view and confirmSelection always receive a
        // list.
        if (selectedUsers == null) {
            selectedUsers = new ArrayList<ContactsInfoVO>();
        }
        selectMembersBottom.setMembers(selectedUsers);
    }

    /**
     * 群成员列表适配器
     */
    public class MemberListAdapter extends PinnedSectionAdapter {
        /**
         * The creator id from setData; it decides the leader section, the leader icon, the button
         * rules and the first sort position.
         */
        private String leaderId;
        /**
         * The adapter's own copy of the members, sorted in place by buildGroups.
         */
        private List<ContactsInfoVO> members = new ArrayList<ContactsInfoVO>();
        /**
         * Sections in display order. Only the UI-thread runnable in buildGroups replaces the whole
         * list, and nothing mutates it in place.
         */
        private List<MemberGroup> groups = new ArrayList<MemberGroup>();
        private Context context;
        /**
         * Set in buildGroups' background loop from the current user's entry and read by
         * getItemView; it keeps its old value if the current user is missing from the list.
         */
        private boolean isCurrentAdmin = false;
        private String[] sectionTitles = new String[]{};
        /**
         * Attached only to the transfer button, which is visible only on the leader's own row. It
         * turns the title bar into cancel and confirm, with confirm grayed until a row is picked,
         * then sets editMode.
         */
        private OnClickListener enterEditListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                ContactsInfoVO contact = (ContactsInfoVO) v.getTag(R.id.tag_msg);
                if (contact == null) {
                    return;
                }
                titleBar.setRightLayoutText(getActivity().getString(
                        R.string.sure));
                titleBar.setRightLayoutTextColor(getResources().getColor(
                        R.color.button_gray));
                titleBar.setLeftLayoutText(getActivity().getString(
                        R.string.cancel));
                editMode = true;
                // Re-rendering switches every visible row to selection behaviour with disabled
                // buttons.
                notifyDataSetChanged();
                ClickUtils
                        .refreshImageCache(ApiUrls
                                .getDiscussionGroupAvatarUrl(teamId));
            }
        };

        /**
         * itemClickListener opens a member's contact details, and menuClickListener opens the
         * manage menu; both find the member through the view's tag_msg tag.
         */
        ChatClickListener itemClickListener = new ChatClickListener();
        MenuClickListener menuClickListener = new MenuClickListener();

        public MemberListAdapter(Context context) {
            super();
            this.context = context;
        }

        /**
         * mems must not be null, since addAll runs on it; the previous contents are cleared first.
         */
        public void setData(List<ContactsInfoVO> mems, String leaderId) {
            members.clear();
            members.addAll(mems);
            this.leaderId = leaderId;
            buildGroups();
        }

        @Override
        public Object getItemInSection(int sectionIndex, int itemIndex) {
            // Index lookups go straight into groups, so indices must come from the current groups
            // list.
            return groups.get(sectionIndex).getMembers().get(itemIndex);
        }

        @Override
        public long getItemIdInSection(int sectionIndex, int itemIndex) {
            // The ID is only the index within its section, so IDs repeat across sections.
            return itemIndex;
        }

        @Override
        public int computeSectionCount() {
            return groups.size();
        }

        @Override
        public int getItemCountInSection(int sectionIndex) {
            // Guards the lookup when no sections have been built yet.
            return groups.isEmpty() ? 0
                    : groups.get(sectionIndex).getMembers().size();
        }

        @Override
        public View getItemView(final int sectionIndex,
                                final int itemIndex,
                                View convertView,
                                ViewGroup parent) {
            // Rows are inflated once and then recycled. Because a recycled view keeps its last
            // state, every branch below must set each visibility, background and listener again.
            if (convertView == null) {
                convertView = android.view.View.inflate(context,
                        R.layout.item_team_group_mem,
                        null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.avatar = (CircleImageView) convertView
                        .findViewById(R.id.user_icon);
                viewHolder.roleIcon = (ImageView) convertView
                        .findViewById(R.id.roleImageView);
                viewHolder.nameView = (TextView) convertView
                        .findViewById(R.id.user_name);
                viewHolder.posView = (TextView) convertView
                        .findViewById(R.id.user_pos);
                viewHolder.companyView = (TextView) convertView
                        .findViewById(R.id.user_company);
                viewHolder.manageButton = (Button) convertView
                        .findViewById(R.id.btn_team_group_manager);
                viewHolder.transferButton = (Button) convertView
                        .findViewById(R.id.btn_team_group_creator_transfer);
                viewHolder.selectIcon = (ImageView) convertView
                        .findViewById(R.id.iv_selectmem);
                convertView.setTag(viewHolder);
                convertView.setBackgroundColor(Color.WHITE);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            ContactsInfoVO member = groups
                    .get(sectionIndex).getMembers().get(itemIndex);
            holder.nameView.setText(member.getName());

            String pos = member.getPos();
            if (TextUtils.isEmpty(pos)) {
                // An empty position falls back to a default string resource.
                pos = TeamGroupMemActivity.this.getActivity().getResources().getString(R.string.team_group_mem_info_default_pos);
            }
            holder.posView.setText(pos);

            String company = member.getCompany();
            if (TextUtils.isEmpty(company)) {
                // An empty company falls back to the same default resource used for the position.
                company = TeamGroupMemActivity.this.getActivity().getResources().getString(R.string.team_group_mem_info_default_pos);
            }
            holder.companyView.setText(company);

            // 加载头像
            String photoUrl = ApiUrls.getMiddleAvatarUrl(member.getUserId());
            // Memory and disk caching are both off, so each bind requests the avatar again and
            // shows current images.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false).cacheOnDisk(false)
                    .build();
            ImageLoader.getInstance().displayImage(photoUrl, holder.avatar,
                    options);
            String selfId = UserConfigManager.getInstance().getUserId4();
            // 管理员和群主
            if (member.getUserId().equals(leaderId)) {
                holder.roleIcon.setVisibility(View.VISIBLE);
                holder.roleIcon
                        .setBackgroundResource(R.drawable.team_group_headman);
            } else if (member.getTeamAdmin()) {
                holder.roleIcon.setVisibility(View.VISIBLE);
                holder.roleIcon
                        .setBackgroundResource(R.drawable.team_group_manager);
            } else {
                holder.roleIcon.setVisibility(View.INVISIBLE);
            }
            // 决定操作按钮
            if (selfId.equals(leaderId)) {// 自己为群主
                if (member.getUserId().equals(selfId)) {// 是自己
                    holder.transferButton.setVisibility(View.VISIBLE);
                    holder.manageButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.transferButton.setVisibility(View.INVISIBLE);
                    holder.manageButton.setVisibility(View.VISIBLE);
                }

            } else if (isCurrentAdmin) {// 自己为管理员
                holder.transferButton.setVisibility(View.INVISIBLE);
                if (member.getUserId().equals(leaderId)
                        || member.getUserId().equals(selfId)) {
                    holder.manageButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.manageButton.setVisibility(View.VISIBLE);
                }
            } else {
                holder.transferButton.setVisibility(View.INVISIBLE);
                holder.manageButton.setVisibility(View.INVISIBLE);
            }
            if (editMode) {
                // Only the picked row shows the tick, and never the leader's row.
                if (selectedChild >= 0 && selectedGroup >= 0
                        && sectionIndex == selectedGroup
                        && itemIndex == selectedChild
                        && !TextUtils.equals(leaderId, member.getUserId())) {
                    holder.selectIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.selectIcon.setVisibility(View.INVISIBLE);
                }
                holder.manageButton
                        .setBackgroundDrawable(getResources()
                                .getDrawable(
                                        R.drawable.btn_item_right_disable_selector));
                holder.transferButton
                        .setBackgroundDrawable(getResources()
                                .getDrawable(
                                        R.drawable.btn_item_right_disable_selector));
                // In editMode both buttons are disabled and their listeners removed, so a tap
                // anywhere on the row selects it.
                holder.manageButton.setEnabled(false);
                holder.transferButton.setEnabled(false);
                holder.manageButton.setOnClickListener(null);
                holder.transferButton.setOnClickListener(null);
                // selectItem reads the member back from this tag on the clicked view.
                convertView.setTag(R.id.tag_msg, member);
                // A new listener is made on each bind, so a recycled row reports the indices of
                // its current position.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectItem(v, sectionIndex, itemIndex);
                    }
                });
            } else {
                // GONE here, unlike INVISIBLE in editMode, so outside editMode the tick takes no
                // space.
                holder.selectIcon.setVisibility(View.GONE);
                holder.manageButton.setEnabled(true);
                holder.transferButton.setEnabled(true);
                holder.manageButton
                        .setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.btn_team_group_member_right_bg));
                holder.transferButton
                        .setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.btn_item_right_red_selector));
                // Each button carries its row's member, so the shared listener instances know
                // which row was tapped.
                holder.manageButton.setTag(R.id.tag_msg, member);
                holder.manageButton.setOnClickListener(menuClickListener);
                holder.transferButton.setTag(R.id.tag_msg, member);
                holder.transferButton.setOnClickListener(enterEditListener);
                // The row itself opens the member's contact details outside editMode.
                convertView.setTag(R.id.tag_msg, member);
                convertView.setOnClickListener(itemClickListener);
            }
            return convertView;
        }

        @Override
        public View getSectionView(int sectionIndex,
                                   View convertView,
                                   ViewGroup parent) {
            // Inflates a new groups_list_null_head header on each call, whatever the section's
            // item count.
            View v = null;
            int count = getItemCountInSection(sectionIndex);
            if (count > 0) {
                v = LayoutInflater.from(context).inflate(
                        R.layout.groups_list_null_head, null);
            } else {
                v = LayoutInflater.from(context).inflate(
                        R.layout.groups_list_null_head, null);
            }
            return v;
        }

        private void selectItem(View v,
                                final int sectionIndex,
                                final int itemIndex) {
            // The row's tag holds the member; if it is missing, nothing changes.
            selectedMember = (ContactsInfoVO) v.getTag(R.id.tag_msg);
            if (selectedMember == null) {
                return;
            }

            String selfId = UserConfigManager.getInstance().getUserId4();

            // 不能选择自己
            if (TextUtils.equals(selectedMember.getUserId(), selfId)) {
                return;
            } else {
                // Purple confirm text signals that a candidate is picked; the indices are recorded
                // and the list re-rendered so the tick moves.
                titleBar.setRightLayoutTextColor(getResources().getColor(
                        R.color.common_title_purple));
                selectedGroup = sectionIndex;
                selectedChild = itemIndex;
                notifyDataSetChanged();
            }

        }

        private void buildGroups() {
            // Sorting runs on the calling thread. The copy then handed to the background thread is
            // a snapshot, so a later setData clearing members does not disturb the grouping loop.
            Collections.sort(members, memberOrder);
            final List<ContactsInfoVO> sortedMembers = new ArrayList<ContactsInfoVO>(members);
            final List<MemberGroup> newGroups = new ArrayList<MemberGroup>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // LinkedHashMap keeps labels in first-seen order. Because of the sort,
                    // sections come out as leader, admins, members. For example, sorted [leader A,
                    // admin B, member C, member D] gives team_leader [A], admin [B] and
                    // team_menber [C, D], and a role with nobody in it gets no section.
                    Map<String, List<ContactsInfoVO>> groupMap = new LinkedHashMap<String, List<ContactsInfoVO>>();
                    for (ContactsInfoVO member : sortedMembers) {
                        String name;
                        if (member.getUserId().equals(leaderId)) {
                            name = getString(R.string.team_leader);
                        } else if (member.getTeamAdmin()) {
                            name = getString(R.string.admin);
                        } else {
                            name = getString(R.string.team_menber);
                        }

                        List<ContactsInfoVO> infos = groupMap.get(name);
                        if (infos == null) {
                            infos = new ArrayList<ContactsInfoVO>();
                            groupMap.put(name, infos);
                        }

                        infos.add(member);
                        // Records whether the current user is an admin, for getItemView's button
                        // rules.
                        if (member.getUserId().equals(
                                UserConfigManager.getInstance().getUserId4())) {
                            isCurrentAdmin = member.getTeamAdmin();

                        }
                    }

                    List<String> groupToEndList = new ArrayList<String>(
                            groupMap.keySet());

                    for (String group : groupToEndList) {
                        MemberGroup memGroup = new MemberGroup();
                        memGroup.setName(group);
                        memGroup.setMembers(groupMap.get(group));
                        newGroups.add(memGroup);
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            groups = newGroups;
                            notifyDataSetChanged();
                        }
                    });
                }
            }).start();

        }

        /**
         * Puts the leader first and admins ahead of other members; all other pairs compare as 0.
         * Collections.sort is stable, so the server order is kept within each role. For example,
         * compare(admin B, leader A) hits the rt-is-leader branch and returns 1, so B goes after
         * A.
         */
        Comparator<ContactsInfoVO> memberOrder = new Comparator<ContactsInfoVO>() {

            @Override
            public int compare(ContactsInfoVO lt, ContactsInfoVO rt) {
                int order = -1;
                if (lt.getUserId().equals(leaderId)) {
                    order = -1;
                } else if (rt.getUserId().equals(leaderId)) {
                    order = 1;
                } else if (lt.getTeamAdmin() && !rt.getTeamAdmin()) {
                    order = -1;
                } else if (rt.getTeamAdmin() && !lt.getTeamAdmin()) {
                    order = 1;
                } else {
                    order = 0;
                }
                return order;
            }

        };

        /**
         * One section: a role label and the members under it; the count and item methods read its
         * list.
         */
        private class MemberGroup {
            private String groupName;
            private List<ContactsInfoVO> members = new ArrayList<ContactsInfoVO>();

            public void setName(String name) {
                groupName = name;
            }

            public List<ContactsInfoVO> getMembers() {
                return members;
            }

            public void setMembers(List<ContactsInfoVO> members) {
                this.members = members;
            }
        }

        /**
         * Caches the row's views, found once when the row is inflated.
         */
        class ViewHolder {
            CircleImageView avatar;
            ImageView roleIcon;
            TextView nameView;
            TextView posView;
            TextView companyView;
            Button manageButton;
            Button transferButton;
            ImageView selectIcon;
        }

        /**
         * Confirming removes the member through ContactHelper. On success it reloads the whole
         * list from the server and refreshes the cached group avatar, and on failure it shows the
         * server message.
         */
        private ConfirmDialog buildDeleteDialog(final ContactsInfoVO member) {
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setMessage(R.string.confirm_delete_mem);
            confirmDialog.setTitle(R.string.confirm_tip);
            confirmDialog.setOnConfirmListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showLoading();
                    ContactHelper.removeTeamMember(teamId,
                            member.getUserId(),
                            new ImCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    hideLoading();
                                    ToastUtils.showToast(getActivity(),
                                            getString(R.string.has_move_member));
                                    loadMembers();
                                    ClickUtils.refreshImageCache(ApiUrls
                                            .getDiscussionGroupAvatarUrl(teamId));
                                }

                                @Override
                                public void onFailure(int status, String msg) {
                                    hideLoading();
                                    ToastUtils.showToast(getActivity(), msg);
                                }
                            });
                }

            });
            return confirmDialog;
        }

        private class ChatClickListener implements OnClickListener {

            @Override
            public void onClick(View v) {
                // Reads the member from the row's tag and opens their contact details with
                // fromContact false.
                ContactsInfoVO member = (ContactsInfoVO) v
                        .getTag(R.id.tag_msg);

                ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
                args.setUserId(member.getUserId());
                args.setFromContact(false);
                ContactHelper.openContactDetail(getActivity(), args);
            }

        }

        private class MenuClickListener implements OnClickListener {

            @Override
            public void onClick(View v) {
                // Fast repeated taps are ignored, so only one menu opens.
                if (!ClickUtils.isFastDoubleClick()) {
                    ContactsInfoVO member = (ContactsInfoVO) v
                            .getTag(R.id.tag_msg);
                    // Admin rows get the menu offering cancel-admin; other rows get set-admin.
                    if (member.getTeamAdmin()) {
                        showAdminMenu(member);
                    } else {
                        showMemberMenu(member);
                    }
                }

            }

        }

        private void showAdminMenu(final ContactsInfoVO member) {
            // 管理员操作
            List<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
            // Delete, cancel admin, then a plain cancel entry whose null listener only closes the
            // menu.
            items.add(new ContextMenuItem(
                    getString(R.string.team_group_mem_delete),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            buildDeleteDialog(member).show();
                        }
                    }));
            items.add(new ContextMenuItem(
                    getString(R.string.team_group_mem_cancle_admin),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cancelAdmin(member);
                        }
                    }));
            items.add(new ContextMenuItem(
                    getString(R.string.cancel_button),
                    null));
            if (items.size() > 0) {
                ContextMenuDialog menu = new ContextMenuDialog(getActivity());
                for (ContextMenuItem item : items) {
                    menu.addItem(item);
                }
                menu.layoutItems();
                menu.show();
            }
        }

        private void showMemberMenu(final ContactsInfoVO member) {
            // 普通成员操作
            List<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
            // Delete, set admin, then a plain cancel entry with no action.
            items.add(new ContextMenuItem(
                    getString(R.string.team_group_mem_delete),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            buildDeleteDialog(member).show();
                        }
                    }));
            items.add(new ContextMenuItem(
                    getString(R.string.team_group_mem_set_admin),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            setAdmin(member);
                        }
                    }));
            items.add(new ContextMenuItem(
                    getString(R.string.cancel_button),
                    null));
            if (items.size() > 0) {
                ContextMenuDialog menu = new ContextMenuDialog(getActivity());
                for (ContextMenuItem item : items) {
                    menu.addItem(item);
                }
                menu.layoutItems();
                menu.show();
            }
        }

        /**
         * On success it flips the flag on the same member object the adapter holds and rebuilds
         * sections locally, moving the member into the admin section without a server reload.
         */
        public void setAdmin(final ContactsInfoVO member) {
            showLoading();
            ContactHelper.setTeamAdmin(teamId,
                    member.getUserId(),
                    new ImCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            hideLoading();
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.set_admin_success));
                            member.setTeamAdmin(true);
                            buildGroups();
                            ClickUtils
                                    .refreshImageCache(ApiUrls
                                            .getDiscussionGroupAvatarUrl(teamId));
                        }

                        @Override
                        public void onFailure(int status, String msg) {
                            hideLoading();
                            ToastUtils.showToast(getActivity(), msg);
                        }
                    });
        }

        /**
         * The mirror of setAdmin: on success it clears the local flag and rebuilds, moving the
         * member back to the ordinary section.
         */
        public void cancelAdmin(final ContactsInfoVO member) {
            showLoading();
            ContactHelper.cancelTeamAdmin(teamId,
                    member.getUserId(),
                    new ImCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            hideLoading();
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.cancel_admin_success));
                            member.setTeamAdmin(false);
                            buildGroups();
                            ClickUtils
                                    .refreshImageCache(ApiUrls
                                            .getDiscussionGroupAvatarUrl(teamId));
                        }

                        @Override
                        public void onFailure(int status, String msg) {
                            hideLoading();
                            ToastUtils.showToast(getActivity(), msg);
                        }
                    });
        }
    }
}

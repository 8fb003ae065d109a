/*
 * Shows the members of one IM group as a searchable list grouped by first letter, with the group
 * creator in a section of its own at the top. It runs either as a member browser, where tapping a
 * row opens contact details and the creator may remove members, or as a picker when SelectHelper
 * reports select mode in the launching intent. onCreate reads the group id, creator id and options
 * from the intent, builds the views, subscribes to the group's change topic and loads members
 * through TalkGroupManager into allMembers. filterMembers rebuilds the sections on a worker thread
 * and hands them to MemberHandler, whose message 1 pushes them into MemberAdapter; messages 2 and
 * 3 update the title or show a dialog for group changes. In select mode, selectedMembers is shared
 * by the row buttons, the bottom bar and the result intent returned on back or a left title tap.
 */
package com.neusoft.snap.activities.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.PinyinUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.PinnedSectionAdapter;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 群组成员列表页面
 */
public class TalkGroupMemActivity extends NmafFragmentActivity {

    /**
     * 标题
     */
    SnapTitleBar titleBar;

    /**
     * 存储添加的成员
     */
    SelectMembersBottomView bottomView;

    /**
     * 成员列表
     */
    private PinnedHeaderListView memberList;

    /**
     * 边侧栏
     */
    private SideBar sideBar;

    /**
     * 无群组成员提示
     */
    private TextView emptyView;

    /**
     * 搜索群组成员
     */
    private SearchEditText searchEdit;

    /**
     * IM客户端
     */
    private ImManager imClient;

    /**
     * 全部成员列表
     */
    private final ArrayList<ContactsInfoVO> allMembers = new ArrayList<>();

    /**
     * Section适配数组
     */
    private final List<GroupSection> sections = new ArrayList<>();

    /**
     * 界面更新的Handler
     */
    private MemberHandler handler = new MemberHandler(this);

    /**
     * 成员头像Options
     */
    private DisplayImageOptions avatarOptions;

    /**
     * @全体成员的头部row
     */
    private View headerView;

    /**
     * 适配器
     */
    private MemberAdapter adapter;

    /**
     * 群Id
     */
    private String groupId = "";

    /**
     * 创建者Id
     */
    private String creatorId = "";

    /**
     * 群名称
     */
    private String groupName = "";

    /**
     * 自定义的标题
     */
    private String myTitle = "";

    /**
     * 页面弹窗
     */
    private ConfirmDialog confirmDialog;

    /**
     * 群组消息，如群组成员增加减少等
     */
    private ImTopicListener topicListener = new ImTopicListener() {
        // The topic is rebuilt on every call from the group-change prefix plus groupId. The
        // listener object exists before onCreate, so it matters that groupId is read from the
        // intent before registerSubscriber runs.
        @Override
        public String getTopic() {
            return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
        }

        @Override
        public void onStringMessage(String topic) {

        }

        // Each branch only queues a message on handler and never touches views directly;
        // MemberHandler does the view work.
        @Override
        public void onMessage(ImMessage message) {
            String currentId = UserConfigManager.getInstance().getCurrentUser().getUserId();
            // Only messages for this group's change topic are handled; anything else delivered to
            // the listener is ignored.
            if (message.getTopic().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr()+groupId)) {
                String changeType = message.getBody().getType();
                String changeId = message.getBody().getValue();
                // The "dissolved", "user" and "name" branches use the body's type, and the body's
                // value carries the member id or the new group name.
                if(changeType.equals("dissolved")) {
                    String text = getString(R.string.title_group_dissolved);
                    Message msg = handler.obtainMessage(3, text);
                    handler.sendMessage(msg);
                } else if (changeType.equals("user")) {
                    String text = "";
                    if(StringUtils.isBlank(changeId)) {
                        text = getString(R.string.title_group_member_changed);
                    } else if (ContactHelper.isSelfId(changeId)) {
                        text = getString(R.string.title_group_removed);
                    } else {
                        text = getString(R.string.title_group_member_changed);
                    }
                    Message msg = handler.obtainMessage(3, text);
                    handler.sendMessage(msg);
                } else if (changeType.equals("name")) {
                    // An empty new name is dropped. Otherwise message 2 carries the name to
                    // updateTitle.
                    if(!changeId.isEmpty()) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = changeId;
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    };

    /**
     * Keeps groupName in step with the title. The null check covers a rename message that arrives
     * before initViews has found the title bar.
     */
    public void updateTitle(String title) {
        this.groupName = title;
        if(titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    /**
     * 选择的人员
     */
    private ArrayList<ContactsInfoVO> selectedMembers = new ArrayList<>();

    /**
     * 排除的人员
     */
    private ArrayList<String> excludeUserIds = null;

    /**
     * 选择模式
     */
    boolean selectMode = false;

    /**
     * Order matters here: selectMode must be known before initViews, which reads it. bottomView
     * and selectedMembers are set up before any row can render. avatarOptions is built before
     * loadGroupMembers, whose rows use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkgroupmem_layout);

        getWindow().setBackgroundDrawableResource(android.R.color.white);

        // 外部传入的群Id
        groupId = getIntent().getStringExtra("groupId");
        creatorId = getIntent().getStringExtra("creatorId");
        groupName = getIntent().getStringExtra("groupName");

        selectMode = SelectHelper.isSelectMode(getIntent());
        if(selectMode) {
            SelectHelper.pushActivity(this);
            bottomView = (SelectMembersBottomView) findViewById(R.id.selectMembersBottom);
            // 逻辑处理已经选择好的成员
            this.loadSelectedMembers();
            bottomView.setSaveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirms with a new list holding the current selections, typed as
                    // SelectBaseVO.
                    SelectHelper.confirmSelection(getActivity(), new ArrayList<SelectBaseVO>(selectedMembers), bottomView); // 确认选择
                }
            });

            bottomView.setOnItemClickListener(new StretchedListView.OnItemClickListener() {
                @Override
                public void onItemClick(StretchedListView parent, View view, int position, long id) {
                    adapter.notifyDataSetChanged();
                    selectedMembers.remove(selectedMembers.get(position));
                    bottomView.setMembers(selectedMembers);
                }
            });
        }

        initViews(); // 初始化UI控件
        // 添加IM的监听控件
        imClient = ImManager.getInstance();
        imClient.registerSubscriber(topicListener);
        // 头像展示
        avatarOptions = new DisplayImageOptions.Builder()
                .showStubImage(0)
                .showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // 加载群成员信息
        loadGroupMembers();
    }

    /**
     * 初始化UI界面
     */
    private void initViews() {
        // A custom title from the intent wins. Without one, loadGroupMembers later sets a title
        // with the member count.
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        myTitle = getIntent().getStringExtra("myTitle");
        if(StringUtils.isNotBlank(myTitle)) {
            titleBar.setTitle(myTitle);
        }
        // Multi-select adds a right-hand action that confirms every entry in allMembers. In select
        // mode these already exclude the excluded ids, and the list is empty until loading
        // succeeds.
        if(selectMode && !SelectHelper.isSingleSelect(getIntent())) {
            titleBar.setRightLayoutText(getString(R.string.add_all_member));
            titleBar.setRightLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectHelper.confirmSelection(getActivity(), new ArrayList<SelectBaseVO>(allMembers), bottomView);
                }
            });
        }
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(); // 页面结束时，结果返回
            }
        });
        memberList = (PinnedHeaderListView) findViewById(R.id.groupmember_list);
        memberList.setDividerHeight(0);
        // Single-select puts a header row above the list. Tapping it selects a synthetic contact
        // made from a fixed prefix, a value from UserConfigManager and the at-all label.
        if(selectMode && SelectHelper.isSingleSelect(getIntent())) { // 单个选择模式
            //绑定事件
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.talkgroupmem_layout_header, null);
            memberList.addHeaderView(headerView); // 添加选择区域
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactsInfoVO selectInfo = new ContactsInfoVO(); // 代表全体成员的联系人
                    selectInfo.setUserId("All+"+UserConfigManager.getInstance().getUserId4());
                    selectInfo.setUserName(getString(R.string.at_all));
                    SelectHelper.selectOne(selectInfo); // 选择该条目
                }
            });
        }
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        searchEdit = (SearchEditText) findViewById(R.id.groupmem_filter_edit);
        adapter = new MemberAdapter();
        memberList.setAdapter(adapter);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 根据输入内容过滤成员
                filterMembers(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        emptyView = (TextView) findViewById(R.id.title_layout_no_groupmember);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                int position = 0; // listadapter的下标
                boolean match = false; // 是否找到匹配的分组
                SideBar.getListChars();
                // Each section before the match adds one row for its header plus its member count,
                // and the matched section adds only its header row. Example: sections creator(1),
                // A(3), B(2) and letter "B" give 1+1=2, then 2+1+3=6, then 6+1=7, so
                // setSelection(7).
                for (int i=0;i<sections.size();i++) { // 检索类型
                    GroupSection memSection = sections.get(i);
                    position++; // 分组头占一行
                    if(StringUtils.isEqual(memSection.getKey(), s)) { // 触发检索的条目校验
                        match = true; // 校验通过，有关联,进行跳出
                        break; // 条目命中跳出
                    } else {
                        List<ContactsInfoVO> members = memSection.getMembers(); // 获取组结果
                        position = position + members.size(); // 记录边+列表的
                    }
                }
                // When no section key equals the touched letter, the list does not move.
                if(match) {
                    memberList.setSelection(position);
                    return;
                }

            }
        });
    }

    /**
     * Keeps its own copy of the sections, which setSections replaces. Each row is addressed as a
     * (section, index within section) pair.
     */
    private class MemberAdapter extends PinnedSectionAdapter {
        /**
         * 分组的集合数组
         */
        private final List<GroupSection> items = new ArrayList<>();

        @Override
        public Object getItemInSection(int sectionIndex, int itemIndex) {
            return items.get(sectionIndex).getMembers().get(itemIndex);
        }

        /**
         * The id is the index inside its section, so the same ids repeat in every section.
         */
        @Override
        public long getItemIdInSection(int sectionIndex, int itemIndex) {
            return itemIndex;
        }

        @Override
        public int computeSectionCount() {
            return items.size();
        }

        @Override
        public int getItemCountInSection(int section) {
            return items.get(section).getMembers().size();
        }

        private final class ViewHolder {
            CircleImageView avatar;
            ImageView addButton;
            TextView nameView;
            View rightImage;
            RelativeLayout rightLayout;
        }

        /**
         * Shared by the remove image and its layout. It reads the member stored under R.id.tag_msg
         * on each bind and asks for confirmation before removing.
         */
        private final View.OnClickListener tagClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactsInfoVO tagVO = (ContactsInfoVO) v.getTag(R.id.tag_msg);
                // 群成员移除事件
                confirmRemoveMember(tagVO);
            }
        };

        /**
         * One listener instance serves every row and every add button. It tells which one it was
         * by the view id.
         */
        ItemClickListener itemClickListener = new ItemClickListener();

        /**
         * Listeners are attached once when a row is inflated, while the member is re-stored in
         * tags on every bind. That way a recycled view always acts on the member it currently
         * shows.
         */
        @Override
        public View getItemView(int section, int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.talkgroupmem_item, null);
                holder.avatar = (CircleImageView) view.findViewById(R.id.departmem_icon);
                holder.addButton = (ImageView) view.findViewById(R.id.iv_addmem);
                holder.nameView = (TextView) view.findViewById(R.id.user_name);
                holder.rightImage = view.findViewById(R.id.right_image);
                holder.rightLayout = (RelativeLayout) view.findViewById(R.id.right_layout);
                holder.rightImage.setOnClickListener(tagClickListener);
                holder.rightLayout.setOnClickListener(tagClickListener);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ContactsInfoVO memberInfo = (ContactsInfoVO) getItemInSection(section, position);
            holder.nameView.setText(memberInfo.getUserName());
            ImageLoader.getInstance().displayImage(memberInfo.getAvatarUrl(), holder.avatar, avatarOptions);
            holder.rightImage.setTag(R.id.tag_msg, memberInfo);
            holder.rightLayout.setTag(R.id.tag_msg, memberInfo);
            // For an excluded member the add button is hidden and its tag and listener are
            // cleared. Its final visibility is then set again by the single- or multi-select check
            // below.
            if (selectMode) {
                holder.rightImage.setVisibility(View.GONE); // 选择模式下不出现移除按钮
                if (getExcludeUserIds().contains(memberInfo.getUserId())) { // 该成员是排除的那一组
                    holder.addButton.setOnClickListener(null);
                    view.setOnClickListener(null);
                    holder.addButton.setTag(R.id.tag_msg, null);
                    view.setTag(R.id.tag_msg, null);
                    holder.addButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.addButton.setVisibility(View.VISIBLE);
                    // The green or dark background reflects whether selectedMembers contains this
                    // member.
                    if(selectedMembers.contains(memberInfo)) {
                        holder.addButton.setBackgroundResource(R.drawable.addmem_green);
                    } else {
                        holder.addButton.setBackgroundResource(R.drawable.addmem_dark);
                    }
                    holder.addButton.setTag(R.id.tag_msg, memberInfo);
                    holder.addButton.setOnClickListener(itemClickListener);
                }
                if(SelectHelper.isSingleSelect(getIntent())) { // 单个选择
                    holder.addButton.setVisibility(View.GONE);
                } else {
                    holder.addButton.setVisibility(View.VISIBLE);
                }
                holder.rightLayout.setVisibility(View.GONE);
                holder.rightImage.setVisibility(View.GONE);
            } else {
                // 当前用户是群的创建者，且该成员不是创建者
                if(creatorId.equals(UserConfigManager.getInstance().getCurrentUser().getUserId()) &&
                        !creatorId.equals(memberInfo.getUserId())) {
                    holder.rightLayout.setVisibility(View.VISIBLE);
                    holder.rightImage.setVisibility(View.VISIBLE);
                } else {
                    holder.rightLayout.setVisibility(View.GONE);
                    holder.rightImage.setVisibility(View.GONE);
                }
                holder.addButton.setVisibility(View.GONE); // 添加按钮不显示
            }
            // Every row gets the member tag and the shared listener at the end of binding. A row
            // tap then toggles selection or opens details.
            view.setTag(R.id.tag_msg, memberInfo);
            view.setOnClickListener(itemClickListener); // item点击事件，查看成员信息详情
            return view;
        }

        /**
         * A section with members gets a header carrying its title; an empty section gets the
         * null-head layout. A new view is inflated on each call and convertView is not reused.
         */
        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            View view;
            if (getItemCountInSection(section) > 0) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.groups_list_head, null);
                final TextView nameView = (TextView) view.findViewById(R.id.group_head_name);
                String groupName = items.get(section).getTitle(); // 获取筛选之后的分组名称
                nameView.setText(groupName);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.groups_list_null_head, null);
            }
            return view;
        }

        /**
         * Copies the given entries, so a later clear of the activity's sections list does not
         * empty the adapter.
         */
        public void setSections(List<GroupSection> itemList) {
            items.clear();
            items.addAll(itemList); // 全量添加进来
            notifyDataSetChanged();
        }

        /**
         * v is either the add button itself or a whole row. For a row, the add button is looked up
         * inside it so its colour can be updated.
         */
        private class ItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                ContactsInfoVO contact = (ContactsInfoVO) v.getTag(R.id.tag_msg);
                // 选择模式
                if(selectMode) {
                    bottomView.setZeroMode(true);
                    ImageView addButton;
                    if(v.getId() == R.id.iv_addmem) {
                        addButton = (ImageView) v;
                    } else {
                        addButton = (ImageView) v.findViewById(R.id.iv_addmem);
                    }
                    // Single-select hands the contact straight to SelectHelper. Multi-select
                    // toggles it in selectedMembers and then refreshes the bottom bar.
                    if(SelectHelper.isSingleSelect(getIntent())) {
                        SelectHelper.selectOne(contact);
                    } else {
                        if(selectedMembers.contains(contact)) {
                            selectedMembers.remove(contact); // 进行移除
                        } else {
                            selectedMembers.add(contact);
                        }
                        // The colour is set from membership after the toggle. For example, a
                        // member that was just added turns green.
                        if(selectedMembers.contains(contact)) {
                            addButton.setBackgroundResource(R.drawable.addmem_green);
                        } else {
                            addButton.setBackgroundResource(R.drawable.addmem_dark);
                        }
                        bottomView.setMembers(selectedMembers);
                    }
                } else {
                    // 点击联系人列表，跳转到联系人信息详情
                    ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
                    args.setUserId(contact.getUserId());
                    args.setFromContact(false);
                    ContactHelper.openContactDetail(getActivity(), args);
                }
            }
        }

    }

    /**
     * 成员分组
     */
    private class GroupSection {
        /**
         * title is the header text. key is what the side bar letters are matched against. The
         * creator section uses an empty key.
         */
        String title;

        String key;

        List<ContactsInfoVO> members = new ArrayList<>();

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public List<ContactsInfoVO> getMembers() {
            return members;
        }

        /**
         * Stores the given list by reference. filterMembers passes the per-letter list from its
         * grouping map.
         */
        public void setMembers(List<ContactsInfoVO> members) {
            this.members = members;
        }

        public void addMember(ContactsInfoVO member) {
            this.members.add(member);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * 群成员信息页面的Handler
     */
    static class MemberHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep a finished activity reachable.
         */
        WeakReference<Activity> activityRef;

        public MemberHandler(Activity currentActivity){
            activityRef = new WeakReference<>(currentActivity);
        }

        /**
         * Message 1 refreshes the adapter from sections, 2 sets a new title from obj, and 3 shows
         * the change dialog with obj as text. The handler is created with the activity, so these
         * run on the activity's main thread.
         */
        @Override
        public void handleMessage(Message msg) {
            TalkGroupMemActivity currentActivity = (TalkGroupMemActivity) this.activityRef.get();
            switch (msg.what) {
                case 1:
                    // The remove flow also sends message 1 with the member as obj. obj is ignored
                    // here and only a refresh happens.
                    currentActivity.adapter.setSections(currentActivity.sections); // 刷新分组数据
                    break;
                case 2:
                    currentActivity.updateTitle((String) msg.obj);
                    break;
                case 3:
                    currentActivity.showGroupChangeInfoDialog((String) msg.obj);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 加载群成员
     */
    private void loadGroupMembers() {
        // The loading indicator is hidden on both success and failure.
        this.showLoading();
        TalkGroupManager.getInstance().loadGroupMembers(this.groupId, new ImCallback() {

            @Override
            public void onSuccess(Object content) {
                hideLoading();
                Map result = (Map) content;
                // The callback result is a map whose "list" entry holds the members.
                List<ContactsInfoVO> members = (List<ContactsInfoVO>) result.get("list");
                // 选择模式下的分组信息处理
                if(selectMode) {
                    List<String> excludeUserIds = getExcludeUserIds(); // 获取排除UserIds,有的话进行排除
                    if(excludeUserIds != null && excludeUserIds.size() > 0) {
                        // The loop walks backwards so a removal never shifts indexes not yet
                        // visited. Example: [a, b, c] with b excluded: i=2 keeps c, i=1 removes b
                        // giving [a, c], i=0 keeps a.
                        for (int i=members.size()-1;i>=0; i--) {
                            ContactsInfoVO memberVO = members.get(i);
                            if(excludeUserIds.contains(memberVO.getUserId())) // 包含这个UserId
                                members.remove(i);
                        }
                    }
                }
                // Members are appended without clearing, so allMembers holds one load's worth as
                // long as loading runs once per activity, as in onCreate.
                allMembers.addAll(members);
                if(StringUtils.isBlank(myTitle)) {
                    titleBar.setTitle(getString(R.string.group_members)+"（"+allMembers.size()+"）");
                }
                // An empty key puts every loaded member into the first set of sections.
                filterMembers("");
            }

            @Override
            public void onFailure(int errorCode, String content) {
                hideLoading();
                ToastUtils.showToast(getActivity(), content);
            }
        });
    }

    /**
     * 搜索过滤指定的内容
     */
    private void filterMembers(final String key) {
        // Each call starts a new thread that reads allMembers and builds sections off the main
        // thread. Only the final swap goes through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 根据名称进行过滤
                List<ContactsInfoVO> filterMembers = new ArrayList<>();
                // With an empty key every member is kept, including those with null names. With a
                // key, null-named members are skipped.
                if (TextUtils.isEmpty(key)) {
                    filterMembers.addAll(allMembers);
                } else {
                    filterMembers.clear();
                    for (ContactsInfoVO member : allMembers) {
                        String name = member.getUserName();

                        if (name != null) {
                            // A member matches when the key occurs in the name, or PinyinUtils'
                            // full pinyin, its initials or its upper-cased full pinyin starts with
                            // the key. These checks are case sensitive apart from the upper-cased
                            // one.
                            if (name.indexOf(key.toString()) != -1
                                    || PinyinUtils.toPinyin(name).startsWith(key.toString())
                                    || PinyinUtils.toPinyinInitials(name).startsWith(key.toString())
                                    || PinyinUtils.toPinyin(name).toUpperCase().startsWith(key.toString())) {
                                filterMembers.add(member);
                            }
                        }
                    }
                }
                // 查找群组创建者
                ContactsInfoVO creatorMember = null;
                // The creator is found by comparing ids with creatorId. Only the first match is
                // taken, and it is removed from the letter groups.
                for (ContactsInfoVO contactsInfoVO : filterMembers) {
                    if(StringUtils.isEqual(contactsInfoVO.getUserId(), creatorId)) {
                        creatorMember = contactsInfoVO;
                        break;
                    }
                }
                // The sections are built in a list of this filter's own and take the place of
                // sections on the UI thread, so filters that run at once never mix their results.
                final List<GroupSection> built = new ArrayList<>();
                if(creatorMember != null) {
                    filterMembers.remove(creatorMember);
                    GroupSection section = new GroupSection(); // 创建者单独作为第一组
                    section.setTitle("群组创建者");
                    section.setKey("");
                    section.addMember(creatorMember);
                    built.add(section);
                }
                // A LinkedHashMap groups members by getUserNameFirstChar. Within a letter, members
                // keep their order from allMembers.
                Map<String, List<ContactsInfoVO>> groupMaps = new LinkedHashMap<>();
                for (ContactsInfoVO member : filterMembers) {
                    String letter = member.getUserNameFirstChar();
                    List<ContactsInfoVO> members = groupMaps.get(letter);
                    if(members == null) {
                        members = new ArrayList<>();
                        groupMaps.put(letter, members);
                    }
                    members.add(member);
                }
                List<String> keys = new ArrayList<>(groupMaps.keySet());
                // "#" sorts after every other key, and other keys use String.compareTo. Example:
                // keys [B, #, A] become [A, B, #].
                Collections.sort(keys, new Comparator() { // 按首字母排序，#排在最后
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareKeys((String) lhs, (String) rhs);
                    }

                    public int compareKeys(String key1, String key2) {
                        if (StringUtils.isEqual(key1, "#")) return 1;
                        if (StringUtils.isEqual(key2, "#")) return -1;
                        return key1.compareTo(key2);
                    }
                });
                for(String key : keys) {
                    // 每个首字母一个分组
                    GroupSection section = new GroupSection();
                    section.setTitle(key);
                    section.setKey(key);
                    section.setMembers(groupMaps.get(key));
                    built.add(section);
                }
                // The swap and the adapter update run on the handler's thread. The adapter then
                // copies the finished sections.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sections.clear();
                        sections.addAll(built);
                        handler.sendEmptyMessage(1); // 进行数据设置
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // 取消订阅的群事件
        imClient.unregisterSubscriber(topicListener);
        super.onDestroy();
    }

    /**
     * 移除群成员
     */
    public void confirmRemoveMember(final ContactsInfoVO member) {
        // On confirm, the remove request is sent with gId and uId. The reply listener waits on a
        // topic key that RandomUtils builds from the remove topic and the same parameter map.
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("确定移除"+member.getUserName()+"吗？");
        confirmDialog.setTitle(R.string.confirm_tip);
        confirmDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Map map = new HashMap<>();
                map.put("gId", groupId);
                map.put("uId", member.getUserId());
                imClient.subscribeWithParams(Constant.Topic.REMOVE_GROUP_MB.getTopicStr(), map, new ImTopicListener() {
                    @Override
                    public String getTopic() {
                        return RandomUtils.buildTopicKey(Constant.Topic.REMOVE_GROUP_MB.getTopicStr(), map);
                    }

                    @Override
                    public void onStringMessage(String topic) {
                    }

                    @Override
                    public void onMessage(ImMessage message) {
                        // Only a reply on this request's key with code "0" is acted on. For any
                        // other code the listener stays registered and the dialog stays open.
                        if(message.getTopic().equals(RandomUtils.buildTopicKey(Constant.Topic.REMOVE_GROUP_MB.getTopicStr(), map)) &&
                                message.getBody().getCode().equals("0")) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = member;
                            // Message 1 first refreshes the adapter with the current sections. The
                            // member disappears once removeMemberById re-filters and that filter's
                            // own message 1 arrives.
                            handler.sendMessage(msg);
                            imClient.unregisterSubscriber(this);
                            // 移除该服务listener,并且关闭dialog
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    removeMemberById(member.getUserId()); // 移除该用户
                                    if(confirmDialog.isShowing())
                                        confirmDialog.dismiss();
                                }
                            });
                        }
                    }
                });
            }
        });
        confirmDialog.show(); // 展示群成员移除选项
    }

    /**
     * 移除该用户Id
     * @param userId
     */
    private void removeMemberById(String userId) {
        // 循环单个查找
        ContactsInfoVO memberToRemove = null;
        for (ContactsInfoVO member : allMembers){
            if(StringUtils.isEqual(member.getUserId(), userId)) {
                memberToRemove = member; break;
            }
        }
        if(memberToRemove != null) {
            allMembers.remove(memberToRemove);
            // 重新搜索
            filterMembers(searchEdit.getText().toString());
        }
    }

    /**
     * 获取排除用户Ids
     * @return
     */
    public ArrayList<String> getExcludeUserIds() {
        // Read lazily from the intent and cached. After the first call it is never null, with an
        // empty list standing in when the extra is missing.
        if(excludeUserIds == null) {
            excludeUserIds = getIntent().getStringArrayListExtra("myExcludeUserIds");
        }
        if(excludeUserIds == null) {
            excludeUserIds = new ArrayList<>();
        }
        return excludeUserIds;
    }

    /**
     * 有结果返回
     */
    private void finishWithResult() {
        // Select mode returns selectedMembers under "mySelectUserVOs" with RESULT_OK; otherwise
        // the activity just finishes.
        if(selectMode) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedMembers);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the title's left button, so a selection is returned
        // either way.
        this.finishWithResult();
    }

    /**
     * 加载已选中的成员
     */
    private void loadSelectedMembers() {
        // Preselections come from the same extra key the result uses, so a caller can pass a
        // previous result back in and keep it. This must run after bottomView is found, since it
        // updates the bar.
        selectedMembers = getIntent().getParcelableArrayListExtra("mySelectUserVOs");
        if(selectedMembers == null) {
            selectedMembers = new ArrayList<>();
        }
        bottomView.setMembers(selectedMembers); // 设置选中的成员
    }

}

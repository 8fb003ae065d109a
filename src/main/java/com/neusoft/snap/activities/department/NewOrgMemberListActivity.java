/*
 * Shows either a department's employees, fetched from "dept/employees/all", or the user's friends
 * from the local database, in a letter-sectioned list with a side letter index and
 * pull-to-refresh. Intent flags pick one of three behaviours: select mode toggles members into a
 * bottom bar and returns them as the result, add-friend mode shows add or already-friend buttons,
 * and the default mode opens contact details on tap. Every load path ends in
 * MemberAdapter.updateMembers, which sorts the members and rebuilds sectionLetters, an array that
 * the adapter and the side bar both read. When SelectHelper has a current tag, the activity
 * subscribes to that group's change topic and posts dialog text through an ActivityHandler, then
 * unsubscribes in onDestroy.
 */
package com.neusoft.snap.activities.department;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.friend.FriendRequestService;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ContactsComparator;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewOrgMemberListActivity extends NmafFragmentActivity {


    private PtrFrameLayout ptrFrame;
    private LoadingHeaderView headerView;

    private PinnedHeaderListView memberList;
    private MemberAdapter memberAdapter;
    private SnapTitleBar titleBar;
    private SideBar sideBar;//排序导航器
    private DisplayImageOptions displayOptions;

    private ContactsComparator comparator;
    /**
     * Created in onCreate on the UI thread, so messages that topicListener posts here are handled
     * on that thread's looper.
     */
    Handler handler;

    /**
     * Stays empty unless SelectHelper has a non-blank current tag and friends-only is off;
     * onDestroy treats a non-blank value as proof that topicListener was registered.
     */
    private String groupId = "";
    private ImManager imManager;
    /**
     * Read from the intent in onCreate; selectMode is checked first in getItemView, so it takes
     * priority over addFriendMode when rows are bound.
     */
    boolean selectMode = false;
    boolean addFriendMode = false;
    boolean showFriendOnly = false;
    SelectMembersBottomView selectMembersBottom;
    /**
     * Replaced by the intent's list in loadSelectedMembers; toggled by SelectClickListener, shown
     * by the bottom bar, checked by getItemView for icon colour, and returned by finishWithResult.
     */
    private ArrayList<ContactsInfoVO> selectedMembers = new ArrayList<>();
    /**
     * Filled lazily by getExcludeUserIds; stays null until the first row is bound in select mode.
     */
    private ArrayList<String> excludeUserIds = null;
    private String tag = NewOrgMemberListActivity.class.getSimpleName();
    // 分段字母索引
    private String[] sectionLetters = new String[0];
    private List<ContactsInfoVO> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_member_list_new);
        // Modes must be read before initViews, because the title and the first load both depend on
        // showFriendOnly.
        selectMode = SelectHelper.isSelectMode(getIntent());
        showFriendOnly = getIntent().getBooleanExtra("ORG_MEM_SHOW_FRIEND_FLAG", false);
        addFriendMode = SelectHelper.isAddFriendMode(getIntent());
        if (selectMode) {
            // Paired with SelectHelper.removeActivity in onDestroy, which runs only under the same
            // selectMode condition.
            SelectHelper.pushActivity(this);
            selectMembersBottom = (SelectMembersBottomView) findViewById(R.id.selectMembersBottom);
            // Needs selectMembersBottom assigned first, because it pushes the initial selection
            // into that view.
            loadSelectedMembers();
            selectMembersBottom.setSaveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList data = selectedMembers;
                    SelectHelper.confirmSelection(getActivity(), data, selectMembersBottom);
                }
            });
            selectMembersBottom.setOnItemClickListener(new StretchedListView.OnItemClickListener() {
                @Override
                public void onItemClick(StretchedListView adapterView, View view, int i, long l) {
                    // Index i comes from the bottom bar's own list, which is selectedMembers;
                    // notifying the adapter turns that member's row icon back to dark.
                    selectedMembers.remove(selectedMembers.get(i));
                    memberAdapter.notifyDataSetChanged();
                    selectMembersBottom.setMembers(selectedMembers);
                }
            });
        }
        // Avatar options: transparent stub while loading, the default person icon for empty or
        // failed URIs, memory and disk caching, and RGB_565, which uses 2 bytes per pixel instead
        // of the 4 of ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.tranparent)
                .showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Must exist before registerSubscriber below, since topicListener posts to it as soon as a
        // matching message arrives.
        handler = new ActivityHandler(this);
        imManager = ImManager.getInstance();
        // Subscribes only when browsing on behalf of a group; friends-only lists never listen for
        // group changes.
        if (StringUtils.isNotBlank(SelectHelper.getCurrentTag()) && !showFriendOnly) {
            groupId = SelectHelper.getCurrentTag();
            imManager.registerSubscriber(topicListener);
        }
        // initViews assigns memberList and ptrFrame, which the adapter setup and both load methods
        // use.
        initViews();
        comparator = new ContactsComparator();
        memberAdapter = new MemberAdapter();
        memberList.setAdapter(memberAdapter);
        //加载成员
        if (showFriendOnly) {
            //从本地数据库加载好友
            loadLocalMembers(true);
        } else {
            //加载远程数据
            loadRemoteMembers(getDeptId(), true);
        }
    }

    /**
     * Read from the intent on every call; returns null when the extra is missing, and that value
     * is passed straight to the request.
     */
    public String getDeptId() {
        return getIntent().getStringExtra("deptId");
    }

    public String getDeptName() {
        return getIntent().getStringExtra("deptName");
    }

    /**
     * Matches messages on the group-change prefix plus groupId and turns each one into dialog text
     * for the handler; getTopic and the check in onMessage build the same string.
     */
    private ImTopicListener topicListener = new ImTopicListener() {
        @Override
        public String getTopic() {
            //订阅地址的前缀+群id
            return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
        }

        @Override
        public void onStringMessage(String channel) {

        }

        @Override
        public void onMessage(ImMessage message) {
            UserConfigManager.getInstance().getCurrentUser().getUserId();
            //校验地址是否匹配
            if (message.getTopic().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
                String msgType = message.getBody().getType();
                String newValue = message.getBody().getValue();
                // A dissolved group always produces the dissolved dialog, regardless of the
                // message value.
                if (msgType.equals("dissolved")) {
                    //群被解散
                    String dialogMessage = getString(R.string.title_group_dissolved);
                    // The what code SelectHelper.defaultLimit is the only one ActivityHandler acts
                    // on; the string travels as msg.obj.
                    Message m = handler.obtainMessage(SelectHelper.defaultLimit, dialogMessage);
                    handler.sendMessage(m);
                } else if (msgType.equals("user")) {
                    String dialogMessage = null;
                    // 判断是否有成员加入或退出
                    if (StringUtils.isBlank(newValue)) {
                        dialogMessage = getString(R.string.title_group_member_changed);
                    } else {
                        if (ContactHelper.isSelfId(newValue)) {
                            // 本人已经被踢出群
                            dialogMessage = getString(R.string.title_group_removed);
                        } else {
                            //其他成员变动
                            dialogMessage = getString(R.string.title_group_member_changed);
                        }
                    }
                    Message m = handler.obtainMessage(SelectHelper.defaultLimit, dialogMessage);
                    handler.sendMessage(m);
                } else if (msgType.equals("name")) {
                    if (!newValue.isEmpty()) {
                        //群名称发生变化，此处不做处理
                    }
                }
            }
        }
    };

    /**
     * Binds the title bar, list, side bar and pull-to-refresh frame; onCreate calls it before
     * creating the adapter, so the side bar listener guards against a null memberAdapter.
     */
    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar's left button behaves like back, so select mode still returns its
                // selection.
                finishWithResult();
            }
        });
        if (showFriendOnly) {
            titleBar.setTitle(getString(R.string.my_friend));
        } else {
            titleBar.setTitle(getDeptName());
        }

        ptrFrame = (PtrFrameLayout) findViewById(R.id.org_member_ptr);
        memberList = (PinnedHeaderListView) findViewById(R.id.org_member_list);
        sideBar = (SideBar) findViewById(R.id.side_bar);
        // 字母的点击监听事件
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (memberAdapter != null) {
                    boolean findSection = false;
                    int section = 0;
                    // 在注释adapter中存在sortLetter,分段依据，索引也是按adapter中分段来进行的
                    for (int i = 0; i < sectionLetters.length; i++) {
                        if (s.equals(sectionLetters[i])) {
                            findSection = true;
                            section = i;
                        }
                    }
                    // 如果在sortLetter中找到相应的字母索引
                    if (findSection) {
                        int position = 0;
                        // Each earlier section takes its member rows plus one header row. Example:
                        // sections A with 3 and B with 2 members; touching C gives (3+1)+(2+1)=7,
                        // the row index of C's header.
                        for (int j = 0; j < section; j++) {
                            position += memberAdapter.getItemCountInSection(j) + 1;
                        }
                        memberList.setSelection(position);
                    }
                }
            }
        });
        // The header is both the shown view and a UI handler of the frame, so it receives the
        // frame's pull and refresh state changes.
        headerView = new LoadingHeaderView(getActivity());

        ptrFrame.setResistance(1.7f);
        ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrame.setDurationToClose(200);
        ptrFrame.setDurationToCloseHeader(500);
        ptrFrame.setPullToRefresh(false);
        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setHeaderView(headerView);

        ptrFrame.addPtrUIHandler(headerView);
        // Each load path calls ptrFrame.refreshComplete when it finishes, success or failure,
        // which ends a refresh begun here.
        ptrFrame.setPtrHandler(new PtrHandler2() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // PtrContentChecker decides whether the content can be pulled down, based on the
                // frame, content and header views.
                return PtrContentChecker.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pull-to-refresh reloads without the loading dialog. The refresh header is closed
                // once the members are applied.
                if (showFriendOnly) {
                    loadLocalMembers(false);
                } else {
                    loadRemoteMembers(getDeptId(), false);
                }
            }
        });
    }

    /**
     * 解析本地联系人 好友类型的
     */
    public void loadLocalMembers(boolean showLoading) {
        // Reads friends synchronously on the calling thread; no loading dialog is shown here, and
        // showLoading only decides whether hideLoading is called.
        Context app = getActivity().getApplicationContext();
        SnapDBManager contactsDB = SnapDBManager.getInstance(app);
        final List<ContactsInfoVO> members = contactsDB.getFriends();
        // Called even when no refresh is running, so the same method serves the first load and
        // pull-to-refresh.
        ptrFrame.refreshComplete();
        if (showLoading) {
            hideLoading();
        }
        memberAdapter.updateMembers(members);
    }

    /**
     * The request runs through ApiClient; parsing moves to an AsyncTask and the result is applied
     * on the UI thread. showLoading is true for first loads and friend events, false for
     * pull-to-refresh.
     */
    public void loadRemoteMembers(String deptId, final boolean showLoading) {
        RequestParams params = new RequestParams();
        params.put("deptId", deptId);
        ApiClient.getApi("dept/employees/all", params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                if (showLoading) {
                    showLoading();
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, final JSONObject respJson) {
                // 解析数据样式
                new AsyncTask() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // params is the one-element array passed to execute, holding respJson.
                        return parseMembers((JSONObject[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        applyMembers((List<ContactsInfoVO>) result);
                    }


                    protected List<ContactsInfoVO> parseMembers(JSONObject... jsonObjects) {
                        // 拼装数据样式
                        List<ContactsInfoVO> listMembers = new ArrayList<ContactsInfoVO>();
                        try {
                            JSONArray members = JsonUtils.getJSONArray(jsonObjects[0], "members");
                            boolean outerOrg = false;
                            // A missing or non-boolean isOutSideOrg is printed and ignored,
                            // leaving outerOrg false, so department data is then read from
                            // "deptInfos".
                            try {
                                //外部部门标记
                                outerOrg = jsonObjects[0].getBoolean("isOutSideOrg");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (members != null && members.length() > 0) {
                                // getString on userId, userName, relation or the department key
                                // throws when a field is absent; the outer catch ends the loop and
                                // keeps members added so far. Example: 5 members where the third
                                // lacks relation return the first 2.
                                for (int i = 0; i < members.length(); i++) {
                                    ContactsInfoVO item = new ContactsInfoVO();
                                    JSONObject json = (JSONObject) members.get(i);
                                    item.setUserId(json.getString("userId"));
                                    String userName = json.getString("userName");
                                    item.setUserName(userName);
                                    item.setRelation(json.getString("relation"));
                                    item.setPos(JsonUtils.getString(json, "pos"));
                                    //friendSwitch 可能为空，此时默认为0
                                    int friendSwitch = JsonUtils.getIntOrDefault(json, "friendSwitch", 0);
                                    item.setFriendSwitch(friendSwitch);
                                    // The sort letter decides which section a member falls into,
                                    // through ContactHelper.filterBySortLetter in the adapter.
                                    item.setSortLetters(ContactHelper.getSortLetter(userName));
                                    // Members of an outside organisation carry their departments
                                    // under "outerDepts" instead of "deptInfos".
                                    String deptInfosKey = outerOrg ? "outerDepts" : "deptInfos";
                                    item.setDeptInfos(json.getString(deptInfosKey));
                                    listMembers.add(item);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return listMembers;
                    }

                    // Runs on the UI thread from onPostExecute: ends any refresh, closes the
                    // dialog opened in onStart, then replaces the adapter data.
                    protected void applyMembers(List<ContactsInfoVO> members) {
                        //在此处获取析的数据并赋值
                        super.onPostExecute(members);
                        ptrFrame.refreshComplete();
                        if (showLoading) {
                            hideLoading();
                        }
                        memberAdapter.updateMembers(members);
                    }
                }.execute(new JSONObject[]{respJson});
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Failure does the same cleanup as success, so neither the refresh header nor the
                // loading dialog stays open, then shows a generic request error toast.
                error.printStackTrace();
                ptrFrame.refreshComplete();
                if (showLoading) {
                    hideLoading();
                }
                ToastUtils.showToast(getActivity(), R.string.request_error);
            }
        });
    }

    //接受接收加为好友消息
    @UIEventHandler(UIEventType.FriendMsgAccept)
    public void eventOnFriendMsgAccept(UIEvent event) {
        // Only add-friend mode shows relation-dependent buttons, so only that mode reloads when a
        // friend request is accepted.
        if (addFriendMode) {
            loadRemoteMembers(getDeptId(), true);
        }
    }

    //执行删除好友相关
    @UIEventHandler(UIEventType.FriendMsgDelete)
    public void eventOnFriendMsgDelete(UIEvent event) {
        // Same reload as for an accepted request, so the row swaps back from the is-friend button
        // to the add button.
        if (addFriendMode) {
            loadRemoteMembers(getDeptId(), true);
        }
    }


    /**
     * Called for every bound row in select mode; the intent is read once, and a missing extra
     * becomes an empty list so contains works without a null check.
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

    private void loadSelectedMembers() {
        Intent intent = getIntent();
        // A caller-supplied list keeps selections made on earlier screens; without the extra the
        // selection starts empty.
        selectedMembers = intent.getParcelableArrayListExtra("mySelectUserVOs");
        if (selectedMembers == null) {
            selectedMembers = new ArrayList<>();
        }
        selectMembersBottom.setMembers(selectedMembers);
    }

    private void finishWithResult() {
        // Select mode always returns RESULT_OK with the current selection, even if empty; other
        // modes finish without setting a result.
        if (selectMode) {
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
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        if (selectMode) {
            SelectHelper.removeActivity(this);
        }
        // Uses the same non-blank groupId test that marks the registration in onCreate, so only a
        // registered listener is removed.
        if (StringUtils.isNotBlank(groupId)) {
            imManager.unregisterSubscriber(topicListener);
        }
        super.onDestroy();
    }


    /**
     * Sections follow sectionLetters in order; a section's rows are the members whose sort letter
     * matches, found again by filtering the whole list on each lookup.
     */
    class MemberAdapter extends PinnedSectionAdapter {

        /**
         * Owned by the adapter; updateMembers copies entries in, so later changes to the caller's
         * list do not alter the rows.
         */
        private List<ContactsInfoVO> members = new ArrayList<>();

        final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's plain tag holds the ViewHolder set in getItemView; holder.contact is
                // updated on every bind, so it names the member shown now.
                ViewHolder holder = (ViewHolder) v.getTag();
                ContactsInfoVO data = holder.contact;
                if (data != null) {
                    ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
                    args.setUserId(data.getUserId());
                    // A private relation marks the member as a friend, and the detail screen is
                    // opened as from contacts.
                    if (ContactHelper.isPrivateRelation(data.getRelation())) {
                        //好友
                        args.setFromContact(true);
                    } else {
                        args.setFromContact(false);
                    }
                    ContactHelper.openContactDetail(getActivity(), args);
                }
            }
        };

        public void updateMembers(List<ContactsInfoVO> datas) {
            members.clear();
            members.addAll(datas);
            // Sorting happens before the section index is rebuilt, and sectionLetters is assigned
            // before the notify so the side bar and counts match the new data.
            Collections.sort(members, comparator);
            sectionLetters = ContactHelper.buildSectionIndex(members);
            MemberAdapter.this.notifyDataSetChanged();
        }

        @Override
        public Object getItemInSection(int section, int position) {
            // Returns the position, not the member; getItemView resolves the member itself from
            // section and position.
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

        @Override
        public int getItemCountInSection(int section) {
            // Filters the full member list on every call, so cost grows with member count; the
            // side bar loop and getSectionView call it too. An empty index gives 0.
            if (sectionLetters.length > 0) {
                String sectionLetter = sectionLetters[section];
                List<ContactsInfoVO> sect = ContactHelper.filterBySortLetter(members, sectionLetter);
                return sect.size();
            }
            return 0;
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            // Inflated and fitted with a holder only once per view; recycled views reuse the
            // holder from their tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.add_layout_item, null);
                ViewHolder holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.contact_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
                holder.addIcon = (ImageView) convertView.findViewById(R.id.iv_addmem);
                holder.addFriendBtn = (Button) convertView.findViewById(R.id.btn_add_friend);
                holder.isFriendBtn = (Button) convertView.findViewById(R.id.btn_is_friend);
                convertView.setTag(holder);
                convertView.setBackgroundColor(Color.WHITE);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            String sectionLetter = sectionLetters[section];
            List<ContactsInfoVO> sect = ContactHelper.filterBySortLetter(members, sectionLetter);
            // position indexes the filtered list of that section, not the full member list.
            ContactsInfoVO member = sect.get(position);

            holder.nameText.setText(member.getUserName());
            String avatarURL = ApiUrls.getMiddleAvatarUrl(member.getUserId());
            final ImageView avatar = holder.avatar;
            // The URL in the keyed tag lets the callbacks drop a late image when the view has
            // since been rebound to another member's URL.
            holder.avatar.setTag(R.id.tag_msg, avatarURL);
            ImageLoader.getInstance().loadImage(avatarURL, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (imageUri.equals(avatar.getTag(R.id.tag_msg))) {
                        avatar.setImageResource(R.drawable.icon_default_person_small);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (imageUri.equals(avatar.getTag(R.id.tag_msg))) {
                        avatar.setImageBitmap(loadedImage);
                    }
                }
            });
            // Read by itemClickListener when the row is tapped.
            holder.contact = member;
            if (selectMode) {
                //选择模式
                if (getExcludeUserIds().contains(member.getUserId())) {
                    //排除列表
                    holder.addIcon.setOnClickListener(null);
                    convertView.setOnClickListener(null);
                    holder.addIcon.setTag(R.id.tag_msg, null);
                    convertView.setTag(R.id.tag_msg, null);
                    holder.addIcon.setVisibility(View.VISIBLE);
                    holder.addIcon.setBackgroundResource(R.drawable.addmem_noselect);
                } else {
                    holder.addIcon.setVisibility(View.VISIBLE);
                    // contains uses ContactsInfoVO.equals, so a member counts as selected when an
                    // equal object is in the list, even if it is a different instance from the
                    // intent.
                    if (selectedMembers.contains(member)) {
                        holder.addIcon.setBackgroundResource(R.drawable.addmem_green);
                    } else {
                        holder.addIcon.setBackgroundResource(R.drawable.addmem_dark);
                    }
                    // The member goes on both the icon and the row, so SelectClickListener can
                    // read it from whichever view was clicked.
                    holder.addIcon.setTag(R.id.tag_msg, member);
                    convertView.setTag(R.id.tag_msg, member);
                    holder.addIcon.setOnClickListener(getSelectListener());
                    convertView.setOnClickListener(getSelectListener());
                }

            } else if (addFriendMode) {
                //添加好友模式
                holder.addIcon.setVisibility(View.GONE);
                // The current user's own row hides both buttons but keeps their space, since
                // INVISIBLE still lays them out.
                if (member.getUserId().equals(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
                    //本人
                    holder.addFriendBtn.setVisibility(View.INVISIBLE);
                    holder.isFriendBtn.setVisibility(View.INVISIBLE);
                } else {
                    if (ContactHelper.isPrivateRelation(member.getRelation())) {
                        //好友
                        holder.isFriendBtn.setVisibility(View.VISIBLE);
                        holder.addFriendBtn.setVisibility(View.INVISIBLE);
                    } else {
                        //非好友
                        holder.addFriendBtn.setVisibility(View.VISIBLE);
                        holder.isFriendBtn.setVisibility(View.INVISIBLE);

                    }
                }
                // The tag is set even on rows whose button is hidden; a new listener is attached
                // on each bind and reads the member from the tag.
                holder.addFriendBtn.setTag(R.id.tag_msg, member);
                holder.addFriendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ContactsInfoVO data = (ContactsInfoVO) v.getTag(R.id.tag_msg);
                        // With the friend switch on, the user goes to a verification screen;
                        // otherwise a request with a message naming the current user is sent, and
                        // on success a chat with that member opens.
                        if (ContactHelper.isFriendSwitchOn(data)) {
                            ContactHelper.openFriendVerify(getActivity(), data.getUserId());
                        } else {
                            String requestMsg = StringResources.getString(R.string.friend_verify_request_msg,
                                    UserConfigManager.getInstance().getCurrentUser().getUserName());
                            final String userId = data.getUserId();
                            final String userName = data.getUserName();
                            ContactHelper.queryWithNetworkCheck(userId, requestMsg, new FriendRequestService.FriendRequestCallback() {
                                @Override
                                public void onSuccess() {
                                    ToastUtils.showToast(getActivity(), StringResources.getString(R.string.friend_added));
                                    ContactHelper.ChatArgs data = new ContactHelper.ChatArgs();
                                    data.setAvatarUrl(ApiUrls.getSmallAvatarUrl(userId));
                                    data.setUserId(userId);
                                    data.setName(userName);
                                    ContactHelper.openChat(getActivity(), data);
                                }

                                @Override
                                public void onFailure(String errMsg) {
                                    ToastUtils.showToast(getActivity(), errMsg);
                                }
                            });
                        }
                    }
                });
                // Outside select mode a row tap opens contact details through the shared
                // itemClickListener.
                convertView.setOnClickListener(itemClickListener);
            } else {
                holder.addIcon.setVisibility(View.GONE);
                convertView.setOnClickListener(itemClickListener);
            }
            return convertView;
        }


        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            // A new header view is inflated on every call and convertView is ignored; sections
            // with no members get the separate empty-header layout.
            int memberCount = getItemCountInSection(section);
            if (memberCount > 0) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.groups_list_head, null);
                TextView tv = (TextView) convertView.findViewById(R.id.group_head_name);
                tv.setText(sectionLetters[section]);
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.groups_list_null_head, null);
            }
            return convertView;
        }

        /**
         * One instance is shared by all rows, created on first use by getSelectListener; member
         * identity comes from view tags, not from listener state.
         */
        SelectClickListener selectListener;

        private class SelectClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                final ContactsInfoVO user = (ContactsInfoVO) v.getTag(R.id.tag_msg);
                ImageView iv;
                // Whether the icon or the row was tapped, iv ends up as that row's add icon.
                if (v.getId() == R.id.iv_addmem) {
                    iv = (ImageView) v;
                } else {
                    iv = (ImageView) v.findViewById(R.id.iv_addmem);
                }

                // Single select hands the member to SelectHelper and returns without touching
                // selectedMembers or the bottom bar.
                if (SelectHelper.isSingleSelect(getIntent())) {
                    //单选
                    SelectHelper.selectOne(user);
                    return;
                }
                // Toggles membership, then colours the icon from the new state. Example: tapping a
                // green member removes it and sets the dark icon.
                if (selectedMembers.contains(user)) {
                    selectedMembers.remove(user);
                } else {
                    selectedMembers.add(user);
                }
                //reset target color
                if (selectedMembers.contains(user)) {
                    iv.setBackgroundResource(R.drawable.addmem_green);
                } else {
                    iv.setBackgroundResource(R.drawable.addmem_dark);
                }
                selectMembersBottom.setMembers(selectedMembers);
            }
        }

        SelectClickListener getSelectListener() {
            if (selectListener == null) {
                selectListener = new SelectClickListener();
            }
            return selectListener;
        }
    }


    /**
     * Per-row view cache kept in the row's plain tag; contact is the member last bound to the row.
     */
    class ViewHolder {
        ImageView avatar;
        TextView nameText;
        ImageView addIcon;
        Button addFriendBtn;
        Button isFriendBtn;

        ContactsInfoVO contact;
    }

    /**
     * Holds the activity only weakly and drops messages once that reference has been cleared.
     */
    class ActivityHandler extends Handler {
        WeakReference<NewOrgMemberListActivity> activityRef;

        ActivityHandler(NewOrgMemberListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            NewOrgMemberListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only the what code posted by topicListener is handled; its obj is the text shown in
            // the group change dialog.
            if (msg.what == SelectHelper.defaultLimit) {
                String message = (String) msg.obj;
                showGroupChangeInfoDialog(message);
            }
        }
    }
}

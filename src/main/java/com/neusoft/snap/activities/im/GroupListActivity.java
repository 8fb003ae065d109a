package com.neusoft.snap.activities.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.adapter.ImGroupAdapter;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.PinyinUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.TalkGroupVO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Screen listing the user's discussion groups. Search filters the list, the title bar opens group
 * creation, and a badge shows unread join requests.
 */
public class GroupListActivity extends NmafFragmentActivity {

    private ImManager imManager;

    /**
     * Master list of groups. Both the IM callback thread and the handler lock on this object
     * before changing or reading it.
     */
    private final List<ReceivedMessageBodyBean> groups = new ArrayList<>();
    /**
     * Holds the current search matches. It is only filled while the search text is non-empty.
     */
    private List<ReceivedMessageBodyBean> filteredGroups = new ArrayList<>();
    private ImGroupAdapter groupAdapter;
    /**
     * Created while the activity is being constructed, so the handler runs on the main thread.
     * Every list update is posted here so adapter calls happen on the UI thread.
     */
    private GroupHandler handler = new GroupHandler(this);

    private TextView unreadCountView;

    /**
     * 讨论组退出事件监听
     */
    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent uiEvent) {
        String groupId = (String) uiEvent.getData("groupId");

        // Code 3 removes the group from the list and clears its cached avatar.
        Message message = handler.obtainMessage(3, groupId);
        handler.sendMessage(message);
    }

    /**
     * 讨论组成员变化
     */
    @UIEventHandler(UIEventType.GroupMemChangeMsg)
    public void eventOnGroupMemChange(UIEvent uiEvent) {
        String groupId = (String) uiEvent.getData("groupId");
        // Code 5 reloads the whole list from the server, because a member change alters the member
        // count.
        Message message = handler.obtainMessage(5, groupId);
        handler.sendMessage(message);
    }

    /**
     * 讨论组名称变更事件监听
     */
    @UIEventHandler(UIEventType.GroupNameChangeMsg)
    public void eventOnGroupNameChange(UIEvent uiEvent) {
        String groupId = (String) uiEvent.getData("groupId");
        String name = (String) uiEvent.getData("group_new_name");
        // An empty new name is dropped. Otherwise the row would be blanked.
        if (!TextUtils.isEmpty(name)) {
            // Two values are needed, so they go in a Bundle instead of msg.obj. Code 4 renames the
            // group in place.
            Message message = new Message();
            Bundle data = new Bundle();
            data.putString("name", name);
            data.putString("groupId", groupId);
            message.setData(data);
            message.what = 4;
            handler.sendMessage(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_group);
        imManager = ImManager.getInstance();

        // The request is asynchronous. groupAdapter is created in initViews, which runs right
        // after this.
        loadGroups();

        imManager.registerSubscriber(topicListener);
        initViews();
    }

    private void loadGroups() {
        // With no network, the loading indicator is hidden and the method returns without changing
        // the current list.
        if (!NetworkUtils.isNetworkAvailable()) {
            hideLoading();
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }
        ContactHelper.fetchUnreadGroupApply();
        showLoading();
        TalkGroupManager.getInstance().loadTalkGroups(new ImCallback() {
            @Override
            public void onSuccess(Object object) {
                hideLoading();
                try {
                    Map map = (Map) object;
                    List<TalkGroupVO> groupList = (List<TalkGroupVO>) map.get("list");
                    // The old list is cleared before refilling, so a reload replaces the list
                    // rather than appending to it. If parsing throws partway through, the list
                    // keeps only the entries added so far.
                    groups.clear();
                    for (TalkGroupVO groupVO : groupList) {
                        ReceivedMessageBodyBean body = new ReceivedMessageBodyBean();
                        groups.add(body);
                        body.setId(groupVO.getId());
                        body.setName(groupVO.getName());
                        body.setCount(groupVO.getCount());
                        body.setType(groupVO.getType());
                        body.setAvatar(groupVO.getAvatar());
                        body.setCreatorId(groupVO.getCreatorId());
                    }
                    groupAdapter.setGroups(groups);
                    // Code 2 only refreshes the adapter. setGroups has already been called just
                    // above.
                    handler.sendEmptyMessage(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                hideLoading();
                ToastUtils.showToast(getActivity(), R.string.txt_get_talkgroup_list_error);
            }
        });
    }

    private void initViews() {
        // 设置头部
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactHelper.startCreateGroup(GroupListActivity.this.getActivity(), null, null);
            }
        });

        EditText groupSearchEdt = (EditText) findViewById(R.id.imGroupSearchEdt);
        groupSearchEdt.addTextChangedListener(searchWatcher);
        ListView groupView = (ListView) findViewById(R.id.imGroupList);
        groupAdapter = new ImGroupAdapter(this);
        groupView.setAdapter(groupAdapter);

        View groupRequestButton = findViewById(R.id.group_request);
        unreadCountView = (TextView) findViewById(R.id.group_request_unread_count);

        groupRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupListActivity.this, GroupRequestActivity.class);
                startActivity(intent);
            }
        });
    }

    private ImTopicListener topicListener = new ImTopicListener() {
        @Override
        public String getTopic() {
            return Constant.Topic.GET_NEW_GROUPS.getTopicStr();
        }

        @Override
        public void onStringMessage(String msgBody) {

        }

        @Override
        public void onMessage(ImMessage imMessage) {
            String topic = imMessage.getTopic();
            // Topic is re-checked because this listener receives every message routed to it.
            if (topic.equals(Constant.Topic.GET_NEW_GROUPS.getTopicStr())) {
                String selfId = UserConfigManager.getInstance().getUserId4();
                ReceivedMessageBodyBean body = imMessage.getBody();

                String groupId = body.getId();

                List<String> userIds = body.getUserIdList();
                // A new group is only shown if the current user is one of its members.
                if (userIds.contains(selfId)) {
                    ReceivedMessageBodyBean messageBody = new ReceivedMessageBodyBean();
                    messageBody.setName(body.getName());
                    messageBody.setType(body.getType());
                    // Member count comes from the ID list. For example, three user IDs give a
                    // count of 3.
                    messageBody.setCount(userIds.size());
                    messageBody.setUnreadCount(0);
                    messageBody.setAvatar(body.getAvatar());
                    messageBody.setCreatorId(body.getCreatorId());
                    messageBody.setId(groupId);
                    messageBody.setDiscussionGroupId(groupId);

                    // Builds a new list and refills groups, so the new group is shown first.
                    // Locked because the handler reads groups under the same monitor.
                    synchronized (groups) {
                        List<ReceivedMessageBodyBean> messageBodyBeanList = new ArrayList<ReceivedMessageBodyBean>();
                        messageBodyBeanList.add(messageBody);
                        messageBodyBeanList.addAll(groups);

                        groups.clear();
                        groups.addAll(messageBodyBeanList);
                    }

                    // Code 1 hands the updated list to the adapter and refreshes it.
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imManager.removeTopic(Constant.Topic.GET_GROUP_LIST);
    }

    static class GroupHandler extends Handler {

        /**
         * Weak reference so that queued messages do not keep a finished activity alive. Messages
         * that arrive after the activity is collected are ignored.
         */
        WeakReference<GroupListActivity> activityRef;

        public GroupHandler(GroupListActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GroupListActivity activity = activityRef.get();
            if (activity != null) {
                // Every message code hides the loading indicator first. This includes code 5,
                // which then shows it again inside loadGroups.
                activity.hideLoading();
                synchronized (activity.groups) {
                    switch (msg.what) {
                        // There is no break here, so case 1 continues into case 2 and
                        // notifyDataSetChanged runs again.
                        case 1:
                            activity.groupAdapter.setGroups(activity.groups);
                            activity.groupAdapter.notifyDataSetChanged();
                        case 2:
                            activity.groupAdapter.notifyDataSetChanged();
                            break;
                        case 3:
                            String id = (String) msg.obj;
                            ClickUtils.refreshImageCache(ApiUrls.getDiscussionGroupAvatarUrl(id));
                            MessageUtils2.removeMessageById(id, activity.groups);
                            activity.groupAdapter.setGroups(activity.groups);
                            activity.groupAdapter.notifyDataSetChanged();
                            break;
                        case 4:
                            String groupId = msg.getData().getString("groupId");
                            String name = msg.getData().getString("name");
                            boolean isExist = false;
                            int index = 0;
                            // The loop does not stop at the first match, so the last entry with
                            // this ID wins. For example, if two rows at 2 and 5 share the ID, only
                            // row 5 is renamed.
                            for (int i = 0; i < activity.groups.size(); i++) {
                                ReceivedMessageBodyBean groupVO = activity.groups.get(i);
                                if (groupVO.getId().equals(groupId)) {
                                    isExist = true;
                                    index = i;
                                }
                            }
                            if (isExist) {
                                ReceivedMessageBodyBean groupVO = activity.groups.get(index);
                                groupVO.setName(name);
                                activity.groups.set(index, groupVO);
                                activity.groupAdapter.setGroups(activity.groups);
                                activity.groupAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 5:
                            // Runs on the main thread while holding the groups lock. The callback
                            // it registers takes no lock when it rebuilds the list.
                            activity.loadGroups();
                            break;
                    }
                }

            }
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on every keystroke, including deletions. When the box is cleared, the full
            // list is shown again.
            filterGroups(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Synchronized on the activity, not on groups, so this does not exclude the handler or the IM
     * callback.
     */
    private synchronized void filterGroups(String filter) {
        if (TextUtils.isEmpty(filter)) {
            filteredGroups.clear();
            groupAdapter.setGroups(groups);
            handler.sendEmptyMessage(2);
        } else {
            filteredGroups.clear();
            for (ReceivedMessageBodyBean bodyBean : groups) {
                String name = bodyBean.getName();

                // A name matches if it contains the text as typed (case-sensitive), or if its
                // pinyin initials contain the text ignoring case.
                if (name.contains(filter) || PinyinUtils.toPinyinInitials(name).toUpperCase().contains(filter.toUpperCase())) {
                    filteredGroups.add(bodyBean);
                }
            }
            groupAdapter.setGroups(filteredGroups);
            handler.sendEmptyMessage(2);
        }

    }

    @UIEventHandler(UIEventType.GetUnReadGroupApply)
    public void eventOnGetUnReadGroupApplyRequest(UIEvent uiEvent) {
        // The count is written to both the main tab badge and the join-request badge on this
        // screen.
        int count = (int) uiEvent.getData("unReadCount");

        ContactHelper.updateBadgeCount(2, count, MainTabActivity.contactTabText);
        ContactHelper.setBadgeText(count, unreadCountView);
    }
}

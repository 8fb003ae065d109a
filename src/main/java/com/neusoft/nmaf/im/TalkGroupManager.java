/*
 * Loads, caches and creates chat groups for the IM layer, and reports each outcome to an
 * ImCallback through UIEventManager. A successful load hands over a map with a "list" and a
 * "source" that tells whether the data came from the server or from local storage. While the IM
 * connection is up, group and member lists come from one-shot topic listeners. Each listener
 * unregisters itself, parses the reply on a new thread, saves it to a KeyValueStore and reports
 * it; when offline, the last saved JSON is read back instead. Team members, team creation and
 * invitations go over HTTP, while discussion-group creation is a parameterised IM subscription.
 * Group lists live in store "talkgroupdata" and members in "talkgroupMembers_" plus the group id,
 * both under key "list".
 */
package com.neusoft.nmaf.im;

import android.text.TextUtils;
import android.util.Log;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.KeyValueStore;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.neusoft.snap.vo.TalkGroupVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Im讨论组数据管理类
 * 
 */
public class TalkGroupManager {

    /**
     * Shared instance, created lazily by getInstance on its first call and reused afterwards.
     */
    private static TalkGroupManager instance;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private TalkGroupManager() {

    }

    /**
     * 获取实例
     */
    public static TalkGroupManager getInstance() {
        if (instance == null) {
            instance = new TalkGroupManager();
        }
        return instance;
    }

    /**
     * 加载讨论组列表数据
     */
    public void loadTalkGroups(ImCallback callback) {
        // Stays true unless the offline path finds nothing cached; an exception instead sends
        // error -1 and leaves this true, so the callback never gets two errors.
        boolean success = true;

        try {
            // 判断是否已连接IM服务器成功
            if (ImHelper.isConnected()) {
                // 实时监听IM返回的讨论组列表数据
                GroupListCallback topicListener = new GroupListCallback(callback);
                // On this path the method returns without touching the callback; the result
                // arrives later through GroupListCallback.onMessage once the server publishes the
                // list.
                ImManager.getInstance().registerSubscriber(topicListener);

            } else {
                // Reads the list last written by parseGroupList, saveReceivedGroup or
                // updateNotifyStatus.
                String jsonStr = new KeyValueStore("talkgroupdata", true).getString("list", "");
                List<TalkGroupVO> localList = null;
                if (StringUtils.isNotBlank(jsonStr)) {
                    localList = JsonUtils.fromJsonList(jsonStr, TalkGroupVO.class);
                }

                // A stored "[]" parses to an empty list and still counts as success here, unlike
                // the member fallback in loadTeamMembers, which requires at least one entry.
                if (localList != null) {
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("list", localList);
                    dataMap.put("source", GetDataSource.Local);
                    UIEventManager.getInstance().sendSuccessCallBack(callback, dataMap);
                } else {
                    success = false;
                }
            }

        } catch (Exception e) {
            UIEventManager.getInstance().sendErrorCallBack(callback, -1, e.toString());
        }

        if (!success) {
            UIEventManager.getInstance().sendErrorCallBack(callback, -2, "\u83b7\u53d6\u6570\u636e\u5931\u8d25");
        }
    }

    /**
     * Appends each contact's user id that is not yet present, keeping first-seen order and
     * mutating userIds in place; for example, userIds [a] with contacts b, a, b becomes [a, b].
     */
    void addUserIds(List<ContactsInfoVO> list, List<String> userIds) {
        for (int i = 0; i < list.size(); i++) {
            if (!userIds.contains(list.get(i).getUserId())) {
                userIds.add(list.get(i).getUserId());
            }
        }
    }

    /**
     * 加载团队群成员列表数据
     */
    public void loadTeamMembers(final String groupId, final ImCallback callback) {
        // Team members are fetched over HTTP rather than through an IM subscription, with the
        // group id sent as the "teamId" parameter.
        RequestParams params = new RequestParams();
        UserConfigManager.getInstance().getCurrentUser();
        params.put("teamId", groupId);
        String requestUrl = ApiUrls.getImUrl() + "team/members";
        ApiClient.getWithTenant(requestUrl, params, new JsonResponseHandler() {

            /**
             * 加载成功
             */
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    // Only a "code" of "0" counts as success; any other code falls back to the
                    // cached members below. A missing "code" throws JSONException and ends in
                    // error -2.
                    String code = response.getString("code");
                    if (TextUtils.equals("0", code)) {
                        List<ContactsInfoVO> lstContactsInfo = new ArrayList<ContactsInfoVO>();

                        // When the success reply has no "data" array, error -2 is sent at once and
                        // the cache is not consulted.
                        JSONArray jsonList = JsonUtils.getJSONArray(response, "data");

                        if (jsonList != null) {
                            List<Object> list = new ArrayList<Object>();
                            // 解析人员信息
                            for (int i = 0; i < jsonList.length(); i++) {
                                JSONObject jsonObject = jsonList.getJSONObject(i);
                                // Each element is parsed as a PersonalInfoVO and then converted by
                                // ContactHelper, so the cached and returned entries have the same
                                // ContactsInfoVO shape that GroupMembersCallback produces.
                                PersonalInfoVO vo = JsonUtils.fromJson(jsonObject.toString(), PersonalInfoVO.class);
                                ContactsInfoVO contactsInfo = ContactHelper.toContactsInfo(vo);
                                list.add(contactsInfo);
                            }

                            // 保存群聊人员到本地
                            KeyValueStore store = new KeyValueStore("talkgroupMembers_" + groupId,
                                    true);
                            // Overwrites the member cache that loadGroupMembers reads when
                            // offline, so the two loaders share one store per group.
                            String jsonStr = JsonUtils.toJson(list);
                            store.edit().putString("list", jsonStr).commit();

                            Map<String, Object> dataMap = new HashMap<String, Object>();
                            dataMap.put("list", list);
                            dataMap.put("source", GetDataSource.Server);
                            UIEventManager.getInstance().sendSuccessCallBack(callback, dataMap);
                        } else {
                            UIEventManager.getInstance().sendErrorCallBack(callback,
                                    -2, "\u83b7\u53d6\u6570\u636e\u5931\u8d25");
                        }

                    } else {
                        KeyValueStore store = new KeyValueStore("talkgroupMembers_" + groupId,
                                true);
                        String jsonStr = store.getString("list", "");
                        List<ContactsInfoVO> localContactsList = null;
                        if (StringUtils.isNotBlank(jsonStr)) {
                            localContactsList = JsonUtils.fromJsonList(jsonStr,
                                    ContactsInfoVO.class);
                        }

                        // This fallback needs a non-empty list; an absent or empty cache yields
                        // error -2.
                        if (localContactsList != null && localContactsList.size() > 0) {
                            Map<String, Object> dataMap = new HashMap<String, Object>();
                            dataMap.put("list", localContactsList);
                            dataMap.put("source", GetDataSource.Local);
                            UIEventManager.getInstance().sendSuccessCallBack(callback, dataMap);
                        } else {
                            UIEventManager.getInstance().sendErrorCallBack(callback,
                                    -2, "\u83b7\u53d6\u6570\u636e\u5931\u8d25");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    UIEventManager.getInstance().sendErrorCallBack(callback, -2,
                            "\u83b7\u53d6\u6570\u636e\u5931\u8d25");
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // A transport failure takes the same cache fallback as a non-zero code, so the
                // caller can still get Local data after an HTTP error.
                KeyValueStore store = new KeyValueStore("talkgroupMembers_" + groupId, true);
                String jsonStr = store.getString("list", "");
                List<ContactsInfoVO> localContactsList = null;
                if (StringUtils.isNotBlank(jsonStr)) {
                    localContactsList = JsonUtils.fromJsonList(jsonStr,
                            ContactsInfoVO.class);
                }

                if (localContactsList != null && localContactsList.size() > 0) {
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("list", localContactsList);
                    dataMap.put("source", GetDataSource.Local);
                    UIEventManager.getInstance().sendSuccessCallBack(callback, dataMap);
                } else {
                    UIEventManager.getInstance().sendErrorCallBack(callback,
                            -2, "\u83b7\u53d6\u6570\u636e\u5931\u8d25");
                }
            }

        });

    }

    /**
     * 加载群组成员列表数据
     */
    public void loadGroupMembers(String groupId, ImCallback callback) {
        // Follows the same success-flag pattern as loadTalkGroups: a missing cache gives one error
        // -2, and an exception gives one error -1.
        boolean success = true;

        try {
            // 判断是否已连接IM服务器成功
            if (ImHelper.isConnected()) {
                // 实时监听IM返回的讨论组人员列表数据
                GroupMembersCallback topicListener = new GroupMembersCallback(groupId, callback);
                // The listener's topic is the member topic with groupId appended, so it receives
                // only this group's member list.
                ImManager.getInstance().registerSubscriber(topicListener);

            } else {
                // 读取本地保存的群聊人员
                KeyValueStore store = new KeyValueStore("talkgroupMembers_" + groupId, true);
                String jsonStr = store.getString("list", "");
                List<ContactsInfoVO> localContactsList = null;
                if (StringUtils.isNotBlank(jsonStr)) {
                    localContactsList = JsonUtils.fromJsonList(jsonStr, ContactsInfoVO.class);
                }

                // As in loadTalkGroups, an empty cached list is reported as success with source
                // Local.
                if (localContactsList != null) {
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("list", localContactsList);
                    dataMap.put("source", GetDataSource.Local);
                    UIEventManager.getInstance().sendSuccessCallBack(callback, dataMap);
                } else {
                    success = false;
                }
            }

        } catch (Exception e) {
            UIEventManager.getInstance().sendErrorCallBack(callback, -1, e.toString());
        }

        if (!success) {
            UIEventManager.getInstance().sendErrorCallBack(callback, -2, "\u83b7\u53d6\u6570\u636e\u5931\u8d25");
        }
    }

    /**
     * 创建团队群
     */
    public void createTeam(String avatar, String name, String ids, String introduce,
            final ImCallback callback) {
        // 判断网络是否可用
        if (!NetworkUtils.isNetworkAvailable()) {
            // With no network the request is not attempted and the localized network_error text is
            // sent with code -1.
            UIEventManager.getInstance().sendErrorCallBack(callback, -1,
                    SnapApplication.getInstance().getString(R.string.network_error));
        } else {
            // 创建团队群
            RequestParams params = new RequestParams();
            params.put("avatar", avatar);
            params.put("name", name);
            params.put("ids", ids);
            params.put("introduce", introduce);

            // The team is created by an HTTP POST to the IM base URL, not through an IM topic.
            String url = ApiUrls.getImUrl() + "team/create";

            if (NetworkUtils.isNetworkAvailable()) {
                ApiClient.postWithTenant(url, params, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        // The code and msg fields are read from the top level of the reply; the
                        // group details sit inside its "data" object.
                        String errno = JsonUtils.getString(response, "code");
                        String errmsg = JsonUtils.getString(response, "msg");

                        // On code "0" the creator id comes from the current user and the group id
                        // and name from "data", all trimmed; the result matches the map shape that
                        // createDiscussionGroup returns.
                        if (errno.equals("0")) {
                            JSONObject jsonObj = JsonUtils.getJSONObject(response, "data");
                            Map<String, Object> dataMap = new HashMap<String, Object>();
                            // 添加创建者id
                            dataMap.put("creatorId",
                                    UserConfigManager.getInstance().getCurrentUser().getUserId()
                                            .trim());
                            // 添加群组id
                            dataMap.put("groupId",
                                    JsonUtils.getString(jsonObj, "discussionGroupId").trim());
                            // 添加群组名称
                            dataMap.put("groupName",
                                    JsonUtils.getString(jsonObj, "discussionGroupName").trim());
                            UIEventManager.getInstance().sendSuccessCallBack(callback, dataMap);

                        } else {

                            // Any other code reports the server's own msg text with code -1.
                            UIEventManager.getInstance().sendErrorCallBack(callback,
                                    -1, errmsg);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        super.onFailure(e, errorResponse);
                        // An HTTP failure reports a fixed message with code -1 instead of
                        // errorResponse.
                        UIEventManager.getInstance().sendErrorCallBack(callback,
                                -1, "\u521b\u5efa\u56e2\u961f\u7fa4\u5931\u8d25");
                    }

                });
            } else {
                UIEventManager.getInstance().sendErrorCallBack(callback, -1,
                        SnapApplication.getInstance().getString(R.string.network_error));
            }

        }

    }

    /**
     * 创建讨论组
     */
    @SuppressWarnings("unchecked")
    public void createDiscussionGroup(List<ContactsInfoVO> list, String type,
            final ImCallback callback) {

        // 判断网络是否可用
        if (!NetworkUtils.isNetworkAvailable()) {
            UIEventManager.getInstance().sendErrorCallBack(callback, -1,
                    SnapApplication.getInstance().getString(R.string.network_error));
        } else {
            // The current user's id goes first and addUserIds skips ids already present, so the
            // creator appears once even if they are also in the list.
            List<String> userIds = new ArrayList<String>();
            userIds.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
            // 添加相关人员信息
            addUserIds(list, userIds);
            final Map<String, String> params = new HashMap<String, String>();
            // The params map is built once and captured as final, because the request key and the
            // listener's topic key are both derived from it.
            params.put("ids", RandomUtils.serializeList(userIds));
            params.put("type", type);

            try {
                // subscribeWithParams sends the request, and the listener's getTopic rebuilds the
                // key from the same topic string and params with buildTopicKey. The reply is
                // matched to this call through that rebuilt key.
                ImManager.getInstance().subscribeWithParams(
                        Constant.Topic.CREATE_GROUP.getTopicStr(), params, new ImTopicListener() {

                            @Override
                            public void onMessage(ImMessage message) {
                                // Unregistering at once means the callback fires at most once for
                                // this subscription.
                                ImManager.getInstance().unregisterSubscriber(this);
                                if (message.getTopic().equals(
                                        RandomUtils.buildTopicKey(Constant.Topic.CREATE_GROUP.getTopicStr(),
                                                params))) {
                                    // A body code of -1 marks failure and passes the server
                                    // message on; any other numeric code is treated as success.
                                    if (Integer.parseInt(message.getBody().getCode()) == -1) {
                                        String msg = message.getBody().getMsg();
                                        UIEventManager.getInstance().sendErrorCallBack(callback,
                                                -1, msg);
                                    } else {
                                        Map<String, Object> dataMap = new HashMap<String, Object>();
                                        dataMap.put("creatorId",
                                                UserConfigManager.getInstance().getCurrentUser()
                                                        .getUserId().trim());
                                        dataMap.put("groupId", message.getBody()
                                                .getDiscussionGroupId().trim());
                                        dataMap.put("groupName", message.getBody()
                                                .getDiscussionGroupName().trim());
                                        UIEventManager.getInstance().sendSuccessCallBack(callback,
                                                dataMap);
                                        // The new group is also appended to the cached group list,
                                        // so an offline loadTalkGroups shows it before the next
                                        // server refresh.
                                        saveReceivedGroup(message.getBody());
                                    }
                                }
                            }

                            @Override
                            public void onStringMessage(String message) {

                            }

                            @Override
                            public String getTopic() {
                                return RandomUtils.buildTopicKey(
                                        Constant.Topic.CREATE_GROUP.getTopicStr(), params);
                            }
                        });
            } catch (Exception e) {
                // Catches failures from starting the subscription; later failures inside onMessage
                // are not routed here.
                e.printStackTrace();
                UIEventManager.getInstance().sendErrorCallBack(callback, -1,
                        "\u521b\u5efa\u7fa4\u7ec4\u5931\u8d25");
            }

        }

    }

    /**
     * 群组添加成员
     */
    public void inviteGroupMembers(String discussionGroupId, List<ContactsInfoVO> list,
            final ImCallback callback) {
        // 获取相关人员信息
        ArrayList<String> userIds = new ArrayList<String>();
        // Only the invited contacts' ids are sent, deduplicated; unlike createDiscussionGroup, the
        // current user is not added.
        addUserIds(list, userIds);

        // 添加群组成员接口
        RequestParams params = new RequestParams();
        params.put("discussionGroupId", discussionGroupId);
        // The ids are joined with a comma separator into one request parameter.
        params.put("ids", StringUtils.joinWithSeparator(userIds, ",", ""));

        String url = ApiUrls.getImUrl() + "group/invite";

        try {
            // Posts through ImHelper's HTTP client with the application context instead of
            // ApiClient, and any exception thrown while starting the request becomes error -1.
            ImHelper.getHttpClient().post(SnapApplication.getInstance(), url, params,
                    new JsonResponseHandler() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            Log.i("snap_im", "group/invite:" + response);
                            // The raw JSON reply is handed to the callback unchanged, without
                            // checking any code field inside it.
                            UIEventManager.getInstance().sendSuccessCallBack(callback, response);
                        }

                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                            super.onFailure(e, errorResponse);
                            // An HTTP failure reports a fixed message with code -1.
                            UIEventManager.getInstance().sendErrorCallBack(callback,
                                    -1, "\u6dfb\u52a0\u7fa4\u7ec4\u6210\u5458\u5931\u8d25");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            UIEventManager.getInstance().sendErrorCallBack(callback, -1,
                    "\u6dfb\u52a0\u7fa4\u7ec4\u6210\u5458\u5931\u8d25");
        }

    }

    /**
     * 更新通知状态
     */
    public void updateNotifyStatus(String groupId, boolean notify) {
        // Edits the same cached group list that loadTalkGroups reads while offline.
        KeyValueStore store = new KeyValueStore("talkgroupdata", true);
        String jsonStr = store.getString("list", "");
        List<TalkGroupVO> localList = null;
        // An empty store gives an empty list, so no entry matches and "[]" is written back.
        if (TextUtils.isEmpty(jsonStr)) {
            localList = new ArrayList<TalkGroupVO>();
        } else {
            localList = JsonUtils.fromJsonList(jsonStr, TalkGroupVO.class);
        }
        for (TalkGroupVO vo : localList) {
            if (TextUtils.equals(groupId, vo.getId())) {
                // Inverted mapping: notify true stores "0" and notify false stores "1"; every
                // entry whose id equals groupId is updated.
                vo.setNotifyStatus(notify ? "0" : "1");
            }
        }

        // The whole list is rewritten even when no entry matched.
        store.edit().putString("list", JsonUtils.toJson(localList)).commit();
    }

    /**
     * 将接收到的群聊保存到群组列表数据中
     */
    public void saveReceivedGroup(ReceivedMessageBodyBean body) {
        // Called by createDiscussionGroup after a successful creation reply.
        KeyValueStore store = new KeyValueStore("talkgroupdata", true);
        String jsonStr = store.getString("list", "");
        List<TalkGroupVO> localList = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            localList = JsonUtils.fromJsonList(jsonStr, TalkGroupVO.class);
        } else {
            localList = new ArrayList<TalkGroupVO>();
        }
        // Only the id, count, creator and name are copied from the reply body; the id comes from
        // the discussion-group id field.
        TalkGroupVO vo = new TalkGroupVO();
        vo.setId(body.getDiscussionGroupId());
        vo.setCount(body.getCount());
        vo.setCreatorId(body.getCreatorId());
        vo.setName(body.getName());

        // Appends to the end of the cached list without looking for an existing entry.
        localList.add(vo);
        store.edit().putString("list", JsonUtils.toJson(localList)).commit();
    }

    /**
     * 解析群组列表数据
     */
    public List<TalkGroupVO> parseGroupList(ImMessage message) {
        // The reply body carries one bean per group in its datas list.
        List<ReceivedMessageBodyBean> datas = message.getBody().getDatas();

        List<TalkGroupVO> list = new ArrayList<TalkGroupVO>();
        // Maps each bean to a TalkGroupVO, copying id, count, creator, name, type and avatar in
        // server order.
        for (ReceivedMessageBodyBean bodyBean : datas) {
            TalkGroupVO vo = new TalkGroupVO();
            vo.setId(bodyBean.getId());
            vo.setCount(bodyBean.getCount());
            vo.setCreatorId(bodyBean.getCreatorId());
            vo.setName(bodyBean.getName());
            vo.setType(bodyBean.getType());
            vo.setAvatar(bodyBean.getAvatar());
            list.add(vo);
        }

        // Replaces the entire cached list with the server's, so entries added locally by
        // saveReceivedGroup or edited by updateNotifyStatus are overwritten.
        KeyValueStore store = new KeyValueStore("talkgroupdata", true);
        String jsonStr = JsonUtils.toJson(list);
        store.edit().putString("list", jsonStr).commit();

        return list;
    }

    /**
     * 讨论组列表消息监听
     * 
     * 
     */
    class GroupListCallback implements ImTopicListener {

        /**
         * Target for the single result delivered after the first list message arrives.
         */
        ImCallback callback;

        /**
         * One instance is built per loadTalkGroups call, and each instance serves only that call's
         * callback.
         */
        GroupListCallback(ImCallback callback) {
            this.callback = callback;
        }

        /**
         * Unregisters before doing any work, so a later message on the same topic does not reach
         * this callback again.
         */
        @Override
        public void onMessage(final ImMessage message) {
            // 注销订阅
            ImManager.getInstance().unregisterSubscriber(this);

            // Parsing and the store write run on a new thread, off the thread that delivered the
            // IM message; any exception becomes error -1 with the exception text.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("list", parseGroupList(message));
                        dataMap.put("source", GetDataSource.Server);
                        UIEventManager.getInstance().sendSuccessCallBack(callback, dataMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UIEventManager.getInstance().sendErrorCallBack(callback,
                                -1, e.toString());
                    }
                }
            });
            thread.start();
        }

        @Override
        public void onStringMessage(String message) {

        }

        @Override
        public String getTopic() {
            // Uses a fixed topic with no parameters, so every pending list listener shares the
            // same topic.
            return Constant.Topic.GET_GROUP_LIST.getTopicStr();
        }
    }

    /**
     * 讨论组成员列表消息监听
     * 
     * 
     */
    class GroupMembersCallback implements ImTopicListener {

        /**
         * Receives one success or one error once the member list for groupId arrives.
         */
        ImCallback callback;
        /**
         * Both the topic suffix and the member-cache key use this id.
         */
        String groupId;

        GroupMembersCallback(String groupId, ImCallback callback) {
            this.callback = callback;
            this.groupId = groupId;
        }

        /**
         * Unregisters first, so each loadGroupMembers call gets at most one reply.
         */
        @Override
        public void onMessage(final ImMessage message) {
            // 注销订阅
            ImManager.getInstance().unregisterSubscriber(this);

            // The list is built and stored on a new thread; any exception, such as a body with no
            // datas, becomes error -1.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // 解析群聊人员
                        List<ReceivedMessageBodyBean> datas = message.getBody().getDatas();

                        List<ContactsInfoVO> list = new ArrayList<ContactsInfoVO>();
                        for (ReceivedMessageBodyBean bodyBean : datas) {
                            ContactsInfoVO vo = new ContactsInfoVO();
                            // Only id and name are copied into each contact, so entries cached
                            // from this path carry less data than those from loadTeamMembers.
                            vo.setUserId(bodyBean.getId());
                            vo.setUserName(bodyBean.getName());
                            list.add(vo);
                        }

                        // 保存群聊人员到本地
                        KeyValueStore store = new KeyValueStore("talkgroupMembers_" + groupId,
                                true);
                        String jsonStr = JsonUtils.toJson(list);
                        // Overwrites the group's member cache that the offline path of
                        // loadGroupMembers and the loadTeamMembers fallback both read.
                        store.edit().putString("list", jsonStr).commit();

                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("list", list);
                        dataMap.put("source", GetDataSource.Server);
                        UIEventManager.getInstance().sendSuccessCallBack(callback, dataMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UIEventManager.getInstance().sendErrorCallBack(callback,
                                -1, e.toString());
                    }
                }
            });
            thread.start();
        }

        @Override
        public void onStringMessage(String message) {

        }

        @Override
        public String getTopic() {
            // The group id is appended directly to the member-topic string, so for group g1 the
            // topic is that string followed by g1, and each group's listener gets its own topic.
            return Constant.Topic.GET_GROUP_USERS.getTopicStr() + groupId;
        }
    }
}

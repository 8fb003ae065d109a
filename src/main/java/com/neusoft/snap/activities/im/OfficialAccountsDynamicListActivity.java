/*
 * Shows the list of public-account conversations, first from the local database and then from the
 * server, and keeps it current through UI events. All entries live in the static `recentMessages`
 * map, keyed by user id plus message type. Every change re-sorts the map into `sortedRecentList`
 * and hands it to the adapter. `onCreate` must run `initViews`, `initListeners` and `initData` in
 * that order, because the listeners need the views and the loaders write into the adapter and map
 * that `initData` creates. A chat-start topic is subscribed on create and a chat-end topic on
 * destroy, and each listener removes its own topic when a string message arrives.
 */
package com.neusoft.snap.activities.im;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.ReceivedMessageParser;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.adapter.ChatListAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.RecentChatVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名：OfficialAccountsDynamicListActivity</br>
 * 描述：公众号动态列表</br>
 */
public class OfficialAccountsDynamicListActivity extends NmafFragmentActivity {

  private SnapTitleBar titleBar;
  private ListView listView;

  private ChatListAdapter adapter;

  /**
   * Serves both as the conversation id and type passed to `markConversationRead` and as the suffix
   * of the chat start/end topics.
   */
  private String messageType = "public_account";


  // 公众号动态会话，key为userId与消息类型拼接而成
  private static ConcurrentHashMap<String, ReceivedMessageBodyBean> recentMessages;

  // 对recentMessages进行排序后，保存到sortedRecentList
  private static List<Map.Entry<String, ReceivedMessageBodyBean>> sortedRecentList;

  /**
   * 初始化Activity 调用{@link #setContentView(int)}设定Activity显示的layout。
   * 调用{@link #initViews()}， {@link #initListeners()}, {@link #initData()}初始化 view。
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before `initViews`, or the `findViewById` calls return null.
    setContentView(R.layout.activity_official_accounts_dynamic_list);
    //初始化视图
    initViews();
    //初始化监听器
    initListeners();
    //初始化数据
    initData();

    // 进入界面时将公众号动态会话标记为已读
    MessageUtils2.markConversationRead(messageType, "public_account");
  }

  /**
   * 初始化View
   */
  public void initViews() {
    titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
    listView = (ListView) findViewById(R.id.mListView);

  }

  /**
   * 初始化监听器
   */
  public void initListeners() {
    //头部条监听器，添加左边布局的单击事件，单击后将公众号动态会话标记为已读、关闭当前Activity
    titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 退出界面时将公众号动态会话标记为已读
        MessageUtils2.markConversationRead(messageType, "public_account");
        //Activity关闭
        finish();
      }
    });
    //列表滑动时，停止下载，用于在滑动的时候停止加载图片，提高效率。非滑动状态才加载图片
    AbsListView.OnScrollListener onScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
    // With pauseOnScroll false and pauseOnFling true, image loading pauses only during a fling,
    // not during a normal drag scroll.
    listView.setOnScrollListener(onScrollListener);
  }

  /**
   * 初始化数据
   */
  public void initData() {
    // 订阅聊天开始事件Topic
    subscribeChatStart();
    // 初始化公众号动态列表adapter，并显示
    adapter = new ChatListAdapter(getActivity());
    // The adapter must be attached before `loadRecentChats`, which calls `setItems` on it at once.
    listView.setAdapter(adapter);
    //保存公众号动态，初始大小度设为30
    recentMessages = new ConcurrentHashMap<String, ReceivedMessageBodyBean>(30);
    //加载最近的聊天记录
    loadRecentChats();
    //从服务器端获取最近发布的公众号动态记录
    fetchRecentFromServer();
  }

  /**
   * 从本地数据库中获取最近发布的公众号动态记录
   */
  public  void loadRecentChats() {
    // 获取公众号动态会话列表记录，加载到recentMessages
    List<RecentChatVO> recentPublicAccount = SnapDBManager.getInstance(
        getApplicationContext()).getPublicAccountRecents();
    // Database rows are turned into beans first, so the map only ever holds
    // `ReceivedMessageBodyBean` values.
    List<ReceivedMessageBodyBean> recentPublicAccountBean = new ArrayList<>();
    fillRecentBeans(recentPublicAccountBean, recentPublicAccount);
    MessageUtils2.refreshMessageMap(recentMessages, recentPublicAccountBean);
    // 对recentMessages进行排序，保存到sortedRecentList
    sortedRecentList = MessageUtils2.sortByTopAndTime(recentMessages);
    // 把公众号动态列表显示到界面上
    adapter.setItems(sortedRecentList);
    // Local data is shown at once, before the server reply arrives, so the list is not empty while
    // the request is pending.
    adapter.notifyDataSetChanged();
  }

  /**
   * 从服务器保存记录到会话列表
   *
   */
  public void fetchRecentFromServer() {
    // With no network nothing is requested and no retry is made, so the list keeps only the local
    // records.
    if (NetworkUtils.isNetworkAvailable()) {
      //请求数据的URL
      String url = ApiUrls.getImUrl() + "panel-recent-public-account";
      //向服务器发送请求，若请求成功，解析请求到的数据
      ApiClient.getWithTenant(url, null, new JsonResponseHandler() {

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
          super.onSuccess(statusCode, response);
          // A missing "code" gives -1, so only an explicit 0 counts as success; any other reply
          // leaves the list unchanged.
          int errorCode = JsonUtils.getIntOrDefault(response, "code", -1);
          String msg = JsonUtils.getString(response, "msg");
          if (errorCode == 0) {
            JSONArray dataArr = JsonUtils.getJSONArray(response, "data");
            // A missing "data" array also leaves the list untouched.
            if (dataArr != null) {
              // 转换成List<ReceivedMessageBodyBean>
              List<ReceivedMessageBodyBean> recentResultBody = new ArrayList<>();
              for (int i = 0; i < dataArr.length(); i++) {
                // A bad element is logged and skipped, and the remaining elements are still
                // converted.
                try {
                  ReceivedMessageBodyBean bodyBean = new ReceivedMessageBodyBean();
                  ReceivedMessageParser.populateBody(bodyBean, new ReceivedMessageBaseBean(), (JSONObject) dataArr.get(i));
                  // The display/sort time is copied from the chat time, so server items sort the
                  // same way as local ones.
                  bodyBean.setTime(bodyBean.getChatTime());
                  recentResultBody.add(bodyBean);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
              // 保存到最近聊天记录
              MessageUtils2.saveRecentChatsWithUsers(recentResultBody);
              // 刷新recentMessages
              MessageUtils2.refreshMessageMap(recentMessages, recentResultBody);
              // 对recentMessages进行排序，保存到sortedRecentList
              sortedRecentList = MessageUtils2.sortByTopAndTime(recentMessages);
              // 把公众号动态列表显示到界面上
              adapter.setItems(sortedRecentList);
              adapter.notifyDataSetChanged();
            }
          }
        }

        // Failure only defers to the base handler, and the list keeps what `loadRecentChats`
        // showed.
        @Override
        public void onFailure(Throwable e, String errorResponse) {
          super.onFailure(e, errorResponse);
        }
      });
    }
  }

  /**
   * 事件监听，重新排序并刷新公众号动态列表
   */
  @UIEventHandler(UIEventType.RefreshRecentMsg)
  public void eventOnRefreshRecent(UIEvent message) {
    // Always re-sorts, because an unknown change may have moved any entry.
    refreshList(true);
  }

  /**
   * 事件监听，在公众号列表修改关注状态，公众号动态列表的相关心事是否需要移除
   */
  @UIEventHandler(UIEventType.OfficialAccountsFollowStatusMsg)
  public void eventOnOfficailAccountsFollowStatus(UIEvent message) {
    // The key uses the "public_account_1" suffix, matching the keys built from
    // `bodyBean.getType()` in `eventOnReceivedMsg`.
    String userID = message.getString("id");
    String followStatus = message.getString("OFFICIAL_ACCOUNT_FOLLOW_STATUS");
    String key = userID + "public_account_1";
    // followStatus为"0"表明取消关注，需要从公众号动态最近记录中删除
    if (TextUtils.equals("0", followStatus)) {
      // Only status "0" removes an entry, and any other status is ignored. Removing an absent key
      // simply returns null on a `ConcurrentHashMap`.
      recentMessages.remove(key);
      // 刷新公众号动态列表
      refreshList(true);
    }
  }


  /**
   * 事件监听，在公众号列表修改公众号名称，公众号动态列表的相关名称是否需要修改
   */
  @UIEventHandler(UIEventType.OfficialAccountsRenameMsg)
  public void eventOnOfficailAccountsRename(UIEvent message) {
    String userID = message.getString("id");
    String accountName = message.getString("OFFICIAL_ACCOUNT_NAME");
    String key = userID + "public_account_1";
    if (recentMessages.containsKey(key)) {
      // The stored bean is changed in place, so no new map entry is needed, and only accounts
      // already in the list are renamed.
      ReceivedMessageBodyBean entityBean = recentMessages.get(key);
      entityBean.setName(accountName);
      entityBean.setRecipientName(accountName);
      // 刷新公众号动态列表
      refreshList(true);
    }
  }

  /**
   * 事件监听，删除聊天会话时，公众号动态列表需要移除该公众号的信息
   */
  @UIEventHandler(UIEventType.ClearChatRecent)
  public void eventOnClearChatRecent(UIEvent message) {
    // 获取清除的联系人、群组、讨论组ID（公众号是userID）
    String targetId = message.getString("targetId");
    // 获取清除的消息类型
    String msgType = message.getString("messageType");
    // Only public-account conversations are handled. The key is `targetId` + `msgType`, e.g. "u1"
    // + "public_account_1" = "u1public_account_1", the same form used for received messages.
    if (TextUtils.equals("public_account_1", msgType)) {
      // 拼接会话key
      String key = targetId + msgType;
      // 从最近联系人列表中删除该用户
      recentMessages.remove(key);
      // 刷新公众号动态列表
      refreshList(true);
      // When the last entry is gone, the outer conversation list is told to drop the whole
      // public-account row. If this handler receives that broadcast too, its `messageType`
      // "public_account" fails the check above, so it does not loop.
      if (recentMessages.isEmpty()) {
        // 公众号动态列表已空，通知移除公众号动态会话
        UIEvent event = new UIEvent();
        event.setType(UIEventType.ClearChatRecent);
        event.putData("targetId", "public_account");
        event.putData("messageType", "public_account");
        UIEventManager.getInstance().broadcast(event);
      }
    }
  }

  /**
   * 事件监听，接受到的用户消息，保存聊天会话，公众号动态列表需要新添或者更新该公众号的信息
   */
  @UIEventHandler(UIEventType.ReceivedSingleMsg)
  public void eventOnReceivedMsg(UIEvent message) {
    String userId = (String) message.getData("targetUserId");
    String msgType = (String) message.getData("message_type");
    ReceivedMessageBodyBean bodyBean = (ReceivedMessageBodyBean) message.getData("message");
    if (bodyBean != null && TextUtils.equals("public_account_1", bodyBean.getType())) {
      String type = bodyBean.getType();
      // Same key form as the other handlers, e.g. "u1public_account_1".
      String key = userId + type;

      if (!recentMessages.containsKey(key)) {
        // 如果接收的公众号动态消息列表没有该公众号的信息，新添
        ReceivedMessageBodyBean item = new ReceivedMessageBodyBean();
        item.setSecurityFlag(bodyBean.getSecurityFlag());
        item.setType(type);
        item.setUserId(userId);
        item.setName(bodyBean.getName());
        // The preview line prefixes the account name with a full-width colon, e.g. name "News" and
        // text "hi" become "News：hi".
        item.getMessage().setMsg(bodyBean.getName() + "：" + bodyBean.getMessage().getMsg());
        item.setTime(bodyBean.getTime());
        // 若消息是自己发送的，不做如何处理
        if (!MessageUtils2.isSentBySelf(bodyBean)) {
          // 若该消息是当前聊天界面收到的，则该条消息不自增
          if (ImHelper.chatId.equals(bodyBean.getSender()) && ImHelper.chatType.equals(bodyBean.getType())) {
            item.setNewMsgCtr(0);
          } else {
            item.setNewMsgCtr(1);
          }
        }
        // 添加到公众号动态列表列表
        recentMessages.put(key, item);
        // 刷新公众号动态列表
        refreshList(true);
      } else {
        // 如果接收的公众号动态消息列表中存在该联系人信息，更新
        ReceivedMessageBodyBean item = recentMessages.get(key);

        // The existing bean is updated in place with the latest message, time and sender, and its
        // local send state is reset to 0.
        item.setMessage(bodyBean.getMessage());
        item.setSenderName(bodyBean.getSenderName());
        item.setTime(bodyBean.getTime());
        item.setLocalMsgStatus(0);
        bodyBean.setType(item.getType());
        item.setName(bodyBean.getSenderName());

        // 如果在界面上正在连的接公众号动态用户和发送该条消息的是同一人，不做如何处理
        if (!MessageUtils2.isSentBySelf(bodyBean)) {
          // Unread count grows by one per message unless that chat is open, e.g. 2 becomes 3, or
          // the count drops to 0 while viewing it.
          if (ImHelper.chatId.equals(bodyBean.getSender()) && ImHelper.chatType.equals(bodyBean.getType())) {
            item.setNewMsgCtr(0);
          } else {
            // 否则，新增1未读消息
            item.setNewMsgCtr(item.getNewMsgCtr() + 1);
          }
          // 刷新发送公众号姓名
          item.setName(bodyBean.getSenderName());
        }

        Boolean needSort = true;
        // If this entry is already first in the sorted list, re-sorting is skipped and the current
        // order is reused with the updated bean.
        if (sortedRecentList != null && sortedRecentList.size() > 0 && key.equals(sortedRecentList.get(0).getKey())) {
          needSort = false;
        }
        // 刷新公众号动态列表
        refreshList(needSort);
      }
    }
  }

  /**
   * 刷新列表方法，把公众号动态结果显示到界面上
   */
  public void refreshList(boolean needSort) {
    // With `needSort` false the previous `sortedRecentList` is handed to the adapter again, so it
    // must already have been built by an earlier sort.
    if (needSort) {
      //对ArrayList多级排序
      sortedRecentList = MessageUtils2.sortByTopAndTime(recentMessages);
    }
    //把公众号动态列表显示到界面上
    adapter.setItems(sortedRecentList);
    adapter.notifyDataSetChanged();
  }

  /**
   * 获取最新会话各个会话记录详细内容并保存到集合中
   */
  private void fillRecentBeans(List<ReceivedMessageBodyBean> list, List<RecentChatVO> recentChats) {
    // Each database row becomes one bean. The sender id and name are copied from the conversation
    // target, because a row stores only the target.
    Iterator<RecentChatVO> iterator = recentChats.iterator();
    while (iterator.hasNext()) {
      RecentChatVO entry = iterator.next();
      ReceivedMessageBodyBean item = new ReceivedMessageBodyBean();
      item.setUserId(entry.getTargetId());
      item.setName(entry.getTargetName());
      item.getMessage().setMsg(entry.getMessage());
      item.setTime(entry.getTime());
      item.setType(entry.getMsgType());
      item.setNewMsgCtr(entry.getNewMsgCount());
      item.setDiscussionGroupId(entry.getDiscussionGroupId());
      item.setCreatorId(entry.getCreatorId());
      item.setDept(entry.getDept());
      // 发送消息的发送状态
      item.setLocalMsgStatus(entry.getLocalSendState());
      //发送人设置为会话人id
      item.setSender(item.getUserId());
      //发送人名字设置为会话人名字
      item.setSenderName(item.getName());
      item.setAvatar(entry.getAvatar());
      // 置顶时间
      item.setTopTime(entry.getTopTime());
      // 置顶标识
      item.setTopFlag(entry.getTopFlag());
      // 把联系人合并
      list.add(item);
    }
  }

  /**
   * Unread/topic cleanup happens before the base class tears the activity down.
   */
  @Override
  protected void onDestroy() {
    // 订阅聊天结束事件
    unsubscribeChatEnd();
    // Subscribing to the chat-end topic here pairs with the chat-start subscription in `initData`.
    super.onDestroy();
  }

  /**
   * 聊天开始事件订阅，收到回调后移除聊天开始Topic
   */
  private void subscribeChatStart() {
    // Subscribes with a single id, `messageType`. `getTopic` appends the same suffix, and
    // `onStringMessage` removes that suffixed topic, so the listener reacts to one string message
    // and then drops itself.
    List<String> id = new ArrayList<String>();
    id.add(messageType);
    ImManager.getInstance().subscribe(Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr(), id,
        new ImTopicListener() {

          @Override
          public void onMessage(ImMessage message) {

          }

          @Override
          public String getTopic() {
            return Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr() + messageType;
          }

          @Override
          public void onStringMessage(String response) {
            ImManager.getInstance().removeTopicWithSuffix(Constant.Topic.MOBILE_GROUP_CHAT_START, messageType);
          }
        });
  }

  /**
   * 聊天结束事件订阅，收到回调后移除聊天结束Topic
   */
  private void unsubscribeChatEnd() {
    // Same pattern as `subscribeChatStart`, but on the chat-end topic. `onMessage` ignores object
    // messages.
    List<String> id = new ArrayList<String>();
    id.add(messageType);
    ImManager.getInstance().subscribe(Constant.Topic.MOBILE_GROUP_CHAT_END.getTopicStr(), id,
        new ImTopicListener() {

          @Override
          public void onMessage(ImMessage message) {

          }

          @Override
          public String getTopic() {

            return Constant.Topic.MOBILE_GROUP_CHAT_END.getTopicStr() + messageType;

          }

          @Override
          public void onStringMessage(String response) {

            ImManager.getInstance().removeTopicWithSuffix(
                Constant.Topic.MOBILE_GROUP_CHAT_END, messageType);
          }
        });
  }

}

/*
 * Shows a pull-to-refresh list of work messages for the conversation named by the "targetId"
 * extra, loaded page by page through an IM history topic. ChatListController wires the list:
 * refresh resets the cursor to "now" and clears messageList, and load-more sets the cursor to the
 * last shown item's time. Both then call loadHistory, which registers a one-shot subscriber. Its
 * reply is sorted newest first, appended to messageList, and signalled to MessageHandler with
 * what=5, which stops the spinners and copies messageList into the adapter. Tapping a row opens a
 * native project or invite list, or an H5 page built from the message URL.
 */
package com.neusoft.snap.activities.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapAlertDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.pingan.activity.InviteListActivity;
import com.neusoft.snap.pingan.activity.ProjectListActivity;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.TimeUtils;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SwipeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrorix.emoji.EmojiconTextView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemWorkMsgChatActivity extends NmafFragmentActivity {

    /**
     * Holds every page loaded since the last refresh. loadHistory's listener appends to it, the
     * handler copies it into the adapter, and only onRefresh clears it.
     */
    final List<ReceivedMessageBodyBean> messageList = new ArrayList<>();
    /**
     * Both the history reply and the delayed fallback in loadHistory post to this handler, so all
     * list updates run on the thread that created the activity.
     */
    private Handler handler = new MessageHandler(this);
    /**
     * At most one history subscriber is kept registered by this activity; each load replaces it
     * and onDestroy removes it.
     */
    private ImTopicListener historyListener;

    ChatListController listController = new ChatListController();

    /**
     * Static and holding the activity weakly, so a delayed message still queued after the activity
     * is gone does not keep it reachable; such messages are dropped.
     */
    private static class MessageHandler extends Handler {

        WeakReference<SystemWorkMsgChatActivity> activityRef;

        MessageHandler(SystemWorkMsgChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SystemWorkMsgChatActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            // Only what=5 is handled; other codes are ignored.
            switch (msg.what) {
                // 刷新列表
                case 5:
                    activity.listController.onLoadFinished();
                    if (activity.listController != null) {
                        activity.listController.onRefreshComplete();
                    }
                    activity.hideLoading();
                    // setItems copies the list, so anything appended to messageList later shows
                    // only after another what=5 message.
                    activity.listController.adapter.setItems(activity.messageList);
                    activity.listController.adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    class MessageAdapter extends BaseAdapter {

        final List<ReceivedMessageBodyBean> items = new ArrayList<ReceivedMessageBodyBean>();

        /**
         * Replaces the contents rather than appending, because messageList already holds every
         * loaded page.
         */
        public void setItems(List<ReceivedMessageBodyBean> list) {
            items.clear();
            items.addAll(list);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are plain positions, so they are not stable across refreshes.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ReceivedMessageBodyBean bean = items.get(i);
            ViewHolder holder;
            // Inflates only when no view is recycled. The indicators hidden below are never shown
            // again by this adapter, so hiding them once per inflated view is enough.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_im_fragment_list, null);
                holder = new ViewHolder();
                holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl);
                holder.nameView = (TextView) convertView.findViewById(R.id.talk_name);
                holder.contentView = (EmojiconTextView) convertView.findViewById(R.id.talk_content);
                holder.timeView = (TextView) convertView.findViewById(R.id.talk_time);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.talk_img);

                convertView.findViewById(R.id.im_unread_icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.iv_status_talk_content).setVisibility(View.GONE);
                convertView.findViewById(R.id.item_im_list_team_icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.security_icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.talk_position).setVisibility(View.GONE);
                convertView.findViewById(R.id.item_im_list_top).setVisibility(View.GONE);

                convertView.setTag(holder);
                // One shared listener serves every row; it finds the row's message through the
                // tag_msg tag set on every bind.
                convertView.setOnClickListener(itemClickListener);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set on every bind, not only at inflation, so a recycled row opens its current
            // message and not the one it showed before.
            convertView.setTag(R.id.tag_msg, bean);

            //禁用侧滑
            holder.swipeLayout.setSwipeEnabled(false);

            ReceivedMessageBaseBean message = bean.getMessage();

            holder.contentView.setText(message.getMsg());
            holder.nameView.setText(message.getFunname());

            Long time = bean.getTime();
            // A time of 0 means no timestamp, so the time column is left blank instead of
            // formatted.
            if (time == 0l) {
                holder.timeView.setText("");
            } else {
                Date date = TimeUtils.toDate(time);
                String timeTip = StringUtils.formatRelativeTime(TimeUtils.formatTimestamp(date.getTime()));
                holder.timeView.setText(timeTip);
            }
            // The avatar comes from the file server, keyed by the message's appid and the current
            // tenant id.
            String url = ApiUrls.getFileServerUrl() + "avatar/user/"
                    + message.getAppid() + "/middle?tenantId=" + AppPreferences.getInstance().getTenantId();
            ImageLoader.getInstance().displayImage(url, holder.avatarView);

            return convertView;
        }

        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String userId = UserConfigManager.getInstance().getUserId4();
                ReceivedMessageBodyBean data = (ReceivedMessageBodyBean)view.getTag(R.id.tag_msg);
                ReceivedMessageBaseBean msgBean = data.getMessage();
                String url = msgBean.getUrl();

                // A URL of "#" means native navigation chosen by fun: "project" opens the project
                // list and "invite" opens the invite list. Any other fun value does nothing.
                if("#".equals(url)){
                    if(!msgBean.getFun().isEmpty() && msgBean.getFun().equals("project")) {
                        //如果是执行项目
                        startActivity(new Intent(getActivity(), ProjectListActivity.class));
                    } else if(!msgBean.getFun().isEmpty() && msgBean.getFun().equals("invite")) {
                        //如果是受邀项目
                        startActivity(new Intent(getActivity(), InviteListActivity.class));
                    }
                } else {
                    // An empty or null URL makes the tap do nothing.
                    if (!TextUtils.isEmpty(url)) {
                        // Placeholders are filled from the current session; for example
                        // "a/{USERID}/{TOKEN}" with user 42 and token t becomes "a/42/t".
                        url = url.replace("{USERID}", userId);
                        // token 使用当前用户已取得的URL token
                        url = url.replace("{TOKEN}", AppPreferences.getInstance().getOhwyaaToken());
                        try {
                            if (!TextUtils.isEmpty(msgBean.getRedirectUrl())) {
                                // The redirect URL is percent-encoded before it is appended, so
                                // its own ? and & characters stay inside one value of the outer
                                // URL.
                                url = url + URLEncoder.encode(msgBean.getRedirectUrl(), "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // If encoding fails, the page still opens with the URL built so far.
                        Intent intent = new Intent();
                        intent.putExtra("H5_URL", url);
                        // The IM cookie flag is true only when fun is exactly "IM".
                        intent.putExtra("H5_COOKIEIM_FLAG", TextUtils.equals(msgBean.getFun(), "IM"));
                        ContactHelper.openH5App(getActivity(), intent);
                    }
                }

            }
        };

        private class ViewHolder {
            SwipeLayout swipeLayout;
            TextView nameView;
            EmojiconTextView contentView;
            TextView timeView;
            CircleImageView avatarView;
        }
    }


    class ChatListController implements XListView.XListViewListener {
        SnapTitleBar titleBar;
        XListView listView;
        MessageAdapter adapter;
        /**
         * "now" asks for the newest page. Otherwise it holds the time of the last item shown, as a
         * string.
         */
        String cursor = "now";

        public void initViews() {

            titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
            titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            listView = (XListView) findViewById(R.id.listView1);
            adapter = new MessageAdapter();
            listView.setAdapter(adapter);

            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setAutoLoadEnable(false);
            listView.setXListViewListener(this);
            listView.setRefreshTime(DateUtils.formatDate(new Date()));
            // autoRefresh triggers onRefresh, which performs the first load.
            listView.autoRefresh();
        }

        @Override
        public void onRefresh() {
            // Resetting the cursor and clearing the list together keeps pages from before the
            // refresh out of the result.
            cursor = "now";
            messageList.clear();
            loadHistory();
        }

        @Override
        public void onLoadMore() {
            if (adapter.getCount() > 0) {
                // Each page is appended newest first, so the last adapter item is the oldest
                // shown. For example, items with times 300, 200 and 100 give the cursor "100".
                cursor = String.valueOf(((ReceivedMessageBodyBean) adapter.getItem(adapter.getCount() - 1)).getTime());
            } else {
                cursor = "now";
            }
            loadHistory();
        }

        /**
         * Stops both indicators because one what=5 message ends refresh and load-more alike.
         */
        public void onRefreshComplete() {
            listView.stopRefresh();
            listView.stopLoadMore();
            listView.setRefreshTime(DateUtils.formatDate(new Date()));
        }

        public void onLoadFinished() {

        }
    }

    public String getTargetId() {
        return getIntent().getStringExtra("targetId");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_work_msg_chat);

        // Marks the work conversation read as soon as the screen opens.
        MessageUtils2.markConversationRead("work", "user");

        listController.initViews();
        // The list is still set up offline; the dialog only informs the user.
        if (!NetworkUtils.isNetworkAvailable()) {
            showMessageDialog(getString(R.string.network_error));
        }
    }

    public void loadHistory() {
        // Returns before showLoading and before the fallback is scheduled, so nothing is posted to
        // the handler in this case.
        if (!ImHelper.checkConnected(false)) {
            return;
        }
        showLoading();

        // The id and cursor go into the topic key built in getTopic, so each page request has its
        // own topic string.
        final Map params = new HashMap();
        params.put("id", getTargetId());
        params.put("cursor", listController.cursor);

        // Drops the previous subscriber before making a new one, keeping at most one registered by
        // this activity.
        if (historyListener != null) {
            ImManager.getInstance().unregisterSubscriber(historyListener);
        }
        historyListener = new ImTopicListener() {
            @Override
            public String getTopic() {
                return RandomUtils.buildTopicKey(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), params);
            }

            @Override
            public void onMessage(ImMessage msg) {
                try {
                    hideLoading();
                    // Unregisters on the first reply, making each listener one-shot.
                    ImManager.getInstance().unregisterSubscriber(this);
                    List<ReceivedMessageBodyBean> list = msg.getBody().getDatas();
                    // Sorts newest first. If either bean is null or b2 has no time, the pair
                    // compares equal.
                    Collections.sort(list, new Comparator() {

                        @Override
                        public int compare(Object o1, Object o2) {
                            ReceivedMessageBodyBean b1 = (ReceivedMessageBodyBean) o1;
                            ReceivedMessageBodyBean b2 = (ReceivedMessageBodyBean) o2;
                            return compareByTime(b1, b2);
                        }

                        public int compareByTime(ReceivedMessageBodyBean b1, ReceivedMessageBodyBean b2) {
                            if (b1 != null && b2 != null && b2.getTime() != null) {
                                return b2.getTime().compareTo(b1.getTime());
                            }
                            return 0;
                        }
                    });
                    // Each loaded bean is tagged with type "user" before it is added to the shared
                    // list.
                    for (ReceivedMessageBodyBean bean : list) {
                        bean.setType("user");
                        messageList.add(bean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even when parsing threw, so the spinners stop and the list shows whatever
                // is already in messageList.
                handler.sendEmptyMessage(5);
            }

            @Override
            public void onStringMessage(String error) {
                // An error reply only unregisters; the fallback message then stops the spinners.
                ImManager.getInstance().unregisterSubscriber(this);
            }
        };
        ImManager.getInstance().registerSubscriber(historyListener);

        // 超时未返回时也刷新列表
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips sending if a what=5 message is still queued. If the reply was already
                // handled, a second one is sent, which re-copies messageList unchanged.
                if (!handler.hasMessages(5)) {
                    handler.sendEmptyMessage(5);
                }
            }
        }, 2 * 1000l);
    }

    @Override
    protected void onDestroy() {
        // Removes the subscriber so a reply after destruction reaches no listener, then clears
        // ImHelper's static chat id and type.
        super.onDestroy();
        if (historyListener != null) {
            ImManager.getInstance().unregisterSubscriber(historyListener);
            historyListener = null;
        }
        ImHelper.chatId = "";
        ImHelper.chatType = "";
    }


    public void showMessageDialog(String text) {
        final SnapAlertDialog dialog = new SnapAlertDialog(getActivity());
        // Not cancelable, so only the confirm button closes the dialog.
        dialog.setCancelable(false);
        dialog.setMessage(text);
        dialog.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}

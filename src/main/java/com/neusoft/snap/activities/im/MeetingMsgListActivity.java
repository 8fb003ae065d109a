/*
 * Lists meetings page by page, filtered by a status chosen from a popup under the title. The inner
 * controller owns the views, the filter labels and the paging state. Its refresh, load-more and
 * popup-click paths each map the current title text to a status code and call loadMeetings. The
 * success callback of loadMeetings then writes back the page number, the adapter contents and
 * whether pull-to-load stays on. onCreate also subscribes a chat-start topic listener with a
 * "meeting" suffix and marks the meeting conversation read; onDestroy registers the chat-end
 * listener and clears the ImHelper chat id and type.
 */
package com.neusoft.snap.activities.im;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.adapter.MeetingListAdapter;
import com.neusoft.snap.adapter.PopupItemAdapter;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.vo.MeetingVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MeetingMsgListActivity extends NmafFragmentActivity {

    private ImManager chatManager;

    final List<ReceivedMessageBodyBean> messages = new ArrayList<ReceivedMessageBodyBean>();

    MeetingMsgListController listController = new MeetingMsgListController();

    /**
     * setContentView must run before initViews, because the controller looks up its views by id in
     * this layout and initViews ends by starting a refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_msg);
        chatManager = ImManager.getInstance();
        chatManager.registerSubscriber(singleChatStartListener);
        listController.initViews();
        MessageUtils2.markConversationRead("meeting",  "user");
    }

    /**
     * 开始 监听器
     */
    private ImTopicListener singleChatStartListener = new ImTopicListener() {
        // The topic is the chat-start string plus the "meeting" suffix, the same string onMessage
        // compares against.
        @Override
        public String getTopic() {
            Log.d("Chat-Single", "单人莱特unsub////");
            // 添加topic后缀
            return Constant.Topic.MOBILE_CHAT_START.getTopicStr() + "meeting";
        }

        // Messages on any other topic are ignored. A matching one makes the manager drop the
        // chat-start topic with the "meeting" suffix.
        @Override
        public void onMessage(ImMessage message) {
            Log.d("单人聊天", "Starting...");
            if (message.getTopic()
                    .equals(Constant.Topic.MOBILE_CHAT_START.getTopicStr() + "meeting") == false) {
                return;
            }
            chatManager.removeTopicWithSuffix(Constant.Topic.MOBILE_CHAT_START, "meeting");
        }

        @Override
        public void onStringMessage(String serverResult) {
        }
    };

    /**
     * 关闭 监听器
     */
    private ImTopicListener singleChatEndListener = new ImTopicListener() {
        // Same pattern as the start listener, for the chat-end topic; this is the listener
        // onDestroy registers.
        @Override
        public String getTopic() {
            // 添加topic后缀
            return Constant.Topic.MOBILE_CHAT_END.getTopicStr() + "meeting";
        }

        @Override
        public void onMessage(ImMessage message) {
            if (message.getTopic()
                    .equals(Constant.Topic.MOBILE_CHAT_END.getTopicStr() + "meeting") == false) {
                return;
            }
            chatManager.removeTopicWithSuffix(Constant.Topic.MOBILE_CHAT_END, "meeting");
        }

        @Override
        public void onStringMessage(String serverResult) {
        }
    };

    /**
     * Resets ImHelper.chatId and chatType, which are static, so no chat id or type stays set after
     * this screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        chatManager.registerSubscriber(singleChatEndListener);
        ImHelper.chatId = "";
        ImHelper.chatType = "";
    }

    /**
     * When offline, this returns after a toast, so the page number and the list stay unchanged.
     * Otherwise a GET to meeting/listall sends status, page and size. Loading is shown before the
     * request and hidden on both success and failure.
     */
    public void loadMeetings(String status, final int page, final int size) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, this.getString(R.string.network_error));
            return;
        }  else {
            showLoading();
            RequestParams params = new RequestParams();
            params.put("status", status);
            params.put("page", page);
            params.put("size", size);
            ApiClient.getWithTenant(ApiUrls.getImUrl() + "meeting/listall", params, new JsonResponseHandler() {

                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);

                    hideLoading();
                    String code = JsonUtils.getString(response, "code");
                    String msg = JsonUtils.getString(response, "msg");
                    // A code other than "0" shows the server msg and leaves the list and paging
                    // unchanged.
                    if (code.equals("0")) {
                        List<MeetingVO> meetings = JsonUtils.fromJsonList(JsonUtils.getJSONArray(response, "meetings").toString(), MeetingVO.class);
                        // pageNumber records the page just loaded, which is how onLoadMore
                        // advances. Page 1 replaces the adapter contents and later pages append.
                        listController.pageNumber = page;
                        if (page == 1){
                            listController.adapter.setMeetings(meetings);
                        } else {
                            listController.adapter.appendMeetings(meetings);
                        }
                        // A page shorter than size is taken as the last one. Example with size 10:
                        // page 3 returning 4 meetings appends them, sets pageNumber back to 1 and
                        // turns off pull-to-load, while a full page of 10 keeps it on.
                        if (meetings.size() < size){
                            // 没有更多了
                            listController.pageNumber = 1;
                            listController.listView.setPullLoadEnable(false);
                        } else {
                            listController.listView.setPullLoadEnable(true);
                        }
                    } else {
                        ToastUtils.showToast(MeetingMsgListActivity.this.getActivity(), msg);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    hideLoading();
                    ToastUtils.showToast(MeetingMsgListActivity.this.getActivity(), "获取会议列表失败");
                    super.onFailure(error, content);
                }
            });
        }
    }

    /**
     * Holds the list, title and popup views plus the paging state. pageNumber is the last page
     * loaded and is reset to 1 on refresh, on a new filter and after a short page. pageSize is the
     * size sent with every request.
     */
    class MeetingMsgListController implements XListView.XListViewListener {
        XListView listView;
        MeetingListAdapter adapter;
        SnapTitleBar titleBar;
        ImageView backImage;
        TextView titleText;
        ListPopupWindow statusPopup;
        /**
         * Popup labels in a fixed order. statusCodeOf matches by position, so indices 0, 1 and 2
         * must keep this order.
         */
        final ArrayList<String> statusOptions = new ArrayList<String>();
        int pageNumber = 1;
        int pageSize = 10;

        public void initViews() {
            titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
            titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MeetingMsgListActivity.this.finish();
                }
            });

            backImage = (ImageView) findViewById(R.id.back_image);
            titleText = (TextView) findViewById(R.id.title);
            // Called only after titleText is found, since the popup anchors to it.
            this.initStatusPopup();

            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MeetingMsgListActivity.this.finish();
                }
            });

            // Opening the popup turns the arrow up; the dismiss listener in initStatusPopup turns
            // it back down.
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    statusPopup.show();
                    try {
                        Drawable drawable = getResources().getDrawable(R.drawable.arrow_up);
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // set to its minimum size first. A missing resource is only printed.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        titleText.setCompoundDrawables(null, null, drawable, null);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

            // 初始化 listView
            listView = (XListView) findViewById(R.id.listView1);
            adapter = new MeetingListAdapter(MeetingMsgListActivity.this.getActivity());
            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setAutoLoadEnable(false);
            // The controller is set as the listener before autoRefresh, so any refresh it starts
            // reaches onRefresh.
            listView.setXListViewListener(this);
            listView.setRefreshTime(DateUtils.formatDate(new Date()));
            listView.autoRefresh();
        }

        public void initStatusPopup(){
            this.statusOptions.add(MeetingMsgListActivity.this.getString(R.string.all_meeting));
            this.statusOptions.add(MeetingMsgListActivity.this.getString(R.string.todo_meeting));
            this.statusOptions.add(MeetingMsgListActivity.this.getString(R.string.finished_meeting));

            this.statusPopup = new ListPopupWindow(MeetingMsgListActivity.this.getActivity());
            PopupItemAdapter popupAdapter = new PopupItemAdapter(this.statusOptions, MeetingMsgListActivity.this.getActivity());
            this.statusPopup.setAdapter(popupAdapter);
            this.statusPopup.setAnchorView(this.titleText);
            // Offset in pixels below the title anchor.
            this.statusPopup.setVerticalOffset(40);
            this.statusPopup.setBackgroundDrawable(null);
            this.statusPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.statusPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            this.statusPopup.setModal(true);
            this.statusPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The chosen label is written to the title first and then read back, so the
                    // filter always comes from the title text, the same source that refresh and
                    // load-more use.
                    titleText.setText(statusOptions.get(position));
                    pageNumber = 1;
                    loadMeetings(statusCodeOf(titleText.getText().toString().trim()), pageNumber, pageSize);
                    statusPopup.dismiss();
                }
            });

            statusPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    try {
                        Drawable drawable = getResources().getDrawable(R.drawable.arrow_down);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        titleText.setCompoundDrawables(null, null, drawable, null);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Maps a label to a status code by comparing it with statusOptions in order: option 0
         * gives "-1", option 1 gives "3" and option 2 gives "2". Text that matches none of them
         * also gives "-1", and if two labels were equal the first match would win.
         */
        public String statusCodeOf(String statusText) {
            String statusCode = "-1";
            if (statusText.equals(statusOptions.get(0))) {
                statusCode = "-1";
            } else if (statusText.equals(statusOptions.get(1))) {
                statusCode = "3";
            } else if (statusText.equals(statusOptions.get(2))) {
                statusCode = "2";
            }
            return statusCode;
        }

        /**
         * Stops the pull indicator at once instead of waiting for the reply. Then it resets to
         * page 1 and clears messages before reloading with the current filter.
         */
        @Override
        public void onRefresh() {
            this.listView.stopRefresh();
            this.pageNumber = 1;
            MeetingMsgListActivity.this.messages.clear();
            MeetingMsgListActivity.this.loadMeetings(this.statusCodeOf(this.titleText.getText().toString().trim()), this.pageNumber, this.pageSize);
        }

        /**
         * If the request fails or returns an error code, pageNumber stays as it was, so the next
         * pull asks for the same page again.
         */
        @Override
        public void onLoadMore() {
            this.listView.stopRefresh();
            // The page number advances only once the requested page has loaded successfully.
            MeetingMsgListActivity.this.loadMeetings(this.statusCodeOf(this.titleText.getText().toString().trim()), this.pageNumber + 1, this.pageSize);
        }
    }
}

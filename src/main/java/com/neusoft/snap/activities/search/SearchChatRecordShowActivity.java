/*
 * Shows the stored messages of one conversation that match a keyword. onCreate inflates the
 * layout, wires the back button and runs loadData, which reads the conversation id, name, keyword
 * and message type from the intent, titles the screen with the name, queries the local database
 * once and binds the converted rows to a ChatRecordAdapter given the keyword. The list is built
 * once per creation; nothing on this screen reruns the search.
 */
package com.neusoft.snap.activities.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.adapter.ChatRecordAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.vo.MessageVO;

import java.util.List;

/**
 * Class describe:搜索聊天记录：展示相关聊天记录
 */
public class SearchChatRecordShowActivity  extends NmafFragmentActivity {
    private SnapTitleBar titleBar;
    private ListView listView;
    private String targetUserId;
    private String targetUserName;
    private String searchStr;
    private String messageType;

    private List<ReceivedMessageBodyBean> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_chat_record_show);
        initViews();
        loadData();
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.search_chat_record_listview);
    }

    public void loadData() {
        targetUserId = getIntent().getStringExtra("targetUserId");
        targetUserName = getIntent().getStringExtra("targetUserName");
        searchStr = getIntent().getStringExtra("searchStr");
        messageType = getIntent().getStringExtra("message_type");
        titleBar.setTitle(targetUserName);
        // The database lookup uses the id returned by MessageUtils2.resolveTargetId for this id
        // and message type, not the raw targetUserId.
        String targetId = MessageUtils2.resolveTargetId(targetUserId, messageType);
        List<MessageVO> messageVOList = SnapDBManager.getInstance(getApplicationContext()).searchMessages(targetId, searchStr);
        messages = MessageUtils2.toMessageBeans(messageVOList);
        // The adapter stays local because the list is never updated after this point.
        ChatRecordAdapter adapter = new ChatRecordAdapter(getActivity(), messages, searchStr);
        listView.setAdapter(adapter);
    }
}

/*
 * Shows the people involved in a mail (sender, To and Cc recipients) as a list, and tapping one
 * opens a chat with that person. initData reads the launching intent's extras into chatList, a
 * list of maps with keys name, id and url. initViews then hands that same list to MailChatAdapter,
 * so it must run after initData. Item clicks read the tapped entry back out of chatList to fill
 * the ChatActivity intent.
 */
package com.neusoft.snap.pingan.mail.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.pingan.mail.adapter.MailChatAdapter;
import com.neusoft.snap.pingan.mail.views.CommonHead;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MailChatListActivity extends NmafFragmentActivity{
    private CommonHead headView;
    private ListView listView;
    private MailChatAdapter adapter;

    private List<HashMap<String, String>> chatList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mail_chat_list);
        initData();
        initViews();
    }


    private void initData(){
        chatList = new ArrayList<>();
        Intent intent = getIntent();
        int type = intent.getIntExtra("type",0);
        // The sender is added only for type 1 or 4 with a non-empty fromName, and unlike
        // recipients it is not checked against the current user.
        if((type == 1||type == 4)&&!TextUtils.isEmpty(intent.getStringExtra("fromName"))){
            HashMap<String,String> map = new HashMap<>();
            map.put("name",intent.getStringExtra("fromName"));
            map.put("id",intent.getStringExtra("fromId"));
            map.put("url", ApiUrls.getMiddleAvatarUrl(intent.getStringExtra("fromId")));
            chatList.add(map);
        }
        // toName decides whether To recipients are read at all; toId is then expected to carry the
        // matching ids.
        if(intent.getStringExtra("toName")!=null){
            addRecipients(intent.getStringExtra("toName"),intent.getStringExtra("toId"));
        }
        if(intent.getStringExtra("ccName")!=null){
            addRecipients(intent.getStringExtra("ccName"),intent.getStringExtra("ccId"));
        }
    }


    // Adds each comma-separated recipient except the current user
    private void addRecipients(String showName, String userId) {
        String myId = UserConfigManager.getInstance().getUserId4();
        String[] names = showName.split(",");
        String[] userIds = userId.split(",");

        // Ids drive the loop and names are read at the same index, so both comma lists must line
        // up; a names list shorter than the ids throws. Example: ids "u1,u2", names "Ann,Bob",
        // current user u1 adds only Bob.
        for(int i = 0; i<userIds.length; i++){
            if(!userIds[i].equals(myId)){
                HashMap<String, String> map = new HashMap<>();
                map.put("name",names[i]);
                map.put("id", userIds[i]);
                map.put("url",ApiUrls.getMiddleAvatarUrl(userIds[i]));
                chatList.add(map);
            }

        }

    }

    private void initViews(){
        headView = (CommonHead)findViewById(R.id.activity_mail_chat_list_head);
        headView.setLeftClick(new CommonHead.LeftClickListener() {
            @Override
            public void onLeftClick() {
                // The header's left button behaves like the system back key.
                onBackPressed();
            }
        });
        listView = (ListView)findViewById(R.id.activity_mail_chat_list_lv);
        adapter = new MailChatAdapter(MailChatListActivity.this,chatList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Position maps straight into chatList, the same list the adapter displays.
                intent.putExtra("userId",chatList.get(position).get("id"));
                intent.putExtra("name",chatList.get(position).get("name"));
                intent.putExtra("avatarUrl",chatList.get(position).get("url"));
                intent.setClass(MailChatListActivity.this, ChatActivity.class);
                startActivity(intent);
            }
        });
    }

}

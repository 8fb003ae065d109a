package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.im.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Chat;

/** The conversation list and one-to-one chat, through the app's screens, with the other user played by the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest extends ChatJobs {

    @Test
    public void conversationListAndOneToOneText() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        Chat.Record received = server.im.chat.send("lisi", "user", text("zhangsan", "下午开会"));
        waitFor("下午开会");
        assertEquals(String.valueOf(server.im.chat.unread("zhangsan", "lisi", "user")), text(row("李四"), "im_unread_icon"));

        assertTrue(screens.tap("李四"));
        assertTrue(screens.top() instanceof ChatActivity);
        waitFor("下午开会");
        waitFor("明天的展览几点开始？"); // the seeded history, a page from the server
        assertEquals(0, server.im.chat.unread("zhangsan", "lisi", "user"));

        screens.type("edit_user_comment", "好的，马上到");
        assertTrue(screens.tap("btn_chat_emo"));
        assertTrue(screens.tap("\uD83D\uDE00")); // an emoji from the panel, after the text
        assertTrue(screens.tap("btn_chat_send"));
        waitFor("好的，马上到\uD83D\uDE00");
        Chat.Record sent = server.im.chat.records.get(server.im.chat.records.size() - 1);
        assertEquals("zhangsan", sent.sender);
        assertEquals("lisi", sent.recipient);
        assertTrue(sent.message.contains("好的，马上到\uD83D\uDE00"));
        assertTrue(server.im.chat.unread("lisi", "zhangsan", "user") > 0);
        assertTrue(received.time < sent.time);

        screens.type("edit_user_comment", "还有一件事");
        screens.back();
        assertTrue(screens.top() instanceof MainTabActivity);
        waitFor("[草稿]还有一件事");
        assertNull(text(row("李四"), "im_unread_icon"));

        // a long press on the row deletes the conversation, here and in the server's recent list
        assertTrue(screens.press("李四"));
        assertTrue(screens.tap("删除"));
        screens.settle(1000);
        assertNull(screens.find("李四"));
        assertFalse(server.im.chat.requested("zhangsan", "/app/panel-mobile-recent").toString().contains("\"userId\":\"lisi\""));
    }

    @Test
    public void longPressRecallsAndDeletes() throws Exception {
        logIn("wangwu", "ww123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("wangwu", "/user/exchange/amq.direct/mobile-messages");
        server.im.chat.send("lisi", "user", text("wangwu", "借我的书看完了吗"));
        waitFor("借我的书看完了吗");
        assertTrue(screens.tap("李四"));
        screens.type("edit_user_comment", "发错了");
        assertTrue(screens.tap("btn_chat_send"));
        waitFor("发错了");

        // recall within 120 s: both sides get the notice in its place
        assertTrue(screens.press("发错了"));
        assertTrue(screens.tap("撤回"));
        waitFor("你撤回了一条消息");
        assertNull("the recalled text is gone", screens.find("发错了"));
        Chat.Record recalled = server.im.chat.records.get(server.im.chat.records.size() - 1);
        assertTrue(recalled.message.contains("recall"));

        // delete: gone from the screen and from this user's history on the server
        assertTrue(screens.press("借我的书看完了吗"));
        assertTrue(screens.tap("删除"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1000);
        assertNull(screens.find("借我的书看完了吗"));
        assertEquals(1, server.im.chat.requested("wangwu", "/app/mobile-chat-records-user-lisi-now").getAsJsonArray().size());
        assertEquals(2, server.im.chat.requested("lisi", "/app/mobile-chat-records-user-wangwu-now").getAsJsonArray().size());
    }
}

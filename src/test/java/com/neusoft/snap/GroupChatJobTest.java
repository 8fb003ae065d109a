/*
 * Three tests drive the app's group chat under Robolectric as zhangsan, with the stub server's
 * chat part sending the other members' messages and answering their requests. Each test logs in,
 * opens the conversation tab and waits for the app to subscribe to the group's message topic
 * before the stub sends anything. The tests check two things: what the screens show, and the
 * stub's own records of messages, unread counts and group state. The server, screens and helpers
 * such as logIn, waitFor, text and row come from ChatJobs.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.im.TalkGroupMemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Chat;

/** Group chat, @mention and the group's notices, through the app's screens, with the other members played by the stub server. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobTest extends ChatJobs {

    @Test
    public void groupChat() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        // The stub sends only after the app listens on g1's topic, so the first message has a
        // subscriber to reach.
        waitSubscribed("zhangsan", "/topic/discussiongroup-messages-g1");
        server.im.chat.send("lisi", "group", text("g1", "大家好"));
        waitFor("大家好");
        // The badge in the group's row must equal the stub's own unread count for zhangsan in g1,
        // whatever that count is.
        assertEquals(String.valueOf(server.im.chat.unread("zhangsan", "g1", "group")), text(row("创作交流群"), "im_unread_icon"));

        assertTrue(screens.tap("创作交流群"));
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        waitFor("大家好");
        // Opening the chat brings zhangsan's unread count for g1 on the server down to 0.
        assertEquals(0, server.im.chat.unread("zhangsan", "g1", "group"));

        screens.type("edit_user_comment", "欢迎");
        assertTrue(screens.tap("btn_chat_send"));
        waitFor("欢迎");
        // The last record is the message just sent, since nothing else sends between the tap and
        // this read.
        Chat.Record sent = server.im.chat.records.get(server.im.chat.records.size() - 1);
        assertEquals("group", sent.type);
        assertEquals("g1", sent.recipient);
        assertTrue(sent.message.contains("欢迎"));
        assertEquals(2, server.im.chat.unread("lisi", "g1", "group"));

        // @: the member picker, then the mention goes out with the message
        screens.type("edit_user_comment", "@");
        // A lone @ in the box opens the member picker, and the pause gives that activity time to
        // come up.
        screens.settle(1000);
        assertTrue(screens.top() instanceof TalkGroupMemActivity);
        waitFor("王五");
        assertTrue(screens.tap("王五"));
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        // Picking 王五 returns to the chat with "@王五 " in the box, trailing space included.
        assertEquals("@王五 ", ((TextView) screens.find("edit_user_comment")).getText().toString());
        assertTrue(screens.tap("btn_chat_send"));
        screens.settle(1000);
        sent = server.im.chat.records.get(server.im.chat.records.size() - 1);
        // The mention goes out as user ids in referUserIdList, here just wangwu.
        assertEquals("wangwu", sent.referUserIdList);
    }

    @Test
    public void aMessageArrivingInTheOpenGroupChatIsShown() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("zhangsan", "/topic/discussiongroup-messages-g1");
        server.im.chat.send("lisi", "group", text("g1", "大家好"));
        waitFor("大家好");
        assertTrue(screens.tap("创作交流群"));
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        waitFor("大家好");

        // This message arrives while the chat is already open, and the chat must show it there
        // without the screen changing.
        server.im.chat.send("lisi", "group", text("g1", "今晚七点开会"));
        waitFor("今晚七点开会");
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
    }

    @Test
    public void groupRenameRemovalAndDissolveNotices() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("zhangsan", "/topic/discussiongroup-messages-g2");
        server.im.chat.send("lisi", "group", text("g2", "本周读什么"));
        waitFor("本周读什么");
        assertTrue(screens.tap("读书会"));

        // Renaming to an empty name is refused with code 1, while a real name returns 0 and
        // reaches the open chat.
        assertEquals(1, server.im.chat.rename("wangwu", "g2", "").get("code").getAsInt());
        assertEquals(0, server.im.chat.rename("wangwu", "g2", "读书分享会").get("code").getAsInt());
        waitFor("读书分享会");

        // only the creator removes another member
        assertEquals("1", server.im.chat.requested("wangwu", "/app/discussiongroup-g2-remove-zhangsan").getAsJsonObject().get("code").getAsString());
        // lisi's removal of zhangsan is the one that takes effect, and the removed member's screen
        // must show the notice.
        server.im.chat.requested("lisi", "/app/discussiongroup-g2-remove-zhangsan");
        waitFor("你已被移出该群");
        // Once zhangsan is removed, the stub's send on his behalf returns null.
        assertNull(server.im.chat.send("zhangsan", "group", text("g2", "还在吗")));

        // the creator dissolves a group: the chat open on it says so
        String id = server.im.chat.requested("lisi", "/app/discussiongroup-create-lisi_zhangsan-1").getAsJsonObject().get("id").getAsString();
        assertTrue(screens.tap("btn_confirm"));
        // The topic name is built from the id in the create reply.
        waitSubscribed("zhangsan", "/topic/discussiongroup-messages-" + id);
        server.im.chat.send("lisi", "group", text(id, "最后一期"));
        waitFor("最后一期");
        assertTrue(screens.tap("最后一期"));
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        // The creator's quit request is what dissolves the group here, and the chat open on it
        // must show 该群已解散.
        server.im.chat.requested("lisi", "/app/discussiongroup-quit-" + id);
        waitFor("该群已解散");
    }
}

package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.im.TalkGroupMemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Chat;
import stub.StubServer;

/** The chat jobs, through the app's screens, with the other user played by the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        host.grantPermissions();
        screens = new Screens(app, host);
    }

    @Test
    public void conversationListAndOneToOneText() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        Chat.Record received = server.im.chat.send("lisi", "user", text("zhangsan", "下午开会"));
        waitFor("下午开会");
        assertEquals(String.valueOf(server.im.chat.unread("zhangsan", "lisi", "user")), text(row("李四"), "im_unread_icon"));

        assertTrue(screens.tap("李四"));
        assertTrue(screens.top() instanceof ChatActivity);
        waitFor("下午开会");
        waitFor("明天的展览几点开始？"); // the seeded history, a page from the server
        assertEquals(0, server.im.chat.unread("zhangsan", "lisi", "user"));

        screens.type("edit_user_comment", "好的，马上到");
        assertTrue(screens.tap("btn_chat_send"));
        waitFor("好的，马上到");
        Chat.Record sent = server.im.chat.records.get(server.im.chat.records.size() - 1);
        assertEquals("zhangsan", sent.sender);
        assertEquals("lisi", sent.recipient);
        assertTrue(sent.message.contains("好的，马上到"));
        assertTrue(server.im.chat.unread("lisi", "zhangsan", "user") > 0);
        assertTrue(received.time < sent.time);

        screens.type("edit_user_comment", "还有一件事");
        screens.back();
        assertTrue(screens.top() instanceof MainTabActivity);
        waitFor("[草稿]还有一件事");
        assertNull(text(row("李四"), "im_unread_icon"));
    }

    @Test
    public void groupChat() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        server.im.chat.send("lisi", "group", text("g1", "大家好"));
        waitFor("大家好");
        assertEquals(String.valueOf(server.im.chat.unread("zhangsan", "g1", "group")), text(row("创作交流群"), "im_unread_icon"));

        assertTrue(screens.tap("创作交流群"));
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        waitFor("大家好");
        assertEquals(0, server.im.chat.unread("zhangsan", "g1", "group"));

        screens.type("edit_user_comment", "欢迎");
        assertTrue(screens.tap("btn_chat_send"));
        waitFor("欢迎");
        Chat.Record sent = server.im.chat.records.get(server.im.chat.records.size() - 1);
        assertEquals("group", sent.type);
        assertEquals("g1", sent.recipient);
        assertTrue(sent.message.contains("欢迎"));
        assertEquals(2, server.im.chat.unread("lisi", "g1", "group"));

        // @: the member picker, then the mention goes out with the message
        screens.type("edit_user_comment", "@");
        screens.settle(1000);
        assertTrue(screens.top() instanceof TalkGroupMemActivity);
        waitFor("王五");
        assertTrue(screens.tap("王五"));
        assertTrue(screens.top() instanceof TalkGroupChatActivity);
        assertEquals("@王五 ", ((TextView) screens.find("edit_user_comment")).getText().toString());
        assertTrue(screens.tap("btn_chat_send"));
        screens.settle(1000);
        sent = server.im.chat.records.get(server.im.chat.records.size() - 1);
        assertEquals("wangwu", sent.referUserIdList);
    }

    @Test
    public void groupRenameAndRemovalNotices() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        server.im.chat.send("lisi", "group", text("g2", "本周读什么"));
        waitFor("本周读什么");
        assertTrue(screens.tap("读书会"));

        assertEquals(1, server.im.chat.rename("wangwu", "g2", "").get("code").getAsInt());
        assertEquals(0, server.im.chat.rename("wangwu", "g2", "读书分享会").get("code").getAsInt());
        waitFor("读书分享会");

        // only the creator removes another member
        assertEquals("1", server.im.chat.requested("wangwu", "/app/discussiongroup-g2-remove-zhangsan").getAsJsonObject().get("code").getAsString());
        server.im.chat.requested("lisi", "/app/discussiongroup-g2-remove-zhangsan");
        waitFor("你已被移出该群");
        assertNull(server.im.chat.send("zhangsan", "group", text("g2", "还在吗")));
    }

    @Test
    public void longPressRecallsAndDeletes() throws Exception {
        logIn("wangwu", "ww123456");
        assertTrue(screens.tap("btn_conversation"));
        server.im.chat.send("lisi", "user", text("wangwu", "借我的书看完了吗"));
        waitFor("借我的书看完了吗");
        assertTrue(screens.tap("李四"));
        screens.type("edit_user_comment", "发错了");
        assertTrue(screens.tap("btn_chat_send"));
        waitFor("发错了");

        // recall within 120 s: both sides get the notice in its place
        assertTrue(screens.find("发错了").performLongClick());
        screens.settle(500);
        assertTrue(screens.tap("撤回"));
        waitFor("你撤回了一条消息");
        Chat.Record recalled = server.im.chat.records.get(server.im.chat.records.size() - 1);
        assertTrue(recalled.message.contains("recall"));

        // delete: gone from the screen and from this user's history on the server
        assertTrue(screens.find("借我的书看完了吗").performLongClick());
        screens.settle(500);
        assertTrue(screens.tap("删除"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1000);
        assertNull(screens.find("借我的书看完了吗"));
        assertEquals(1, server.im.chat.requested("wangwu", "/app/mobile-chat-records-user-lisi-now").getAsJsonArray().size());
        assertEquals(2, server.im.chat.requested("lisi", "/app/mobile-chat-records-user-wangwu-now").getAsJsonArray().size());
    }

    /** A one-to-one SEND body as the app writes it (ChatMessage). */
    private static String text(String to, String msg) {
        return "{\"message\":\"{\\\"msg\\\":\\\"" + msg + "\\\"}\",\"recipient\":\"" + to + "\",\"id\":\"" + System.nanoTime() + "\"}";
    }

    /** The list row showing this text. */
    private View row(String text) {
        View view = screens.find(text);
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown text of the row's view of this id name, or null when it is hidden. */
    private String text(View row, String idName) {
        View view = row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()));
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void waitFor(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (screens.find(text) == null) {
            assertTrue(text + " shown within 10 s", System.currentTimeMillis() < end);
            screens.settle(300);
        }
    }

    /** First start as a guest, then a log-in from the conversation tab. */
    private void logIn(String user, String password) throws Exception {
        screens.launch();
        screens.settle(2000);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        screens.tap("确定");
        screens.tap("btn_conversation");
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
        screens.settle(1000);
    }
}

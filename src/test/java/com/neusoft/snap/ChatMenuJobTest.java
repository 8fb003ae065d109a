/*
 * Tests a chat message's long-press menu and resending of failed messages, with zhangsan logged in
 * and lisi played by the stub. openChatWithLisi logs in, waits for the app to listen, has lisi
 * push a text and opens lisi's chat; the collect-and-forward and resend tests start from it.
 * Network loss is simulated on the host device, and the tests read the stub's chat records,
 * connections and collections to see what reached the server. lastRecord returns the newest record
 * the stub holds.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.im.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.Chat;

/** A message's long-press menu (collect, forward) and the resend of a message that failed. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuJobTest extends ChatJobs {

    @Test
    public void collectAndForwardAMessage() throws Exception {
        openChatWithLisi("展览下周一开幕");
        // press is a long press, which opens the message's menu.
        assertTrue(screens.press("展览下周一开幕"));
        assertTrue(screens.tap("收藏"));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // Index 0 of the stub's collections is read as the one just made.
        JsonObject collected = server.account.collections.get(0);
        assertEquals("zhangsan", collected.get("owner").getAsString());
        assertTrue(collected.get("message").getAsString().contains("展览下周一开幕"));

        assertTrue(screens.press("展览下周一开幕"));
        assertTrue(screens.tap("转发"));
        assertTrue(screens.tap("创作交流群")); // the picker lists the recent chats
        assertTrue(screens.tap("btn_confirm")); // 发送给：创作交流群
        assertTrue(screens.top() instanceof ChatActivity);
        // A forward to the group is recorded with type group and the group's id g1 as recipient.
        Chat.Record forwarded = lastRecord();
        assertEquals("group", forwarded.type);
        assertEquals("g1", forwarded.recipient);
        assertTrue(forwarded.message.contains("展览下周一开幕"));

        // collected in the group chat, its row names the group
        while (!(screens.top() instanceof MainTabActivity)) {
            // Backs out as many screens as needed to reach the main tab, where the group's
            // conversation row is shown.
            screens.back();
        }
        assertTrue(AppSession.tapWhenShown(screens, "创作交流群"));
        waitFor("展览下周一开幕");
        assertTrue(screens.press("展览下周一开幕"));
        assertTrue(screens.tap("收藏"));
        screens.back();
        screens.tap("btn_information");
        screens.tap("left_layout");
        assertTrue(screens.tap("more_collection_layout"));
        AppSession.until(screens, "the collections within 5 s", 5000, () -> screens.find("item_collect_team_text") != null);
        // A collection made in a group chat shows the group's name in its list row.
        assertEquals("创作交流群", ((TextView) screens.find("item_collect_team_text")).getText().toString());
    }

    @Test
    public void aFailedMessageIsResent() throws Exception {
        openChatWithLisi("收到请回复");
        // While offline the send must fail with the network toast and leave the stub's record
        // count at the value taken before.
        assertTrue(host.device("offline"));
        int count = server.im.chat.records.size();
        screens.type("edit_user_comment", "收到");
        assertTrue(screens.tap("btn_chat_send"));
        assertEquals("发送消息失败,请检查网络连接！", ShadowToast.getTextOfLatestToast());
        assertEquals(count, server.im.chat.records.size());

        assertTrue(host.device("online"));
        // The resend only works once the app has a connection to the stub again.
        AppSession.until(screens, "reconnected within 10 s", 10000, () -> !server.im.connections("zhangsan").isEmpty());
        // iv_fail_resend marks the failed row; after the confirm it goes out and the mark
        // disappears.
        assertTrue(screens.tap("iv_fail_resend"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1000);
        Chat.Record resent = lastRecord();
        assertEquals("lisi", resent.recipient);
        assertTrue(resent.message.contains("收到"));
        assertEquals(null, screens.find("iv_fail_resend"));
    }

    @Test
    public void aFailedMessageKeepsItsConversationRow() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        // wangwu writes first and lisi second, so lisi's row holds the newer message before the
        // failed send.
        server.im.chat.send("wangwu", "user", text("zhangsan", "资料发你了"));
        waitFor("资料发你了");
        server.im.chat.send("lisi", "user", text("zhangsan", "周末有空吗"));
        waitFor("周末有空吗");
        assertTrue(screens.tap("王五"));
        waitFor("资料发你了");
        assertTrue(host.device("offline"));
        screens.type("edit_user_comment", "收到了");
        // The failed text is kept locally; it never reaches the stub.
        assertTrue(screens.tap("btn_chat_send"));
        assertEquals("发送消息失败,请检查网络连接！", ShadowToast.getTextOfLatestToast());
        screens.back();
        assertTrue(screens.top() instanceof MainTabActivity);

        // back online, the server's recent list is merged: 王五's row keeps its own last message
        assertTrue(host.device("online"));
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        screens.settle(1000);
        // text returns null for a hidden view, so the check also proves talk_content is shown;
        // 王五's row keeps the local 收到了 rather than the server's 资料发你了.
        assertEquals("收到了", text(row("王五"), "talk_content"));
        assertEquals("周末有空吗", text(row("李四"), "talk_content"));
    }

    private void openChatWithLisi(String message) throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        server.im.chat.send("lisi", "user", text("zhangsan", message));
        waitFor(message);
        assertTrue(screens.tap("李四"));
        waitFor(message);
    }

    private Chat.Record lastRecord() {
        // Throws when the stub has no records; each caller first waits for or causes a send.
        return server.im.chat.records.get(server.im.chat.records.size() - 1);
    }
}

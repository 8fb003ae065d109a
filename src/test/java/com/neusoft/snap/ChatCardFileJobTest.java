/*
 * Tests sending an online-disk file and a contact card in a one-to-one chat, and reads back what
 * the app sent from the stub server's chat records. openChat logs in, waits for the messages
 * subscription, has the peer send a line so a conversation row exists, and opens that chat.
 * lastSentFile then polls the newest record until it carries a file of the wanted kind. The disk
 * test also lowers the pair's shared-space limit to what is already used to force a refusal, then
 * restores it and resends.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.onlinedisk.detail.NetFileDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.Chat;
import stub.Disk;

/** One-to-one chat: a file of the online disk (refused over the shared disk's quota, then resent) and a contact card, sent and opened. */
@RunWith(RobolectricTestRunner.class)
public class ChatCardFileJobTest extends ChatJobs {

    @Test
    public void diskFileIsSentAndOpens() throws Exception {
        openChat("zhangsan", "zs123456", "lisi", "李四");
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("网盘"));
        assertTrue(screens.tap("工作"));
        assertTrue(screens.tap("展览方案.pdf"));
        assertTrue(screens.top() instanceof ChatActivity);
        JsonObject file = lastSentFile("zhangsan", "CloudFile");
        assertEquals("展览方案.pdf", file.get("name").getAsString());
        // A non-empty uid is required because the detail screen is matched to this message by its
        // fileUid extra.
        assertTrue(file.get("uid").getAsString().length() > 0);

        waitFor("展览方案.pdf");
        assertTrue(screens.tap("展览方案.pdf"));
        assertTrue(screens.top() instanceof NetFileDetailActivity);
        assertEquals(file.get("uid").getAsString(), screens.top().getIntent().getStringExtra("fileUid"));

        // with the pair's shared disk full the server refuses the copy: the message fails, and is resent once there is room
        screens.back();
        // The shared space is found by the two users' ids joined as in this key; the old limit is
        // kept so it can be restored.
        Disk.Space pair = server.disk.space("lisi,zhangsan");
        long limit = pair.sizeLimit;
        // Setting the limit to the current usage leaves no room, so any new file exceeds it.
        pair.sizeLimit = pair.used();
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("网盘"));
        assertTrue(screens.tap("年度总结.txt"));
        AppSession.until(screens, "refused within 10 s", 10000, () -> "超出网盘限制".equals(ShadowToast.getTextOfLatestToast()));
        // The limit is restored before the resend, so the second try fits.
        pair.sizeLimit = limit;
        assertTrue(screens.tap("iv_fail_resend"));
        assertTrue(screens.tap("btn_confirm"));
        // Polls the newest record until its text names the resent file, then checks that no resend
        // icon is left.
        AppSession.until(screens, "resent within 10 s", 10000, () -> server.im.chat.records.get(server.im.chat.records.size() - 1).message.contains("年度总结.txt"));
        assertNull(screens.find("iv_fail_resend"));
    }

    @Test
    public void contactCardIsSentAndOpensTheContact() throws Exception {
        openChat("lisi", "ls123456", "wangwu", "王五");
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("名片"));
        waitFor("张三"); // the picker lists the friends
        assertTrue(screens.tap("张三"));
        assertTrue(screens.top() instanceof ChatActivity);
        // A card is sent as a file whose from is "contact", and the contact object inside it names
        // the chosen friend.
        JsonObject card = lastSentFile("lisi", "contact").getAsJsonObject("contact");
        assertEquals("zhangsan", card.get("userId").getAsString());
        assertEquals("张三", card.get("userName").getAsString());
        assertEquals("wangwu", server.im.chat.records.get(server.im.chat.records.size() - 1).recipient);

        waitFor("个人名片");
        assertTrue(screens.tap("个人名片"));
        assertTrue(screens.top() instanceof ContactDetailInfoActivity);
        assertEquals("zhangsan", screens.top().getIntent().getStringExtra("userId"));
        waitFor("13900000001"); // a friend of lisi: the mobile shows
    }

    private void openChat(String user, String password, String peer, String peerName) throws Exception {
        logIn(user, password);
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed(user, "/user/exchange/amq.direct/mobile-messages");
        // The peer's message creates the conversation row whose name is tapped next.
        server.im.chat.send(peer, "user", text(user, "资料发我一下"));
        waitFor("资料发我一下");
        assertTrue(screens.tap(peerName));
    }

    /** The file of the last message the sender sent, once it is of this kind. */
    private JsonObject lastSentFile(String sender, String from) throws Exception {
        // Looks only at the newest record, and only a record from this sender whose message JSON
        // has a file with this from value counts. It fails after 10 s and settles for 300 ms
        // between tries.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Chat.Record last = server.im.chat.records.get(server.im.chat.records.size() - 1);
            JsonObject message = JsonParser.parseString(last.message).getAsJsonObject();
            if (sender.equals(last.sender) && message.has("file") && from.equals(message.getAsJsonObject("file").get("from").getAsString())) {
                return message.getAsJsonObject("file");
            }
            assertTrue(from + " sent within 10 s", System.currentTimeMillis() < end);
            screens.settle(300);
        }
    }
}

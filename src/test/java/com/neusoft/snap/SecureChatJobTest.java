/*
 * Drives burn-after-reading chat between zhangsan on the device and lisi played by the stub
 * through server.im.chat. The stub records what each side sends, sends as lisi and sets lisi's
 * presence through panel(). openSecureChat logs in, opens the one-to-one chat and starts the
 * secure chat, and the tests then wait on presence texts, subscriptions and stub records. The burn
 * timers are driven by idling the main looper's clock. The no-answer path shortens a private
 * countdown field by reflection. waitFor, waitSubscribed, text and logIn are inherited from
 * ChatJobs.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neusoft.snap.activities.im.SecurityChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import stub.Chat;

/** Secure chat (burn after reading) of zhangsan with 李四, who is played by the stub server (on its web panel). */
@RunWith(RobolectricTestRunner.class)
public class SecureChatJobTest extends ChatJobs {

    /**
     * The destination the app subscribes to for security messages, and lisi's reply is sent only
     * after zhangsan is subscribed to it.
     */
    private static final String SECURITY_MESSAGES = "/user/exchange/amq.direct/security-mobile-messages";

    @Test
    public void textPictureAndVoiceBurnAfterReading() throws Exception {
        openSecureChat();
        waitFor("对方在线");
        assertNotNull(screens.find("edit_user_comment"));
        assertNotNull("the inviter's screen names the friend", screens.find("邀请李四进行密聊"));
        // the invite reached lisi (once, while lisi has not taken it up)
        boolean invited = false;
        // The records are scanned while holding the stub chat's lock, and the |= keeps a match
        // once found whatever later records hold.
        synchronized (server.im.chat) {
            for (Chat.Record record : server.im.chat.records) {
                invited |= "security".equals(record.type) && "lisi".equals(record.recipient) && record.message.contains("邀请你进行密聊");
            }
        }
        assertTrue(invited);

        screens.type("edit_user_comment", "门禁密码是2046");
        assertTrue(screens.tap("btn_chat_send"));
        waitFor("门禁密码是2046");
        // last() is read again on each poll, so the check follows whichever record the stub
        // appended most recently.
        AppSession.until(screens, "the text is sent within 10 s", 10000, () -> last().message.contains("门禁密码是2046"));
        assertEquals("security", last().type);
        assertEquals("zhangsan", last().sender);
        assertNull("no fail icon", screens.find("iv_fail_resend"));
        assertNull("no spinner", screens.find("progress_load"));

        // a picture from the album: uploaded, then sent as a security message
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        album.mkdirs();
        // A 64 by 48 solid bitmap saved as key.png in the public pictures folder gives the album
        // picker an image to offer.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff6a1b9a);
        try (FileOutputStream out = new FileOutputStream(new File(album, "key.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The last record before the picture is kept, so the poll below can detect a new record by
        // identity.
        Chat.Record text = last();
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("tv_picture"));
        // Waits for the picker's unticked box, then ticks one image and confirms with 完成(1/9).
        waitFor("☐");
        assertTrue(screens.tap("☐"));
        assertTrue(screens.tap("完成(1/9)"));
        assertTrue(screens.top() instanceof SecurityChatActivity);
        AppSession.until(screens, "the picture is sent within 10 s", 10000, () -> last() != text);
        assertEquals("security", last().type);
        assertTrue(last().message.contains("\"from\":\"image\""));
        assertNotNull(screens.find("iv_picture"));
        assertNull("no fail icon", screens.find("iv_fail_resend"));

        waitSubscribed("zhangsan", SECURITY_MESSAGES);
        // The returned record is held so that its removal from the stub's records, once the app
        // has read and confirmed it, can be polled for.
        Chat.Record reply = server.im.chat.send("lisi", "security", text("zhangsan", "收到，阅后即焚"));
        waitFor("收到，阅后即焚");
        // read and confirmed: the server keeps no copy
        AppSession.until(screens, "burnt on the server within 10 s", 10000, () -> !server.im.chat.records.contains(reply));

        // a voice from 李四 burns 5 s after it was heard, before the others
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every media source is reported as 1000 ms long, so this one-second amr voice finishes
        // playing well within the idle time below. nanoTime makes its file id unique on each run.
        server.im.chat.send("lisi", "security", "{\"message\":\"{\\\"msg\\\":\\\"[语音]\\\",\\\"file\\\":{\\\"id\\\":\\\"v"
                + System.nanoTime() + "\\\",\\\"ext\\\":\\\"amr\\\",\\\"from\\\":\\\"file\\\",\\\"second\\\":1}}\",\"recipient\":\"zhangsan\"}");
        AppSession.until(screens, "the voice shows within 10 s", 10000, () -> screens.find("layout_voice") != null);
        assertTrue(screens.tap("layout_voice"));
        // Idling 7 s on the main looper covers the one-second playback and the 5 s burn after
        // hearing, while the text reply's 20 s has not yet run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        screens.settle(300);
        assertNull(screens.find("layout_voice"));
        assertNotNull(screens.find("收到，阅后即焚"));

        // 20 s after being read, the messages burn on the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Another 21 s passes the 20 s burn for read messages, so the reply, the sent text and the
        // picture are all gone.
        screens.settle(300);
        assertNull(screens.find("收到，阅后即焚"));
        assertNull(screens.find("门禁密码是2046"));
        assertNull(screens.find("iv_picture"));
    }

    @Test
    public void waitsForThePeerAndLeavesWhenNoOneAnswers() throws Exception {
        // lisi starts offline so that the screen waits for him, and the finally puts him back
        // online even when an assertion fails.
        server.im.chat.panel("lisi", false);
        try {
            openSecureChat();
            waitFor("已通知对方，请等待对方加入");
            assertNull(screens.find("edit_user_comment"));

            // the screen listens for lisi's coming and going before he comes, right after a second
            // of its countdown showed (a second shown after he came would cover 对方在线)
            waitSubscribed("zhangsan", "/topic/online-change-lisi");
            // The title is taken as a snapshot of the countdown, and lisi comes online only after
            // it changes, so that a countdown tick cannot overwrite 对方在线.
            SecurityChatActivity waiting = (SecurityChatActivity) screens.top();
            String second = title(waiting);
            AppSession.until(screens, "the countdown goes on within 3 s", 3000, () -> !title(waiting).equals(second));
            server.im.chat.panel("lisi", true);
            waitFor("对方在线");
            assertNotNull(screens.find("edit_user_comment"));

            server.im.chat.panel("lisi", false);
            waitFor("对方不在线，请等待");
            assertNull(screens.find("edit_user_comment"));
            SecurityChatActivity chat = (SecurityChatActivity) screens.top();
            // Waits until the title shows the countdown that follows lisi going offline, starting
            // at 5.
            AppSession.until(screens, "the countdown shows within 5 s", 5000, () -> title(chat).contains("对方暂时离线，请等待（5"));
            // the countdown's last second instead of a minute's wait
            Field seconds = SecurityChatActivity.class.getDeclaredField("countdownSeconds");
            // countdownSeconds is set to 1 by reflection, so the next tick ends the wait, and this
            // step depends on that private int field keeping its name.
            seconds.setAccessible(true);
            seconds.setInt(chat, 1);
            AppSession.until(screens, "the secure chat closes within 5 s", 5000, () -> !(screens.top() instanceof SecurityChatActivity));
            // Closing for lack of an answer leaves this toast as the latest.
            assertEquals("对方无响应，请稍后重试", ShadowToast.getTextOfLatestToast());
        } finally {
            server.im.chat.panel("lisi", true);
        }
    }

    /** 李四 writes; from the one-to-one chat with him: 更多, 密聊, and the notice's confirm. */
    private void openSecureChat() throws Exception {
        // a secret sent while zhangsan was offline never reaches him as an ordinary message
        server.im.chat.send("lisi", "security", text("zhangsan", "旧密码作废"));
        // The secret is sent before log-in, and the later assert checks that it never shows in the
        // ordinary chat.
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        // The ordinary message is sent only after the subscription exists, so that it arrives
        // live.
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        server.im.chat.send("lisi", "user", text("zhangsan", "有件事密聊"));
        waitFor("有件事密聊");
        // Taps the conversation row named after the sender to open the one-to-one chat.
        assertTrue(screens.tap("李四"));
        waitFor("有件事密聊");
        assertNull(screens.find("旧密码作废"));
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("tv_sec_chat"));
        assertTrue(screens.tap("btn_confirm"));
        assertTrue(screens.top() instanceof SecurityChatActivity);
    }

    /**
     * Reads the most recent stub record, and it expects at least one record to exist.
     */
    private Chat.Record last() {
        return server.im.chat.records.get(server.im.chat.records.size() - 1);
    }

    /** The texts of the title bar. */
    private static String title(SecurityChatActivity chat) {
        // Finds the title bar by its resource id in the app's R class.
        ViewGroup bar = chat.findViewById(com.artnchina.njwl.R.id.title_bar);
        return texts(bar);
    }

    /**
     * Collects the text of every TextView under the view depth first in child order. A bar holding
     * the texts A and B gives AB, and a view that is neither a TextView nor a group gives an empty
     * string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}

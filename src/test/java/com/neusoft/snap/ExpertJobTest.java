package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.pingan.activity.ExpertActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stub.Im;

/** The expert Q&A job, through the app's screens, against the stub server. */
public class ExpertJobTest extends PinganScreensBase {

    @Test
    public void expertQuestionGoesToTheUsersExpert() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        reopen();
        // the text field with its voice, emoji and more buttons; the rest waits for its button or text
        for (String hidden : new String[] {"btn_chat_send", "btn_chat_keyboard", "btn_speak", "layout_more", "tv_picture", "chat_add_pic_cancle"}) {
            assertEquals(hidden, null, screens.find(hidden));
        }
        assertTrue(screens.find("edit_user_comment") != null && screens.find("btn_chat_voice") != null && screens.find("btn_chat_add") != null);
        AppSession.until(screens, "the expert's phone arrived: 拨打 shows", 10000, () -> screens.find("拨打") != null);

        screens.type("edit_user_comment", "对公账户怎么开？");
        assertTrue(screens.tap("btn_chat_send"));
        assertTrue("the question went out on the app's IM channel to wangwu", awaitSent("对公账户怎么开？").contains("wangwu"));
        // the expert's answer, coming while the expert screen is open: its collector takes it in
        reopen();
        server.im.chat.send("wangwu", "user", "{\"message\":\"{\\\"msg\\\":\\\"带上营业执照\\\"}\",\"recipient\":\"zhangsan\",\"id\":\"a1\"}");
        boolean reached = false;
        for (long end = System.currentTimeMillis() + 5000; !reached && System.currentTimeMillis() < end; screens.settle(200)) {
            for (Intent intent : shadowOf(screens.top().getApplication()).getBroadcastIntents()) {
                reached |= "com.neusoft.snap.SINGLE_MESSAGE".equals(intent.getAction()) && "a1".equals(intent.getStringExtra("msgId"));
            }
        }
        assertTrue("the expert screen took the answer in", reached);

        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        album.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(album, "form.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a photo from the album goes to the expert, then the chat opens
        reopen();
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("tv_picture"));
        for (long end = System.currentTimeMillis() + 5000; screens.find("☐") == null && System.currentTimeMillis() < end; ) {
            screens.settle(200);
        }
        assertTrue(screens.tap("☐"));
        assertTrue(screens.tap("完成(1/9)"));
        String picture = awaitSent("form");
        assertTrue(picture, picture.contains("wangwu") && picture.contains("image"));

        // voice, held on the recorder button, goes to the expert, then the chat opens
        reopen();
        assertTrue(screens.tap("btn_chat_voice"));
        assertTrue(screens.hold("btn_speak", 3000));
        String voice = awaitSent(".amr");
        assertTrue(voice, voice.contains("wangwu") && voice.contains("second"));

        // a file from the online disk goes to the expert
        reopen();
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("tv_pan"));
        for (long end = System.currentTimeMillis() + 5000; screens.find("年度总结.txt") == null && System.currentTimeMillis() < end; ) {
            screens.settle(200);
        }
        assertTrue(screens.tap("年度总结.txt"));
        String file = awaitSent("年度总结.txt");
        assertTrue(file, file.contains("wangwu") && file.contains("CloudFile"));
    }

    @Test
    public void productManagersGroupIsMadeForTheQuestion() throws Exception {
        // lisi is served by the product managers (wangwu) in a group, made on the first question
        AppSession.logIn(screens, "lisi", "ls123456");
        screens.top().startActivity(new Intent(screens.top(), ExpertActivity.class));
        AppSession.until(screens, "the service group made", 10000,
                () -> screens.top() instanceof ExpertActivity && !((ExpertActivity) screens.top()).groupId.isEmpty());
        String groupId = ((ExpertActivity) screens.top()).groupId;
        assertEquals(Arrays.asList("lisi", "wangwu"), server.im.chat.group(groupId).members);
        screens.type("edit_user_comment", "理财产品有哪些？");
        assertTrue(screens.tap("btn_chat_send"));
        AppSession.await(screens, TalkGroupChatActivity.class);
        assertTrue(server.im.chat.records.stream()
                .anyMatch(record -> record.recipient.equals(groupId) && record.message.contains("理财产品有哪些？")));
    }

    /** Opens the expert screen, as the network tab's quickQA key does, and waits for its expert. */
    private void reopen() throws Exception {
        Activity opener = screens.top();
        opener.startActivity(new Intent(opener, ExpertActivity.class));
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; screens.settle(200)) {
            if (screens.top() instanceof ExpertActivity && screens.top() != opener && "wangwu".equals(((ExpertActivity) screens.top()).getChatId())) {
                return;
            }
        }
        throw new AssertionError("the expert screen knows the expert within 5 s");
    }

    /**
     * The body of zhangsan's first message on the IM channel that holds this text, once the chat
     * has opened on its answer, within 10 s.
     */
    private String awaitSent(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; screens.settle(200)) {
            for (Im.Sent message : server.im.sent) {
                if (message.userId.equals("zhangsan") && message.body.contains(text) && screens.top() instanceof ChatActivity) {
                    return message.body;
                }
            }
        }
        throw new AssertionError("nothing with " + text + " sent within 10 s");
    }
}

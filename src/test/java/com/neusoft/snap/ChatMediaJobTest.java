/*
 * Drives two one-to-one chat jobs through the app's screens against the stub server, where lisi is
 * played by the stub and pushes messages to the logged-in user. Each test logs in, opens the
 * conversation tab and waits until the app listens on the mobile-messages destination before lisi
 * pushes a text, so the 李四 row appears and can be tapped. The picture test writes a PNG into the
 * public pictures folder first, sends it through the album picker, then checks the stub's chat
 * records and cloud files. The clear test compares the server-side records each user gets back.
 * The helper last walks the view tree to pick the newest shown picture.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.ChatDetailInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import stub.Chat;

/** One-to-one chat beyond text: pictures, cards, disk files, resend and clearing the log. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobTest extends ChatJobs {

    @Test
    public void imageFromTheAlbumIsUploadedAndOpensFull() throws Exception {
        // The picture is written before the app opens the album, so the picker has a file to list;
        // mkdirs creates the folder when storage starts empty.
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        album.mkdirs();
        // The width 64 comes back twice below: as imageWidth in the sent message and as the
        // drawable's intrinsic width in the full view.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff2e7d32);
        try (FileOutputStream out = new FileOutputStream(new File(album, "exhibition.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        // lisi's text creates the conversation row named 李四 that the next taps open.
        server.im.chat.send("lisi", "user", text("zhangsan", "发张展品照片"));
        waitFor("发张展品照片");
        assertTrue(screens.tap("李四"));

        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("tv_picture"));
        // ☐ is the unchecked mark on an album entry; the confirm label counts one chosen picture.
        waitFor("☐");
        assertTrue(screens.tap("☐"));
        assertTrue(screens.tap("完成(1/9)"));
        assertTrue(screens.top() instanceof ChatActivity);
        // Upload and send run after the picker closes, so the newest chat record is polled until
        // its body mentions image.
        AppSession.until(screens, "the picture is sent within 10 s", 10000, () -> server.im.chat.records.get(server.im.chat.records.size() - 1).message.contains("image"));
        Chat.Record sent = server.im.chat.records.get(server.im.chat.records.size() - 1);
        // The record's message is itself a JSON string; its file object carries from, imageWidth
        // and the id the upload got.
        JsonObject file = JsonParser.parseString(sent.message).getAsJsonObject().getAsJsonObject("file");
        assertEquals("image", file.get("from").getAsString());
        assertEquals(64, file.get("imageWidth").getAsInt());
        // The id must be a key of the stub cloud's files, which shows the bytes reached the stub.
        assertTrue(server.cloud.files.containsKey(file.get("id").getAsString()));

        // lisi sends the same picture back: zhangsan's row shows it, a tap opens the full image
        server.im.chat.send("lisi", "user", "{\"message\":" + new com.google.gson.JsonPrimitive(sent.message) + ",\"recipient\":\"zhangsan\",\"id\":\"" + System.nanoTime() + "\"}");
        // Wrapping the body in a JsonPrimitive quotes it as a JSON string, the same shape text()
        // builds for plain messages; the wait lets the app receive and draw it.
        screens.settle(2000);
        // zhangsan's own sent picture uses the same iv_picture id, so the last match in drawing
        // order is taken as lisi's echo.
        View received = last(screens.top().getWindow().getDecorView(), screens.top().getResources().getIdentifier("iv_picture", "id", screens.top().getPackageName()), null);
        received.performClick();
        screens.settle(2000);
        assertTrue(screens.top() instanceof ImagePagerActivity);
        // The full view gets its URL from the cloud's obtain path followed by the file id.
        assertEquals("https://cloud.example/snap-engine-file/image/obtain/" + file.get("id").getAsString(), screens.top().getIntent().getStringExtra("image_url"));
        assertEquals(64, ((ImageView) screens.find("image")).getDrawable().getIntrinsicWidth()); // the picture as the stub serves it

        // a long press shares the picture: a copy of it goes to the chooser
        assertTrue(screens.hold("image", 1000));
        // screens.outside keeps intents that leave the app; the newest is the chooser, and its
        // EXTRA_INTENT holds the share intent.
        assertTrue(screens.tap("image_operate_share"));
        Intent share = screens.outside.get(screens.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void clearChatLogFromTheDetails() throws Exception {
        logIn("wangwu", "ww123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("wangwu", "/user/exchange/amq.direct/mobile-messages");
        server.im.chat.send("lisi", "user", text("wangwu", "周末去看画展"));
        waitFor("周末去看画展");
        assertTrue(screens.tap("李四"));
        waitFor("周末去看画展");

        assertTrue(screens.tap("更多"));
        assertTrue(screens.tap("群管理"));
        assertTrue(screens.top() instanceof ChatDetailInfoActivity);
        assertTrue(screens.tap("清空聊天记录"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1000);
        // Clearing is per user: wangwu's request for the lisi chat returns an empty array while
        // lisi's copy of the same chat still holds its one message.
        assertEquals(0, server.im.chat.requested("wangwu", "/app/mobile-chat-records-user-lisi-now").getAsJsonArray().size());
        assertEquals(1, server.im.chat.requested("lisi", "/app/mobile-chat-records-user-wangwu-now").getAsJsonArray().size());
        screens.back();
        assertTrue(screens.top() instanceof ChatActivity);
        // Back in the chat, the cleared text must no longer be on screen.
        assertNull(screens.find("周末去看画展"));
    }

    /** The last view of this id under view, in drawing order. */
    private static View last(View view, int id, View found) {
        // A match replaces found, and children are visited after their parent in index order, so
        // the deepest-last match wins; with no match the null passed in is returned.
        found = view.getId() == id ? view : found;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = last(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }
}

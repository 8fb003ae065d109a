package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.pingan.activity.ExpertActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.Im;

/** The expert Q&A job, through the app's screens, against the stub server. */
public class ExpertJobTest extends PinganScreensBase {

    @Test
    public void expertQuestionGoesToTheUsersExpert() throws Exception {
        logInAndOpen("zhangsan", "zs123456", ExpertActivity.class);
        screens.settle(1500);
        assertEquals("wangwu", ((ExpertActivity) screens.top()).getChatId());
        assertTrue(screens.tap("btn_chat_send"));
        assertEquals("发送内容不能为空!", ShadowToast.getTextOfLatestToast());

        screens.type("edit_user_comment", "对公账户怎么开？");
        assertTrue(screens.tap("btn_chat_send"));
        screens.settle(1500);
        boolean sent = false;
        for (Im.Sent message : server.im.sent) {
            sent |= message.userId.equals("zhangsan") && message.body.contains("对公账户怎么开？") && message.body.contains("wangwu");
        }
        assertTrue("the question went out on the app's IM channel to wangwu", sent);

        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        album.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(album, "form.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("tv_picture"));
        for (long end = System.currentTimeMillis() + 5000; screens.find("☐") == null && System.currentTimeMillis() < end; ) {
            screens.settle(200);
        }
        assertTrue(screens.tap("☐"));
        assertTrue(screens.tap("完成(1/9)"));
        screens.settle(3000);
        assertTrue("the talk goes on in the chat", screens.top() instanceof ChatActivity);
        boolean picture = false;
        for (Im.Sent message : server.im.sent) {
            picture |= message.userId.equals("zhangsan") && message.body.contains("wangwu") && message.body.contains("image");
        }
        assertTrue("the photo went to wangwu", picture);
    }
}

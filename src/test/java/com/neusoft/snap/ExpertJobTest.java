package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.neusoft.snap.pingan.activity.ExpertActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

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

    }
}

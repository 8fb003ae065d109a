package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.neusoft.snap.pingan.activity.InviteActivity;
import com.neusoft.snap.pingan.activity.InviteCalenderActivity;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.pingan.activity.InviteListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The pingan invitation jobs, through the app's screens, against the stub server. */
public class InviteJobTest extends PinganScreensBase {

    @Test
    public void invitesByStateDetailAgreeAndRefusers() throws Exception {
        logInAndOpen("zhangsan", "zs123456", InviteListActivity.class);
        assertTrue(screens.find("张三  年度工作总结") != null);
        assertTrue(screens.tap("invite_list_part"));
        screens.settle(1000);
        assertTrue("only those zhangsan is invited to", screens.find("张三  年度工作总结") == null);

        assertTrue(screens.tap("李四  书法作品评议会"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof InviteActivity);
        assertEquals("未处理", text("invite_state"));
        assertEquals("张三、王五", text("invite_invitees"));
        assertTrue(screens.tap("invite_refuse"));
        assertTrue(screens.tap("确定"));
        assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.tap("invite_agree"));
        screens.settle(1000);
        JsonObject invite = server.pingan.invites.get(0).getAsJsonObject();
        assertEquals("1", invite.getAsJsonObject("answers").getAsJsonObject("zhangsan").get("type").getAsString());
    }

    @Test
    public void calendarListsTheSelectedDaysInvitations() throws Exception {
        JsonObject today = server.pingan.invites.get(1).getAsJsonObject().deepCopy();
        today.addProperty("inviteId", "today");
        today.addProperty("theme", "今日采风");
        today.addProperty("inviteDate", CommonUtils.getTodayDate());
        server.pingan.invites.add(today);
        try {
            logInAndOpen("lisi", "ls123456", InviteCalenderActivity.class);
            assertTrue(screens.find("张三  今日采风") != null);
            assertTrue(screens.tap("iv_right"));
            screens.settle(1000);
            assertTrue("another day", screens.find("张三  今日采风") == null);
        } finally {
            server.pingan.invites.remove(today);
        }
    }
}

package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.pingan.mail.activities.MailMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The mail jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MailJobTest {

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
    public void bindAMailboxThenTheInboxLists() throws Exception {
        server.mail.bound.remove("zhangsan");
        screens.launch();
        screens.settle(2000);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        screens.tap("确定");
        screens.tap("btn_conversation");
        screens.type("loginusername", "zhangsan");
        screens.type("loginpassword", "zs123456");
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
        screens.top().startActivity(new Intent(screens.top(), MailMainActivity.class));
        screens.settle(1500);
        assertTrue(screens.top() instanceof MailMainActivity);

        assertTrue("the bind popup", screens.tap("mail_popwindow_login"));
        assertEquals("请输入邮箱名", ShadowToast.getTextOfLatestToast());
        screens.type("mail_popwindow_name", "zhangsan@company.example");
        screens.type("mail_popwindow_psd", "wrong");
        screens.tap("mail_popwindow_login");
        screens.settle(1000);
        assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
        screens.type("mail_popwindow_psd", "mail1234");
        screens.tap("mail_popwindow_login");
        screens.settle(1500);
        assertEquals("zhangsan@company.example", server.mail.bound.get("zhangsan"));
        assertTrue(screens.find("春季书画展布展安排") != null);
        assertTrue(screens.find("年度总结材料") != null);
        assertTrue("lisi's mail is not listed", screens.find("会议通知") == null);
    }

    /** Logs out as the settings screen does, so that the next test starts as a guest. */
    @After
    public void logOut() throws Exception {
        ImSessionManager.getInstance().logout(null);
        screens.settle(500);
        ImSessionManager.getInstance().releaseSession();
        ContactHelper.logoutToLogin(screens.top());
    }
}

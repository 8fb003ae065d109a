/*
 * Walks the app from launch through the start guide, login and logout, and checks the stub
 * server's IM sessions and connections along the way. Each test takes a Screens from
 * AppSession.open and first reaches the main tabs as a guest through toMainTabsAsGuest. The
 * private logIn taps the login button and then polls for up to 20 s until both the tabs are on top
 * and ImHelper reports a login.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.account.StartPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The start, log-in and log-out jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginLogoutTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        // AppSession.open supplies the Screens for this test; the server is read after it.
        screens = AppSession.open();
        server = StubServer.get();
    }

    @Test
    public void firstStartShowsTheGuideThenLaterStartsGoStraightToTheTabs() throws Exception {
        toMainTabsAsGuest();

        // A second launch in the same test skips the guide; the 3000 ms settle covers the splash.
        screens.launch();
        screens.settle(3000);
        assertTrue(screens.top() instanceof MainTabActivity);
    }

    @Test
    public void logInFromAGatedTab() throws Exception {
        toMainTabsAsGuest();
        assertTrue(screens.tap("btn_conversation"));
        assertTrue(screens.top() instanceof LoginActivity);

        // With both fields empty, the login is refused with a toast before any request goes out.
        screens.tap("loginBtn");
        assertEquals("请输入用户名或密码", ShadowToast.getTextOfLatestToast());

        screens.type("loginusername", "zhangsan");
        screens.type("loginpassword", "wrong");
        screens.tap("loginBtn");
        screens.settle(2000);
        // A wrong password shows an error dialog, and the server holds no session for zhangsan.
        assertEquals("用户名或密码错误", ((TextView) screens.find("tv_message")).getText().toString());
        assertTrue(server.im.sessions("zhangsan").isEmpty());

        // The error dialog is closed before retyping; the username typed earlier stays in its
        // field.
        screens.tap("btn_confirm");
        screens.type("loginpassword", "zs123456");
        logIn();
        assertTrue(screens.top() instanceof MainTabActivity);
        assertTrue(ImHelper.isLoggedIn());
        // A successful login leaves an open IM connection and the user id kept in
        // UserConfigManager.
        assertFalse(server.im.connections("zhangsan").isEmpty());
        assertEquals("zhangsan", UserConfigManager.getInstance().getUserId4());
    }

    @Test
    public void logOutFromTheSettings() throws Exception {
        toMainTabsAsGuest();
        screens.tap("btn_conversation");
        screens.type("loginusername", "lisi");
        screens.type("loginpassword", "ls123456");
        logIn();

        assertTrue(screens.tap("btn_information"));
        assertTrue(screens.tap("left_layout"));
        assertTrue(screens.tap("setting"));
        assertTrue(screens.tap("logout"));
        assertTrue(screens.tap("btn_confirm"));
        // The 3000 ms settle lets the logout reach the server before the session and connection
        // checks.
        screens.settle(3000);

        assertTrue(screens.top() instanceof LoginActivity);
        assertFalse(ImHelper.isLoggedIn());
        assertTrue(server.im.sessions("lisi").isEmpty());
        assertTrue(server.im.connections("lisi").isEmpty());
    }

    /** First start: splash, the guide's start button, the main tabs as a guest. */
    private void toMainTabsAsGuest() throws Exception {
        screens.launch();
        AppSession.await(screens, StartPageActivity.class);
        // Only the start button's tap is asserted; the dot tap before it is not checked.
        screens.tap("start_page_dot3");
        assertTrue(screens.tap("start_btn"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof MainTabActivity);
        // The result isn't asserted, so the test goes on whether or not a 确定 button was shown.
        screens.tap("确定");
    }

    /**
     * Callers must have filled in the username and password before calling this.
     */
    private void logIn() throws Exception {
        screens.tap("loginBtn");
        AppSession.until(screens, "logged in within 20 s", 20000, () -> screens.top() instanceof MainTabActivity && ImHelper.isLoggedIn());
    }
}

package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.utils.ClickUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stub.Im;
import stub.StubServer;

/** The settings and screen-lock jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private StubServer server;
    private Screens screens;
    private Application app;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        host.grantPermissions();
        screens = new Screens(app, host);
        // the app keeps its IM prefs in a static field, past the test that logged in
        ImHelper.setLoggedIn(false);
    }

    @Test
    public void switchesCacheAndUpdateFromTheSettings() throws Exception {
        try {
            settingsOfWangwu();
        } finally {
            server.im.settings.remove("wangwu");
            server.cloud.user("wangwu").profile.remove("hide");
            server.cloud.user("wangwu").profile.remove("hideMobile");
        }
    }

    private void settingsOfWangwu() throws Exception {
        logIn("wangwu", "ww123456");
        screens.tap("btn_information");
        screens.tap("left_layout");

        File cached = new File(app.getCacheDir(), "page.html");
        Files.write(cached.toPath(), new byte[1024]);
        assertTrue(screens.tap("clear_cache"));
        screens.tap("btn_confirm");
        assertFalse(cached.exists());

        screens.tap("setting");
        assertTrue(screens.tap("row_msgNotify"));
        screens.tap("switchAcceptNotification");
        screens.tap("row_acceptNewMsgVibrate");
        Im.Settings settings = server.im.settings.get("wangwu");
        assertEquals("0", settings.notificationStatus);
        assertEquals("1", settings.sound);
        assertEquals("0", settings.vibration);
        screens.back();

        assertTrue(screens.tap("row_privacy_setting"));
        screens.tap("privacy_hide_personal_info");
        assertEquals(1, server.cloud.user("wangwu").profile.get("hide").getAsInt());
        assertEquals(1, server.cloud.user("wangwu").profile.get("hideMobile").getAsInt());
        screens.back();

        assertTrue(screens.tap("row_updateApp"));
        screens.tap("btn_confirm");
        screens.settle(2000);
        File apk = new File(ClickUtils.getDownloadDir(), "snap.apk");
        assertEquals("njwl " + server.account.appVersion.get("versionNum").getAsString() + "\n",
                new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    private void logIn(String user, String password) throws Exception {
        screens.launch();
        screens.settle(2000);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        screens.tap("确定");
        screens.tap("btn_conversation");
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
    }
}

/*
 * Drives the settings screens and the screen locks end to end under Robolectric. Each test logs
 * the seeded user wangwu in through AppSession, moves through the app by view id names or shown
 * texts via Screens, and then checks what the screens show and what the stub server recorded. The
 * setup builds a new AndroidHost with permissions granted and gives it to Screens; the host stays
 * in a field so a test can act on the device directly. The first test puts back, in a finally
 * block, every server record it changed.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.security.screenlock.fingerprint.FingerPrintUnlockDialog;
import com.neusoft.snap.security.screenlock.fingerprint.FingerPrintUtil;
import com.neusoft.snap.security.screenlock.view.ScreenLockDialog;
import com.neusoft.snap.utils.ClickUtils;

import org.junit.After;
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

    /**
     * Taken from StubServer.get() in each setup; the settings test undoes its changes to this
     * record in a finally block.
     */
    private StubServer server;
    private Screens screens;
    /**
     * Robolectric's application, whose cache directory the clear-cache step writes into and
     * checks.
     */
    private Application app;
    /**
     * Kept as a field because the fingerprint test asks it to present the enrolled finger.
     */
    private AndroidHost host;

    /**
     * Runs before each test, so every test gets its own Screens and host.
     */
    @Before
    public void start() throws Exception {
        server = StubServer.get();
        app = RuntimeEnvironment.getApplication();
        // Screens is built on this host, and the tests also call the host directly.
        host = new AndroidHost(app);
        host.grantPermissions();
        screens = new Screens(app, host);
        // the app keeps its IM prefs in a static field, past the test that logged in
        ImHelper.setLoggedIn(false);
    }

    /**
     * Resetting after the test as well leaves the static flag false for whatever test runs next in
     * this process.
     */
    @After
    public void loggedOut() {
        // Clears the login the test made, whether the test passed or failed.
        ImHelper.setLoggedIn(false);
    }

    @Test
    public void switchesCacheAndUpdateFromTheSettings() throws Exception {
        // The finally block runs even when an assertion fails part way, so wangwu's record is
        // restored: the IM settings are dropped, both hide flags removed and friendSwitch put back
        // to 1.
        try {
            settingsOfWangwu();
        } finally {
            server.im.settings.remove("wangwu");
            server.cloud.user("wangwu").profile.remove("hide");
            server.cloud.user("wangwu").profile.remove("hideMobile");
            // Restores friendSwitch to 1, the on state the privacy check expects when it first
            // opens the switch.
            server.cloud.user("wangwu").profile.addProperty("friendSwitch", 1);
        }
    }

    private void settingsOfWangwu() throws Exception {
        logIn("wangwu", "ww123456");
        screens.tap("btn_information");
        screens.tap("left_layout");

        // A 1024-byte file in the cache directory gives the clear-cache action something to
        // delete, so its absence after confirming shows the cache really was cleared.
        File cached = new File(app.getCacheDir(), "page.html");
        Files.write(cached.toPath(), new byte[1024]);
        assertTrue(screens.tap("clear_cache"));
        screens.tap("btn_confirm");
        assertFalse(cached.exists());

        screens.tap("setting");
        // Turning off notifications and then tapping the vibration row must reach the server as
        // notificationStatus "0", sound still "1" and vibration "0"; the server keeps these as
        // strings.
        assertTrue(screens.tap("row_msgNotify"));
        screens.tap("switchAcceptNotification");
        screens.tap("row_acceptNewMsgVibrate");
        Im.Settings settings = server.im.settings.get("wangwu");
        assertEquals("0", settings.notificationStatus);
        assertEquals("1", settings.sound);
        assertEquals("0", settings.vibration);
        // Back to the settings list, so the privacy row can be tapped next.
        screens.back();

        assertTrue(screens.tap("row_privacy_setting"));
        // One tap sets both hide and hideMobile to 1 in the cloud profile.
        screens.tap("privacy_hide_personal_info");
        assertEquals(1, server.cloud.user("wangwu").profile.get("hide").getAsInt());
        assertEquals(1, server.cloud.user("wangwu").profile.get("hideMobile").getAsInt());
        // 好友验证 (seeded on for wangwu) off: the switch shows off again on reopening
        assertTrue(((CheckBox) screens.find("privacy_friend_switch_chk")).isChecked());
        screens.tap("privacy_friend_switch");
        // Leaving and reopening the privacy page shows that the switch state comes back from what
        // was saved, not from the view left behind.
        screens.back();
        assertTrue(screens.tap("row_privacy_setting"));
        assertFalse(((CheckBox) screens.find("privacy_friend_switch_chk")).isChecked());
        screens.back();

        // The update check is found by its shown text; confirming starts the download, and the
        // 2000 ms settle lets it finish.
        assertTrue(screens.tap("检查更新"));
        screens.tap("btn_confirm");
        screens.settle(2000);
        File apk = new File(ClickUtils.getDownloadDir(), "snap.apk");
        // The downloaded file must hold exactly "njwl ", the server's versionNum and a newline,
        // read as UTF-8.
        assertEquals("njwl " + server.account.appVersion.get("versionNum").getAsString() + "\n",
                new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    /**
     * Runs the locks in order: fingerprint on and off, a new pattern, an unlock after the
     * background, then five wrong patterns that end the login.
     */
    @Test
    public void fingerprintSwitchThenAPatternLockAfterTheBackgroundAndFiveWrongTriesLogOut() throws Exception {
        logIn("wangwu", "ww123456");
        screens.tap("btn_information");
        screens.tap("left_layout");
        screens.tap("setting");
        assertTrue(screens.tap("row_finger_print_setting"));
        assertTrue(screens.tap("row_finger_print_management"));
        // The first tap on the management row turns the fingerprint lock on; the later tap turns
        // it off again.
        assertTrue(FingerPrintUtil.isFingerPrintLockEnabled());
        // back from the background the fingerprint lock asks; the device's enrolled finger opens it
        screens.leaveAndReturn();
        assertTrue(FingerPrintUnlockDialog.getInstance().isShowing());
        assertTrue(host.device("finger"));
        // The 300 ms settle lets the dialog close, after which getInstance gives null.
        screens.settle(300);
        assertEquals(null, FingerPrintUnlockDialog.getInstance());
        screens.tap("row_finger_print_management");
        assertFalse(FingerPrintUtil.isFingerPrintLockEnabled());

        assertTrue(screens.tap("row_screen_lock_management"));
        // A two-point pattern is refused: the prompt stays at the first-draw text.
        assertTrue(screens.type("gesturepwd_create_lockview", "12"));
        assertEquals("绘制解锁图案", text("gesturepwd_create_text"));
        // A valid pattern is drawn twice, and the second, matching draw turns the screen lock on.
        screens.type("gesturepwd_create_lockview", "1235");
        assertEquals("请再次绘制解锁图案", text("gesturepwd_create_text"));
        screens.type("gesturepwd_create_lockview", "1235");
        assertTrue(FingerPrintUtil.isScreenLockEnabled());
        assertTrue(((SnapSwitchButton) screens.find("screen_lock_management_btn")).isOpen());

        // Returning from the background shows the pattern dialog, and the pattern just set closes
        // it.
        screens.leaveAndReturn();
        assertTrue(ScreenLockDialog.getInstance().isShowing());
        screens.type("gesturepwd_unlock_lockview", "1235");
        assertEquals(null, ScreenLockDialog.getInstance());

        screens.leaveAndReturn();
        // The count starts at 5; four wrong patterns leave 1, and the fifth shows the
        // too-many-failures message.
        assertEquals("还可以尝试5次", text("hint_text"));
        for (int i = 1; i <= 4; i++) {
            screens.type("gesturepwd_unlock_lockview", "1236");
        }
        assertEquals("还可以尝试1次", text("hint_text"));
        screens.type("gesturepwd_unlock_lockview", "1236");
        assertEquals("解锁失败次数过多，请重新登录", text("tv_message"));
        // The session count is read before confirming, so the later check proves exactly one
        // session ended.
        int sessions = server.im.sessions("wangwu").size();
        screens.tap("btn_confirm");
        screens.settle(2000);
        assertTrue(screens.top() instanceof LoginActivity);
        assertFalse(ImHelper.isLoggedIn());
        assertEquals("this login's session ended", sessions - 1, server.im.sessions("wangwu").size());
    }

    /**
     * Reads the text of the view with this id name; the view must be a TextView that is on screen.
     */
    private String text(String id) {
        return ((TextView) screens.find(id)).getText().toString();
    }

    /**
     * Logs in through AppSession's shared login steps on this test's Screens.
     */
    private void logIn(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
    }
}

package com.neusoft.snap;

import static org.junit.Assert.assertTrue;

import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;

/** Logging in and out through the app's screens, shared by the job tests. */
final class AppSession {

    private AppSession() {
    }

    /** Runs the app until this screen is on top; fails after 5 s. */
    static void await(Screens screens, Class<?> screen) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!screen.isInstance(screens.top())) {
            assertTrue(screen.getSimpleName(), System.currentTimeMillis() < end);
            screens.settle(200);
        }
    }

    /** Logs out through the settings, back on the main tabs, so the next test starts as a guest. */
    static void logOut(Screens screens) throws Exception {
        if (ImHelper.isLoggedIn()) {
            while (!(screens.top() instanceof MainTabActivity)) {
                screens.back();
            }
            screens.tap("btn_information");
            screens.tap("left_layout");
            screens.tap("setting");
            screens.tap("logout");
            screens.tap("btn_confirm");
            screens.settle(2000);
        }
    }

    /** First start, the guide, the main tabs, then log in from a gated tab or after logging out. */
    static void logIn(Screens screens, String user, String password) throws Exception {
        screens.launch();
        screens.settle(2000);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.settle(1000);
        screens.tap("确定");
        if (ImHelper.isLoggedIn()) {
            // an earlier test's user
            logOut(screens);
        } else {
            screens.tap("btn_conversation");
        }
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
        screens.settle(1000);
    }
}

package com.neusoft.snap;

import static org.junit.Assert.assertTrue;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.SplashActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stub.StubServer;

/** Opening the app with the stub server, waiting on it, logging in and out: shared by the job tests. */
final class AppSession {

    private AppSession() {
    }

    /** Starts the stub server (once) and gives the app's screens on a new host that granted every permission. */
    static Screens open() throws Exception {
        return open(new AndroidHost(RuntimeEnvironment.getApplication()));
    }

    /** The same on this host, for a test that sets the host up first. */
    static Screens open(AndroidHost host) throws Exception {
        StubServer.get();
        host.grantPermissions();
        return new Screens(RuntimeEnvironment.getApplication(), host);
    }

    /** Runs the app until the condition holds; fails with this message after ms. */
    static void until(Screens screens, String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            screens.settle(300);
        }
    }

    /** Runs the app until the view shows (a row the server's answer fills, say), then taps it; fails after 10 s. */
    static boolean tapWhenShown(Screens screens, String key) throws Exception {
        until(screens, key + " shown within 10 s", 10000, () -> screens.find(key) != null);
        return screens.tap(key);
    }

    /** Runs the app until the splash has moved on (once the permissions are answered); fails after 10 s. */
    static void pastSplash(Screens screens) throws Exception {
        until(screens, "the splash moved on within 10 s", 10000, () -> !(screens.top() instanceof SplashActivity));
    }

    /** Runs the app until this screen is on top; fails after 5 s. */
    static void await(Screens screens, Class<?> screen) throws Exception {
        until(screens, screen.getSimpleName(), 5000, () -> screen.isInstance(screens.top()));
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
        pastSplash(screens);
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
        until(screens, "logged in within 20 s", 20000, () -> screens.top() instanceof MainTabActivity && ImHelper.isLoggedIn());
        screens.settle(1000);
    }
}

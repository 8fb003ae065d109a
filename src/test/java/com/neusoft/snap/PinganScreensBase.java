package com.neusoft.snap;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.util.ContactHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * What the pingan and mail job tests share: the in-process stub server, the screens, a log-in
 * through the app's own screens before opening a screen as the network tab's app key does, and a
 * log-out after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PinganScreensBase {

    protected StubServer server;
    protected Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        screens = AppSession.open();
    }

    /** Logs out as the settings screen does, so that the next test starts as a guest. */
    @After
    public void logOut() throws Exception {
        ImSessionManager.getInstance().logout(null);
        screens.settle(500);
        ImSessionManager.getInstance().releaseSession();
        ContactHelper.logoutToLogin(screens.top());
    }

    protected String text(String id) {
        return ((TextView) screens.find(id)).getText().toString();
    }

    /** Logs in from the tabs, then opens the screen the network tab's app key opens. */
    protected void logInAndOpen(String user, String password, Class<?> screen) throws Exception {
        AppSession.logIn(screens, user, password);
        screens.top().startActivity(new Intent(screens.top(), screen));
        screens.settle(1500);
        assertTrue(screen.isInstance(screens.top()));
    }
}

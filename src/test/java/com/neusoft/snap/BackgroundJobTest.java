/*
 * Drives the app's IM socket through device events on a Robolectric host and checks each step
 * against the stub server's list of open connections and ImHelper's state. Each test logs in
 * through AppSession, then polls with the private await, which settles the app in 300 ms steps
 * until its condition holds or 15 s pass. The first test runs screen off, unlock, offline, online,
 * the keep-alive alarm and a reconnect of the manager in that order, each step starting from the
 * state the last one left. The second has the stub server play a login on another phone and checks
 * that the app returns to the login screen.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.receivers.SnapTickAlarmReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;

import stub.StubServer;

/** The IM socket in the background: screen off and on, network loss and return, the keep-alive tick, kicked offline. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    /**
     * The shared stub server, fetched after AppSession.open has started it; its im part lists each
     * user's open sockets.
     */
    private StubServer server;
    private Screens screens;
    private Application app;
    private AndroidHost host;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        // This host is passed in, not created inside open, so the tests can later send it device
        // events and move its clock.
        screens = AppSession.open(host);
        server = StubServer.get();
    }

    @After
    public void logOut() throws Exception {
        AppSession.logOut(screens);
    }

    @Test
    public void screenOffClosesTheSocketAndTheNetworkComingBackReopensIt() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        await("connected", () -> !server.im.connections("zhangsan").isEmpty());

        assertTrue(host.device("screen-off"));
        await("closed at screen off", () -> server.im.connections("zhangsan").isEmpty());
        assertFalse(ImHelper.isConnected());

        // unlocked with the app in front: open again
        assertTrue(host.device("unlock"));
        await("open after unlock", () -> ImHelper.isConnected() && !server.im.connections("zhangsan").isEmpty());

        // the network goes away and the socket with it: no retry while offline
        assertTrue(host.device("offline"));
        await("closed", () -> !ImHelper.isConnected());
        // The 2 s pause gives any retry time to open a socket, so the empty list that follows
        // shows no reconnect was made while offline.
        screens.settle(2000);
        assertTrue(server.im.connections("zhangsan").isEmpty());

        // back: the change reaches SnapReceiver, whose RESET starts the service that reconnects and ticks
        assertTrue(host.device("online"));
        await("open after the network returned", () -> ImHelper.isConnected() && !server.im.connections("zhangsan").isEmpty());
        // The alarm set soonest must repeat as RTC_WAKEUP every 5 * 60 * 1000 = 300,000 ms and
        // target SnapTickAlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm tick = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, tick.getType());
        assertEquals(5 * 60 * 1000, tick.getIntervalMs());
        assertEquals(SnapTickAlarmReceiver.class.getName(), shadowOf(tick.operation).getSavedIntent().getComponent().getClassName());
        // the host fires it: the service ticked once at its start, and again 5 minutes on
        assertEquals(1, ticks());
        // Moving the host's clock on by exactly one interval fires the alarm once, so the count
        // goes from 1 to 2.
        host.pass(Duration.ofMinutes(5));
        await("the tick 5 minutes on", () -> ticks() == 2);

        // a reconnect of the manager itself, after its socket closed, opens a new client
        ImHelper.setCanReconnect(false);
        ImManager.getInstance().disconnect();
        await("closed", () -> server.im.connections("zhangsan").isEmpty() && !ImHelper.isConnected());
        screens.settle(1000);
        ImManager.getInstance().reconnect();
        await("open again", () -> ImHelper.isConnected() && !server.im.connections("zhangsan").isEmpty());
    }

    @Test
    public void aLoginOnAnotherDeviceReturnsToTheLoginScreen() throws Exception {
        AppSession.logIn(screens, "lisi", "ls123456");
        // Waits until lisi's first socket holds a subscription to the mobile-login-new
        // destination, so the app is listening before the other phone logs in.
        await("listening", () -> !server.im.connections("lisi").isEmpty()
                && server.im.connections("lisi").get(0).subscriptions().containsValue("/user/exchange/amq.direct/mobile-login-new"));

        // lisi logs in on another phone: user center login, its ticket, the IM callback
        String cookie = request("https://cloud.example/co/mobile/login?username=lisi&password=ls123456&devId=other-phone", null).split(";")[0];
        // The login's Set-Cookie is cut at its first ';' to keep only name=value and sent with the
        // authorize call. The redirectUrl in that answer's result object is then fetched with the
        // other phone's devId.
        String authorized = request("https://cloud.example/co/mobile/sso/authorize?service="
                + URLEncoder.encode("https://cloud.example/snap-app-im/mobile/login/callback", "UTF-8"), cookie);
        request(new JSONObject(authorized).getJSONObject("result").getString("redirectUrl") + "&devId=other-phone", null);

        // Polls for up to 10 s for the offline notice's confirm button.
        AppSession.until(screens, "the offline notice within 10 s", 10000, () -> screens.find("btn_confirm") != null);
        assertTrue(((TextView) screens.find("tv_message")).getText().toString().contains("在其他设备登录"));
        assertTrue(screens.tap("btn_confirm"));
        AppSession.await(screens, LoginActivity.class);
        assertFalse(ImHelper.isLoggedIn());
    }

    /** Sets-cookie of the login, or the answer's text. */
    private static String request(String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // The "\\A" delimiter makes the whole stream one token, and an empty body gives "". A
        // login URL returns the Set-Cookie header; any other URL returns the body.
        try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String body = text.hasNext() ? text.next() : "";
            String setCookie = connection.getHeaderField("Set-Cookie");
            return url.contains("/co/mobile/login") ? setCookie : body;
        }
    }

    /** How often SnapService has ticked. */
    private static long ticks() {
        // Counts the entries logged under the "snap_im" tag whose message contains "TICK invoke".
        return ShadowLog.getLogsForTag("snap_im").stream().filter(log -> log.msg.contains("TICK invoke")).count();
    }

    private void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The same 15 s limit for every wait in this class, with the limit added to the failure
        // message.
        AppSession.until(screens, what + " within 15 s", 15000, condition);
    }
}

/*
 * Exercises the push path with the real CloudPushService bound in the host. After log-in the test
 * polls the stub IM and push servers until the device is registered and connected. It then fakes a
 * backgrounded process and a launcher receiver so that the app's notifications and badge
 * broadcasts can be watched. Messages go out through server.push.send, addressed by APP_KEY and
 * the device's token. device() finds that device and badge() reads the last badge broadcast. The
 * order matters: the setting change must precede the second send, and the logout must precede the
 * second user's login.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.vo.PersonalSettingVO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stub.Im;
import stub.PushServer;
import stub.StubServer;

/** Push into the app: the vendor token reaches both servers; a pushed message becomes a notification and the badge. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /**
     * Built from the tenant id when the class loads. device() matches the registered device on
     * this key.
     */
    private static final String APP_KEY = AppPreferences.getInstance().getTenantId() + "_njwl";
    private Screens screens;

    @After
    public void logOut() throws Exception {
        AppSession.logOut(screens);
    }

    @Test
    public void pushedMessageNotifiesAsTheSettingAllows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        // Binding the push service lets its connection run inside the test host, which the later
        // polls for registration and connection depend on.
        host.bindable(CloudPushService.class);
        screens = AppSession.open(host);
        final StubServer server = StubServer.get();
        AppSession.logIn(screens, "zhangsan", "zs123456");

        // the MiPush registration id went to the IM server and, as the unique id, to the push server
        host.until("device/id/save", 20000, () -> !server.im.sessions("zhangsan").isEmpty()
                && server.im.sessions("zhangsan").get(0).pushDeviceId != null);
        // Only the first IM session is examined, and the poll above waited until it carried a
        // device id.
        Im.ImSession session = server.im.sessions("zhangsan").get(0);
        assertEquals("android", session.pushDeviceType);
        // device(server) is evaluated again on each poll because it returns null until the app has
        // registered.
        host.until("the push connection", 20000, () -> device(server) != null && device(server).isConnected());

        // the app in the background: a message for the user shows as a notification, the badge as pushed
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        // Marks the app's own process as background, and the ActivityManager shadow reports only
        // this one process.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        // Registers a receiver for the badge-count action, so that a query for that action's
        // receivers finds one.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The payload's badge value 3 is the count that badge() is later expected to read.
        server.push.send(APP_KEY, device(server).token, 1, "南京文联", "李四：明天开会",
                "[{\"type\":\"chat\",\"sender\":\"lisi\",\"badge\":3}]", false);
        // Exactly one notification is expected, which the second part of the test relies on when
        // it checks that the count stays 1.
        host.until("the notification", 20000, () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("李四：明天开会", shadowOf(shown).getContentText().toString());
        host.until("the badge", 5000, () -> badge(app) == 3);

        // new-message notifications turned off: the next push shows nothing
        PersonalSettingVO setting = UserConfigManager.getInstance().getPersonalSetting();
        // The setting is saved through UserConfigManager before the next push is sent.
        setting.setAcceptNewMsgNotification(false);
        UserConfigManager.getInstance().savePersonalSetting(setting);
        final long quiet = server.push.send(APP_KEY, device(server).token, 1, "南京文联", "王五：收到",
                "[{\"badge\":4}]", false);
        // Waiting for the ack shows the quiet message was delivered even though nothing is shown,
        // and the settle gives any late notification time to appear.
        host.until("the ack", 20000, () -> device(server).acked.contains(quiet));
        screens.settle(1000);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The badge stays 3, so the badge 4 carried by the suppressed message was not broadcast.
        assertEquals(3, badge(app));

        // a logout ends the push service, so the next user's login connects under the new token
        final String before = device(server).token;
        // The old token was captured first, so the new connection can be told apart by a different
        // token after logout and a fresh login.
        AppSession.logOut(screens);
        AppSession.logIn(screens, "sunqi", "sq123456");
        host.until("the new push connection", 20000, () -> device(server) != null
                && !device(server).token.equals(before) && device(server).isConnected());
        // This push carries no extra payload and only its ack is awaited.
        final long next = server.push.send(APP_KEY, device(server).token, 1, "南京文联", "李四：下午开会", null, false);
        host.until("the ack of the new token's message", 20000, () -> device(server).acked.contains(next));
    }

    /** The device the app registered with the push server. */
    private static PushServer.Device device(StubServer server) {
        // Returns the first device whose app key equals APP_KEY, or null before the app has
        // registered, and the callers poll until it is non-null.
        for (PushServer.Device device : server.push.devices()) {
            if (device.appKey.equals(APP_KEY)) {
                return device;
            }
        }
        return null;
    }

    /** The last badge count the app broadcast to the launcher, -1 when none. */
    private static int badge(Application app) {
        // Scans every broadcast in order and keeps the count of the last badge action, so
        // broadcasts of 3 and then 4 give 4. A badge broadcast without the extra gives -1.
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }
}

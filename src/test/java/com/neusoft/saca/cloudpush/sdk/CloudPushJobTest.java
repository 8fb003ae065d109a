/*
 * Drives the push SDK the way the app does, against the stub push server, through one ordered
 * scenario. It waits for the bound CloudPushService to connect, then checks a plain notification,
 * an encrypted message, an offline message, setting and clearing an alias, and unregistration.
 * Every step shares the one Device found by APP_KEY and the application's Robolectric broadcast
 * log, which the two received helpers scan. The steps depend on their order: later ones reuse the
 * connected device, and the offline step needs the disconnect before its send.
 */
package com.neusoft.saca.cloudpush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.neusoft.host.AndroidHost;
import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.snap.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.PushServer;
import stub.StubServer;

/**
 * The push jobs as the app joins them (the app's start registers with the vendor push, whose
 * receiver calls SacaCloudPush.initTenant; setAlias; unRegisterTenant from logout) against the
 * stub push server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPushJobTest {

    private static final String URL = "https://push.example:8083/CloudPush/";
    /**
     * Tenant id plus a suffix; device() finds the registered device only by this key, so it must
     * equal the appKey the SDK registers under. It is computed when the class loads, so
     * AppPreferences must already work at that point.
     */
    private static final String APP_KEY = AppPreferences.getInstance().getTenantId() + "_njwl";

    @Test
    public void registerReceiveAliasAndUnregister() throws Exception {
        final StubServer server = StubServer.get();
        final Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        host.bindable(CloudPushService.class);

        // until polls the condition for up to 20000 ms; device(server) is looked up again on each
        // call, so it is null until the stub has registered the device.
        host.until("the long connection", 20000, () -> device(server) != null && device(server).isConnected());
        final PushServer.Device device = device(server);
        // The register-id broadcast must already be in the log once the connection is up.
        assertTrue(received(app, SacaCloudPush.ACTION_REGISTER_ID) != null);

        // a plain notification arrives once as NOTIFICATION_RECEIVED for this package, and is acked
        final long plain = server.push.send(APP_KEY, device.token, 1, "title", "hello", null, false);
        // The value send returns is matched against EXTRA_NOTIFICATION_ID; received(app, id) also
        // asserts that the id was broadcast at most once, so a repeated delivery fails here.
        host.until("the message broadcast", 20000, () -> received(app, plain) != null);
        Intent intent = received(app, plain);
        assertEquals(SacaCloudPush.ACTION_NOTIFICATION_RECEIVED, intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals(APP_KEY, intent.getStringExtra(SacaCloudPush.EXTRA_APPKEY));
        assertTrue(intent.getStringExtra(SacaCloudPush.EXTRA_MESSAGE).contains("\"CNTT\":\"hello\""));
        // acked is the stub device's own record of ack ids, so this checks that the SDK answered
        // the server and not only that it broadcast.
        host.until("the ack", 20000, () -> device.acked.contains(plain));

        // an encrypted text message makes the SDK fetch the password, then arrives decrypted
        final long secret = server.push.send(APP_KEY, device.token, 71, "secret title", "secret text", null, true);
        host.until("the decrypted message", 20000, () -> received(app, secret) != null);
        assertEquals(SacaCloudPush.ACTION_MESSAGE_RECEIVED, received(app, secret).getAction());
        String message = received(app, secret).getStringExtra(SacaCloudPush.EXTRA_MESSAGE);
        // The whole payload is the failure message, so a mismatch shows what actually arrived.
        assertTrue(message, message.contains("\"CNTT\":\"secret text\""));
        assertTrue(message.contains("\"TI\":\"secret title\""));

        // sent while the connection is down: delivered with the next login, acked by offlinemsg
        device.disconnect();
        final long offline = server.push.send(APP_KEY, device.token, 1, "t", "while away", null, false);
        SacaCloudPush.resumePush(app);
        host.until("the offline message", 20000, () -> received(app, offline) != null);
        host.until("the offline ack", 20000, () -> device.acked.contains(offline));

        // alias set, then removed
        assertTrue(SacaCloudPush.setAlias(app, device.token, "alice"));
        // setAlias returns its result directly, so the stub device can be checked at once without
        // a wait.
        assertEquals("alice", device.alias);
        // A send addressed by alias instead of token must reach a device, and the stub returns a
        // positive id for it.
        assertTrue(server.push.send(APP_KEY, "alice", 1, "t", "to alice", null, false) > 0);
        assertTrue(SacaCloudPush.setAlias(app, device.token, ""));
        // An empty alias clears it on the device rather than storing an empty string.
        assertNull(device.alias);
        assertFalse("an unknown token is refused", SacaCloudPush.setAlias(app, "no-such-token", "bob"));

        // unregister removes the device
        SacaCloudPush.unRegisterTenant(app, null, URL, false);
        // Unregistration is not awaited by the call, so the removal and its broadcast are each
        // polled for.
        host.until("the unregistration", 20000, () -> device(server) == null);
        host.until("the broadcast", 20000, () -> received(app, SacaCloudPush.ACTION_UNREGISTER_ID) != null);
    }

    /** The device the app's start registered. */
    private static PushServer.Device device(StubServer server) {
        // Returns the first device with APP_KEY, or null; null means not yet registered, or
        // already unregistered.
        for (PushServer.Device device : server.push.devices()) {
            if (device.appKey.equals(APP_KEY)) {
                return device;
            }
        }
        return null;
    }

    private static Intent received(Application app, String action) {
        // The shadow keeps every broadcast since the application started, so this finds the first
        // one with the action, however old.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static Intent received(Application app, long messageId) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the two delivery actions count, and -1 is the default when the id extra is
            // missing, so other broadcasts never match a positive send id.
            if ((SacaCloudPush.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())
                    || SacaCloudPush.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction()))
                    && intent.getLongExtra(SacaCloudPush.EXTRA_NOTIFICATION_ID, -1) == messageId) {
                // A second matching broadcast fails the test, so a message delivered twice is
                // caught on whichever poll sees it.
                assertNull("delivered once", found);
                found = intent;
            }
        }
        return found;
    }
}

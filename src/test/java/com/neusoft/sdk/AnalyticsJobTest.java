/*
 * Runs the analytics SDK from a real Activity, against the stub collector. Page reports itself to
 * NeuService on resume and pause as the app's screens do. The first test keeps the collector down
 * while a page visit and an account are recorded. It then brings the collector up and expects the
 * kept session to arrive under the account's username. The second test adds a fake accelerometer,
 * sends a burst of strong readings and waits for the collector to receive the activity's view
 * tree.
 */
package com.neusoft.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.gson.JsonObject;
import com.neusoft.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stub.StubServer;

/**
 * The analytics SDK as a screen calls it (NeuService from onResume/onPause, setAccount), against
 * the stub collector.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {

    /** A screen that reports itself the way the app's screens do. */
    public static class Page extends Activity {
        @Override
        protected void onResume() {
            super.onResume();
            // Reported after super.onResume and, in onPause, before super.onPause, so the SDK sees
            // the page only while it is resumed.
            NeuService.onResume(this);
        }

        @Override
        protected void onPause() {
            NeuService.onPause(this);
            super.onPause();
        }
    }

    @Test
    public void pagesAndAccountAreUploadedAndKeptWhileTheCollectorIsDown() throws Exception {
        final StubServer server = StubServer.get();
        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        server.collector.down = true;
        // setup runs create, start and resume, so onResume reports the visit; the pause ends it.
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).setup();
        page.pause();
        NeuService.setAccount(page.get(), "alice", true);
        // A fixed second gives the SDK's upload time to try before the check that nothing arrived.
        Thread.sleep(1000);
        assertTrue("nothing reached the collector while it was down", server.collector.records.isEmpty());

        server.collector.down = false;
        // A second setAccount with the collector up; the wait then looks for a record carrying
        // this username.
        NeuService.setAccount(page.get(), "alice", true);
        host.until("the session kept while down", 20000, () -> session(server, "alice") != null);
        // The first Operate entry must be the page visit recorded while the collector was down.
        JsonObject visit = session(server, "alice").getAsJsonArray("Operate").get(0).getAsJsonObject();
        assertEquals("page", visit.get("type").getAsString());
        assertEquals(Page.class.getName(), visit.get("name").getAsString());
    }

    @Test
    public void shakingOpensTheCodelessSocketAndSendsTheViewTree() throws Exception {
        final StubServer server = StubServer.get();
        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Robolectric has no sensors by default; adding one lets getDefaultSensor return it and
        // the SDK listen to it.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.buildActivity(Page.class).setup();

        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Seven readings of 25 along x with rising timestamps; the test needs the SDK to count
        // this as a shake.
        for (int i = 0; i < 7; i++) {
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {25f, 0f, 0f}).setTimestamp(i).build());
        }
        host.until("the view tree", 20000, () -> !server.collector.viewTrees.isEmpty());
        JsonObject tree = server.collector.viewTrees.get(0);
        // The view tree names the app key and the Activity by canonical name, with at least one
        // view.
        assertEquals("njwlandroid", tree.get("appkey").getAsString());
        assertEquals(Page.class.getCanonicalName(), tree.getAsJsonObject("viewinfo").get("activity").getAsString());
        assertTrue(tree.getAsJsonObject("viewinfo").getAsJsonArray("views").size() > 0);
    }

    private static JsonObject session(StubServer server, String username) {
        // Holds the list's lock for the scan, because the list is filled while the test runs.
        synchronized (server.collector.records) {
            for (JsonObject record : server.collector.records) {
                if (record.has("username") && username.equals(record.get("username").getAsString())) {
                    return record;
                }
            }
        }
        return null;
    }
}

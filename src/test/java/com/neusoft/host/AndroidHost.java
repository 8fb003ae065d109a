package com.neusoft.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;

import com.neusoft.nmaf.im.ImManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Plays the part of Android for the tests and the start: creates the services the app starts or
 * binds, and runs the main looper while background work finishes.
 */
public class AndroidHost {

    private final Application app;
    /** the device's network while it is away, null while it is up */
    private NetworkInfo away;
    /** the device's network while it is slow, null while it is fast */
    private SlowNetwork slow;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /** the services the app only binds, which no start creates */
    private final Set<String> bound = new HashSet<String>();
    private int startId;
    /** how far the device's wall clock is ahead of this machine's: the time pass let go by */
    private long ahead;
    private static final long STEP_MS = 50;

    public AndroidHost(Application app) {
        this.app = app;
        renewAppContext(app);
        // the device plays any sound the app gives it (a beep, a voice message): 200 ms long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // the device's external storage is mounted and has about 4 GB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        // as on a phone, its Pictures and Download folders are under the storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // the device's address book
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // its back camera records video (DeviceRecorder): 176x144 at low quality, 1280x720 at high
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 192000, 30, 176, 144, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 4000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
        album();
        documents();
        // a fingerprint sensor with one finger enrolled, which device("finger") touches
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprintSensor().setIsHardwareDetected(true);
        fingerprintSensor().setDefaultFingerprints(1);
    }

    private ShadowFingerprintManager fingerprintSensor() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    /**
     * The device's album: three small photos of one colour each in its Pictures folder, taken a
     * day ago (red the newest), so a picture the user saves later comes first.
     */
    private static void album() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        String[] names = {"red.jpg", "green.jpg", "blue.jpg"};
        int[] colours = {0xd32f2f, 0x388e3c, 0x1976d2};
        for (int i = 0; i < names.length; i++) {
            BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[80 * 60];
            Arrays.fill(pixels, colours[i]);
            image.setRGB(0, 0, 80, 60, pixels, 0, 80);
            File file = new File(dir, names[i]);
            try {
                ImageIO.write(image, "jpg", file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            file.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L - i * 60000L);
        }
    }

    /** The device's Download folder: one document, 章程.pdf (a line of text), for another app to share (Screens.share). */
    private static void documents() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        try {
            Files.write(new File(dir, "章程.pdf").toPath(), "federation rules".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each test is a new start of the app, but in this JVM the app's copies of its context made
     * once per process (MessageUtils2's, the IM manager's) still name an earlier test's
     * Application, whose files are in another folder: a database reopened through them (the
     * recent list stored on login) would not be the one the screens read. They name this one.
     */
    private static void renewAppContext(Application app) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Class<?> type = unsafe.getClass();
            Field copy = Class.forName("com.neusoft.snap.utils.MessageUtils2", true, app.getClassLoader()).getDeclaredField("appContext");
            type.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe,
                    type.getMethod("staticFieldBase", Field.class).invoke(unsafe, copy),
                    type.getMethod("staticFieldOffset", Field.class).invoke(unsafe, copy), app);
            Field manager = ImManager.class.getDeclaredField("instance");
            manager.setAccessible(true);
            if (manager.get(null) != null) {
                Field context = ImManager.class.getDeclaredField("context");
                context.setAccessible(true);
                context.set(manager.get(null), app);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets bindService reach this service of the app as on a phone: Robolectric creates it at the
     * first bind and destroys it when its last client unbinds.
     */
    public void bindable(Class<? extends Service> serviceClass) {
        System.setProperty("robolectric.bindRealServices", "true");
        bound.add(serviceClass.getName());
    }

    /**
     * Runs each service stop and start the app asked for since the last call (a stopped service
     * is destroyed), each alarm that is due, and the main looper.
     */
    @SuppressWarnings("unchecked")
    public void step() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent = shadow.getNextStoppedService(); intent != null; intent = shadow.getNextStoppedService()) {
            ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (bound.contains(name)) {
                // Robolectric lists a bind among the starts
                continue;
            }
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // RTC alarms go by the wall clock, the others by the time since boot
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wall ? System.currentTimeMillis() + ahead : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
        // the app's clock moves on with the host's, so delayed messages come due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    /**
     * Lets this much time go by on the device at once: its clocks move on, and what falls due by
     * then (delayed messages, alarms) runs.
     */
    public void pass(Duration time) throws Exception {
        ahead += time.toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        step();
    }

    /**
     * An event of the device that the app listens for: "screen-off" (the screen goes off),
     * "unlock" (the user unlocks the phone), "finger" (the enrolled finger on the fingerprint
     * sensor), "offline" (the network goes away, and the app's open socket with it), "slow" (the
     * network passes what the app sends slowly: SlowNetwork), "online" (the network comes back,
     * fast); false for another word.
     */
    public boolean device(String event) throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ("screen-off".equals(event)) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        } else if ("unlock".equals(event)) {
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        } else if ("finger".equals(event)) {
            fingerprintSensor().authenticationSucceeds();
        } else if ("offline".equals(event) && away == null) {
            away = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            ImManager.getInstance().disconnect();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if ("slow".equals(event) && slow == null) {
            slow = new SlowNetwork();
        } else if ("online".equals(event) && (away != null || slow != null)) {
            if (slow != null) {
                slow.close();
                slow = null;
            }
            if (away != null) {
                shadowOf(connectivity).setActiveNetworkInfo(away);
                away = null;
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } else {
            return false;
        }
        return true;
    }

    /** The user grants every permission the manifest asks for. */
    public void grantPermissions() throws Exception {
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
    }

    /** Steps until the condition holds; fails after the timeout. */
    public void until(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(STEP_MS);
        }
    }
}

/*
 * Runs the app's launcher activity under Robolectric as a JUnit test and then drives it from
 * stdin. main starts that test through JUnitCore. The test starts the stub server, prepares the
 * AndroidHost (permissions and the push service) and launches through Screens, which both later
 * steps share. It then waits for the splash to leave and hands each input line to command. Each
 * command acts on the top screen and lets the app run. The session ends at end of input or as soon
 * as no screen is left.
 */
package com.neusoft.host;

import android.app.Application;
import android.app.Dialog;

import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stub.StubServer;

/**
 * The start: the stub server, then the app's launcher activity under Robolectric, driven by lines
 * on stdin (COMMANDS): what the phone's user and system give the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Printed once at start and again for any line whose verb or arguments are not recognised.
     */
    private static final String COMMANDS = "commands: screen, tap ID|TEXT, press ID|TEXT, hold ID SECONDS, type ID TEXT, back, wait [SECONDS], "
            + "home, device screen-off|unlock|finger|offline|slow|online, js NAME.method ARG..., open CLASS, share FILE";
    private Screens screens;
    private AndroidHost host;
    /**
     * Text of the last toast printed, so a screen command reports a toast only once; a new toast
     * with the same text as the last one is not reported.
     */
    private String shownToast;
    /** Log tags of the stand-ins of the apps a share goes out to (WeChat, QQ, Weibo). */
    private static final List<String> SHARE_TAGS = Arrays.asList("WXAPI", "Tencent", "WbShareHandler");
    /**
     * How many ShadowLog entries earlier screen commands have already scanned; only later entries
     * are checked against SHARE_TAGS.
     */
    private int shownLogs;

    /**
     * Lets the test run as a plain program: each failure's trace is printed and the exit code is 0
     * on success, 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Touched before any of the app runs, so the server is there for the app's first requests.
        StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        host.grantPermissions();
        // the push SDK's service, which the app binds to register with the push server
        host.bindable(CloudPushService.class);
        screens = new Screens(app, host);
        // The launcher's class name is kept to tell when the splash has been replaced on top.
        String launcher = screens.launch();
        // the launcher (the splash) moves on by itself
        for (long end = System.currentTimeMillis() + 20000; launcher.equals(screens.top().getClass().getName())
                && System.currentTimeMillis() < end; ) {
            // Polls in 200 ms steps for at most 20 s; if the splash never leaves, the session
            // still starts.
            screens.settle(200);
        }
        screens.settle(500);
        System.out.println("started " + launcher + "; " + COMMANDS);
        // UTF-8 so that non-ASCII text given to type or tap reaches the app intact.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                command(line.trim());
            } catch (Exception e) {
                // A failing command is reported and the loop goes on, so one bad line does not end
                // the session.
                System.out.println("error: " + e);
            }
            if (screens.isEmpty()) {
                // a screen that finished may still start the next one
                screens.settle(3000);
            }
            // Checked again after the 3 s settle; an app still without screens ends the test
            // normally.
            if (screens.isEmpty()) {
                System.out.println("the app has closed");
                return;
            }
        }
    }

    private void command(String line) throws Exception {
        // The limit of 3 keeps everything after the first argument whole, e.g. "type search hello
        // world" gives verb "type", key "search", text "hello world".
        String[] parts = line.split(" ", 3);
        String verb = parts[0];
        if ("screen".equals(verb)) {
            StringBuilder out = new StringBuilder("== " + screens.top().getClass().getName() + "\n");
            screens.print(screens.top().getWindow().getDecorView(), "", out);
            if (screens.popup() != null) {
                out.append("== popup\n");
                screens.print(screens.popup().getContentView(), "", out);
            }
            Dialog dialog = screens.dialog();
            if (dialog != null) {
                out.append("== dialog\n");
                screens.print(dialog.getWindow().getDecorView(), "", out);
            }
            if (!screens.outside.isEmpty()) {
                // Only the newest intent to another app is shown; older ones are dropped by the
                // clear.
                out.append("to another app: ").append(screens.outside.remove(screens.outside.size() - 1).toUri(0)).append('\n');
                screens.outside.clear();
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(shownToast)) {
                out.append("toast: ").append(toast).append('\n');
                shownToast = toast;
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (int i = shownLogs; i < logs.size(); i++) {
                if (SHARE_TAGS.contains(logs.get(i).tag)) {
                    out.append("log ").append(logs.get(i).tag).append(": ").append(logs.get(i).msg).append('\n');
                }
            }
            shownLogs = logs.size();
            System.out.print(out);
        } else if ("tap".equals(verb) && parts.length > 1) {
            // substring(4) drops "tap " so a text key with spaces stays whole, e.g. "tap Sign in"
            // looks for "Sign in".
            System.out.println(screens.tap(line.substring(4).trim()) ? "tapped" : "no such view");
        } else if ("press".equals(verb) && parts.length > 1) {
            System.out.println(screens.press(line.substring(6).trim()) ? "pressed" : "no such view");
        } else if ("hold".equals(verb) && parts.length > 2 && parts[2].matches("\\d+(\\.\\d+)?")) {
            // Seconds may be fractional: "hold btn 1.5" holds for 1500 ms; a non-numeric time
            // falls through to the help line.
            System.out.println(screens.hold(parts[1], (long) (Double.parseDouble(parts[2]) * 1000)) ? "held" : "no such view");
        } else if ("type".equals(verb) && parts.length > 1) {
            // A missing text types the empty string.
            System.out.println(screens.type(parts[1], parts.length > 2 ? parts[2] : "") ? "typed" : "no such text field");
            // the app answers what was typed (a filter, a count) as a phone runs on
            screens.settle(500);
        } else if ("back".equals(verb)) {
            screens.back();
        } else if ("wait".equals(verb)) {
            if (parts.length > 1 && parts[1].matches("\\d+")) {
                // "wait N" first moves the host's time on by N seconds; a bare "wait" only runs
                // the app for 3 s.
                host.pass(Duration.ofSeconds(Long.parseLong(parts[1])));
            }
            screens.settle(3000);
        } else if ("home".equals(verb)) {
            screens.leaveAndReturn();
        } else if ("device".equals(verb) && parts.length > 1) {
            System.out.println(host.device(parts[1]) ? "done" : "device: screen-off, unlock, finger, offline (while online), slow (while fast), online (while offline or slow)");
            screens.settle(1000);
        } else if ("js".equals(verb) && parts.length > 1) {
            System.out.println(screens.js(parts[1], parts.length > 2 ? parts[2] : "") ? "called" : "no such page method");
        } else if ("open".equals(verb) && parts.length > 1) {
            System.out.println(screens.open(parts[1]) ? "opened" : "no such screen");
        } else if ("share".equals(verb) && parts.length > 1) {
            System.out.println(screens.share(line.substring(6).trim()) ? "shared" : "no such file to share");
        } else if (!line.isEmpty()) {
            System.out.println(COMMANDS);
        }
    }
}

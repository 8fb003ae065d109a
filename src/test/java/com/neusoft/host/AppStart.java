package com.neusoft.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

/**
 * The start: the stub server, then the app's launcher activity under Robolectric, driven by lines
 * on stdin: screen, tap ID|TEXT, type ID TEXT, back, wait. Each activity the app starts is
 * followed; a finished one goes back to the one below it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private Application app;
    private AndroidHost host;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer.get();
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        host.grantPermissions();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launch(launcher.setClassName(app, info.activityInfo.name));
        settle(1000);
        System.out.println("started " + info.activityInfo.name + "; commands: screen, tap ID|TEXT, type ID TEXT, back, wait");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                command(line.trim());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            if (stack.isEmpty()) {
                System.out.println("the app has closed");
                return;
            }
        }
    }

    private void command(String line) throws Exception {
        String[] parts = line.split(" ", 3);
        String verb = parts[0];
        if ("screen".equals(verb)) {
            Activity activity = top();
            System.out.println("== " + activity.getClass().getName());
            print(activity.getWindow().getDecorView(), "");
        } else if ("tap".equals(verb) && parts.length > 1) {
            View view = find(line.substring(4).trim());
            if (view == null) {
                System.out.println("no such view");
            } else {
                System.out.println(view.performClick() ? "tapped" : "tapped (no click handler)");
                settle(1000);
            }
        } else if ("type".equals(verb) && parts.length > 2) {
            View view = find(parts[1]);
            if (view instanceof EditText) {
                ((EditText) view).setText(parts[2]);
                System.out.println("typed");
            } else {
                System.out.println("no such text field");
            }
        } else if ("back".equals(verb)) {
            top().onBackPressed();
            settle(1000);
        } else if ("wait".equals(verb)) {
            settle(3000);
        } else if (!line.isEmpty()) {
            System.out.println("commands: screen, tap ID|TEXT, type ID TEXT, back, wait");
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the app for about ms: looper, services, started and finished activities. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            host.step();
            Intent next = null;
            for (ActivityController<? extends Activity> controller : stack) {
                Intent started = shadowOf(controller.get()).getNextStartedActivity();
                next = started != null ? started : next;
            }
            Intent fromApp = shadowOf(app).getNextStartedActivity();
            next = fromApp != null ? fromApp : next;
            if (next != null && next.getComponent() != null) {
                launch(next);
                continue;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    stack.remove(i);
                    if (i == stack.size() && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().start().resume();
                    }
                }
            }
            Thread.sleep(50);
        }
    }

    private View find(String key) {
        return find(top().getWindow().getDecorView(), key);
    }

    private View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || (view instanceof TextView && key.equals(String.valueOf(((TextView) view).getText())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
        if (id != null || !text.isEmpty()) {
            System.out.println(indent + (id == null ? "-" : id) + " " + view.getClass().getSimpleName()
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}

package com.neusoft.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

/**
 * The screens the user sees, for the start and the tests: the launcher activity and each activity
 * the app starts after it; a finished one goes back to the one below it. Views are found by id
 * name or text, in a dialog over the screen first.
 */
public class Screens {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<Activity, Intent> resultRequests = new HashMap<Activity, Intent>();
    private final Application app;
    private final AndroidHost host;

    public Screens(Application app, AndroidHost host) {
        this.app = app;
        this.host = host;
    }

    /** Opens the manifest's launcher activity; its class name. */
    public String launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launch(launcher.setClassName(app, info.activityInfo.name));
        return info.activityInfo.name;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        boolean forResult = false;
        if (!stack.isEmpty()) {
            for (IntentForResult started = shadowOf(top()).getNextStartedActivityForResult(); started != null;
                    started = shadowOf(top()).getNextStartedActivityForResult()) {
                if (started.intent.filterEquals(intent)) {
                    forResult = started.requestCode >= 0;
                    break;
                }
            }
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (forResult) {
            resultRequests.put(top(), intent);
        }
    }

    /** Hands a finished activity's result to the one below, when that one asked for it. */
    private void deliverResult(Activity finished, int below) {
        Intent request = resultRequests.remove(finished);
        if (request != null && below >= 0) {
            shadowOf(stack.get(below).get()).receiveResult(request, shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
    }

    /** Runs the app for about ms: looper, services, started and finished activities. */
    public void settle(long ms) throws Exception {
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
                    deliverResult(controller.get(), i - 1);
                    if (i == stack.size() && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().start().resume();
                    }
                }
            }
            Thread.sleep(50);
        }
    }

    /** Taps the view and lets the app answer; false when there is no such view. */
    public boolean tap(String key) throws Exception {
        View view = find(key);
        if (view == null) {
            return false;
        }
        click(view);
        settle(1000);
        return true;
    }

    /** The view's own click, else the nearest enclosing one's: a row's listener or its list's item click. */
    private static void click(View view) {
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.hasOnClickListeners() || (at == view && at.isClickable())) {
                at.performClick();
                return;
            }
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /** Types into the text field; false when there is no such field. */
    public boolean type(String key, String text) {
        View view = find(key);
        if (!(view instanceof EditText)) {
            return false;
        }
        ((EditText) view).setText(text);
        return true;
    }

    public void back() throws Exception {
        top().onBackPressed();
        settle(1000);
    }

    /** The newest dialog showing over the current screen, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == top() ? dialog : null;
    }

    /** In a showing dialog first, then on the screen. */
    public View find(String key) {
        Dialog dialog = dialog();
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), key) : null;
        return found != null ? found : find(top().getWindow().getDecorView(), key);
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

    /** The visible views under view: "id Class \"text\"", indented by depth. */
    public void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
        if (id != null || !text.isEmpty()) {
            out.append(indent).append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName())
                    .append(text.isEmpty() ? "" : " \"" + text + "\"").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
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

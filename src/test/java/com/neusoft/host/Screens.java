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
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens the user sees, for the start and the tests: the launcher activity and each activity
 * the app starts after it; a finished one goes back to the one below it. Views are found by id
 * name or text, in a dialog over the screen first.
 */
public class Screens {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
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
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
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
                    if (i == stack.size() && !stack.isEmpty()) {
                        giveResult(controller, stack.get(stack.size() - 1).get());
                        stack.get(stack.size() - 1).restart().start().resume();
                    }
                }
            }
            Thread.sleep(50);
        }
    }

    /** The finished activity's result to the one that started it for a result. */
    private static void giveResult(ActivityController<? extends Activity> finished, Activity below) {
        try {
            shadowOf(below).receiveResult(finished.get().getIntent(), shadowOf(finished.get()).getResultCode(),
                    shadowOf(finished.get()).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
    }

    /** Taps the view and lets the app answer; false when there is no such view. */
    public boolean tap(String key) throws Exception {
        View view = find(key);
        if (view == null) {
            return false;
        }
        tapInside(view);
        settle(1000);
        return true;
    }

    /**
     * As a finger on the view: a clickable view takes the click; else the nearest parent with a
     * click listener, or the list row it lies in gets an item click.
     */
    private static void tapInside(View view) {
        for (View row = view; !view.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.hasOnClickListeners()) {
                row.performClick();
                return;
            } else if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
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

    /** The newest popup window showing, or null. */
    public PopupWindow popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** In a showing popup window or dialog first, then on the screen. */
    public View find(String key) {
        Dialog dialog = dialog();
        View found = popup() != null ? find(popup().getContentView(), key) : null;
        found = found == null && dialog != null ? find(dialog.getWindow().getDecorView(), key) : found;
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

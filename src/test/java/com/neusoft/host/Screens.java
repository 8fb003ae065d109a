package com.neusoft.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens the user sees, for the start and the tests: the launcher activity and each activity
 * the app starts after it; a finished one goes back to the one below it, with its result when one
 * was asked for. Views are found by id name or text, in a dialog over the screen first; a link
 * inside a text by its words.
 */
public class Screens {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /** the request code each screen of the stack was started for, -1 when no result is wanted */
    private final List<Integer> requestCodes = new ArrayList<Integer>();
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
        int requestCode = -1;
        if (!stack.isEmpty()) {
            for (IntentForResult started = shadowOf(top()).getNextStartedActivityForResult(); started != null;
                    started = shadowOf(top()).getNextStartedActivityForResult()) {
                if (started.intent == intent) {
                    requestCode = started.requestCode;
                    break;
                }
            }
            stack.get(stack.size() - 1).pause().stop();
        }
        requestCodes.add(requestCode);
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the app for about ms: looper, services, started and finished activities. */
    public void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            host.step();
            keyboard();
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
                    int requestCode = requestCodes.remove(i);
                    if (i == stack.size() && !stack.isEmpty() && requestCode != -1) {
                        shadowOf(top()).callOnActivityResult(requestCode, shadowOf(controller.get()).getResultCode(),
                                shadowOf(controller.get()).getResultIntent());
                    }
                    if (i == stack.size() && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().start().resume();
                    }
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * The soft keyboard, as a window that resizes for it shows it: while the app has it shown,
     * the screen's content loses the lower third of its height.
     */
    private void keyboard() {
        InputMethodManager input = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        View content = top().findViewById(android.R.id.content);
        int height = shadowOf(input).isSoftInputVisible() ? top().getWindow().getDecorView().getHeight() / 3 : 0;
        if (content != null && content.getPaddingBottom() != height) {
            content.setPadding(0, 0, 0, height);
        }
    }

    /** Taps the view and lets the app answer; false when there is no such view. */
    public boolean tap(String key) throws Exception {
        View view = find(key);
        if (view == null) {
            return tapLink(top().getWindow().getDecorView(), key);
        }
        click(view);
        settle(1000);
        return true;
    }

    /** Taps the link (a clickable span, such as a #topic# or an @name) with this text; false when none shows. */
    private boolean tapLink(View view, String key) throws Exception {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (key.equals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())) {
                    link.onClick(view);
                    settle(1000);
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapLink(((ViewGroup) view).getChildAt(i), key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like a touch: the view, or else the nearest clickable view around it; a row of a list
     * that takes no clicks of its own is the list's item click.
     */
    private void click(View view) {
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.hasOnClickListeners() || target.isClickable()) {
                target.performClick();
                return;
            }
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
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
        // the cursor ends after the typed text, as when typing
        ((EditText) view).setSelection(((EditText) view).length());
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

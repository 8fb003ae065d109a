package com.neusoft.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens the user sees, for the start and the tests: the launcher activity and each activity
 * the app starts after it; a finished one goes back to the one below it, with its result when one
 * was asked for. Views are found by id name, text or description (a picture), in a dialog over
 * the screen first; a link inside a text by its words.
 */
public class Screens {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /** the intent that started each activity of the stack */
    private final List<Intent> intents = new ArrayList<Intent>();
    /** intents the app sent to other apps (a browser, a dialer...), oldest first */
    public final List<Intent> outside = new ArrayList<Intent>();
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

    /**
     * Opens the app's screen of this class (its name, or its simple name), as the part of the larger
     * program that starts it would; false when the manifest has no such activity.
     */
    public boolean open(String name) throws Exception {
        for (ActivityInfo activity : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (activity.name.equals(name) || activity.name.endsWith("." + name)) {
                launch(new Intent().setClassName(app, activity.name));
                settle(1000);
                return true;
            }
        }
        return false;
    }

    private void launch(Intent intent) throws Exception {
        if (reuse(intent)) {
            return;
        }
        launch(intent, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
    }

    private void launch(Intent intent, Class<? extends Activity> type) throws Exception {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        intents.add(intent);
        stack.add(Robolectric.buildActivity(type, new Intent(intent).setClass(app, type)).setup());
        showSurfaces(top().getWindow().getDecorView());
    }

    /**
     * Another app shares a file of the device with the app (ACTION_SEND with the file's URI and
     * type, to the manifest's activity that takes it): a picture of the album or a document of the
     * Download folder, by its name; false when there is no such file or no activity takes it.
     */
    public boolean share(String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file = file.exists() ? file : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        Intent send = new Intent(Intent.ACTION_SEND).setType(URLConnection.guessContentTypeFromName(name)).setPackage(app.getPackageName());
        send.setClipData(ClipData.newRawUri("", Uri.fromFile(file)));
        ResolveInfo info = app.getPackageManager().resolveActivity(send, 0);
        if (!file.exists() || info == null) {
            return false;
        }
        launch(send.setClassName(app, info.activityInfo.name));
        settle(2000);
        return true;
    }

    /** A request to the system's picture picker (pick or get content of an image), which the device's album answers. */
    private static boolean picksPicture(Intent intent) {
        boolean image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(intent.getData())
                || (intent.getType() != null && intent.getType().startsWith("image/"));
        return image && (Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction()));
    }

    /**
     * A singleTask activity already in the stack takes the intent in onNewIntent; the activities
     * above it finish. False when a new instance is to start.
     */
    private boolean reuse(Intent intent) throws Exception {
        if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
            return false;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            for (int top = stack.size() - 1; top > i; top--) {
                ActivityController<? extends Activity> above = stack.remove(top);
                intents.remove(top);
                (top == stack.size() ? above.pause().stop() : above).destroy();
            }
            stack.get(i).newIntent(intent).restart().start().resume();
            return true;
        }
        return false;
    }

    /** The window's surfaces are made, as when it shows: each SurfaceView's callbacks hear of it. */
    private static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Runs the app for about ms: looper, services, started and finished activities. */
    public void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // an empty stack goes on to the end: a screen that finished may still start the next one
        while (System.currentTimeMillis() < end) {
            host.step();
            if (!stack.isEmpty()) {
                keyboard();
            }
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
            if (next != null && picksPicture(next)) {
                launch(next, DeviceAlbum.class);
                continue;
            }
            if (next != null) {
                outside.add(next);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    stack.remove(i);
                    Intent started = intents.remove(i);
                    if (i > 0) {
                        returnResult(stack.get(i - 1).get(), started, controller.get());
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

    /** Hands the finished activity's result to the one that started it for a result. */
    private static void returnResult(Activity caller, Intent started, Activity finished) {
        try {
            shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (NullPointerException notForResult) {
            // it was started without a request code: no result goes back
        }
    }

    /**
     * Taps the view (or, for a text in a list row, the row that takes the tap) and lets the app
     * answer; false when there is no such view.
     */
    public boolean tap(String key) throws Exception {
        View view = find(key);
        if (view == null) {
            return tapLink(top().getWindow().getDecorView(), key);
        }
        click(view);
        settle(1000);
        return true;
    }

    /**
     * Presses the view long: its long click, or the long click of the nearest view around it that
     * takes one, or a list row's item long click; false when there is no such view.
     */
    public boolean press(String key) throws Exception {
        View view = find(key);
        if (view == null) {
            return false;
        }
        View target = view;
        while (!target.isLongClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        // a list row's long click reaches the list, which calls its item long click
        (target.isLongClickable() || target.getParent() instanceof AdapterView ? target : view).performLongClick();
        settle(1000);
        return true;
    }

    /** Holds a finger on the view for ms, then lifts it; false when there is no such view. */
    public boolean hold(String key, long ms) throws Exception {
        View view = find(key);
        if (view == null) {
            return false;
        }
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        settle(1000);
        return true;
    }

    /**
     * Does what the current page's script does: calls the method (NAME.method) of the JavaScript
     * interface the screen's WebView was given, with the words of args as its string arguments,
     * the last taking the rest; false when no page has that interface and method.
     */
    public boolean js(String call, String args) throws Exception {
        String[] names = call.split("\\.", 2);
        Object bridge = names.length == 2 ? javascriptInterface(top().getWindow().getDecorView(), names[0]) : null;
        for (Method method : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
            if (method.getName().equals(names[1]) && method.isAnnotationPresent(JavascriptInterface.class)) {
                int count = method.getParameterTypes().length;
                method.invoke(bridge, (Object[]) (count == 0 ? new String[0] : args.split(" ", count)));
                settle(1000);
                return true;
            }
        }
        return false;
    }

    private static Object javascriptInterface(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getJavascriptInterface(name);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Object found = javascriptInterface(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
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
     * Clicks the view, or the nearest view around it that listens for clicks (a list row's
     * layout), or the list row itself as an item click.
     */
    private void click(View view) {
        for (View target = view; ; target = (View) target.getParent()) {
            if (target.hasOnClickListeners() || (target == view && view.isClickable())) {
                target.performClick();
                return;
            }
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            if (!(target.getParent() instanceof View)) {
                view.performClick();
                return;
            }
        }
    }

    /**
     * Types into the text field (a search field, IME action search, is then submitted, as with the
     * keyboard's search key); sets a date picker to a date (2027-01-15) or a time picker to a time
     * (09:30); on another view, draws the digits 1-9 as the dots of a 3x3 grid (a pattern lock) in
     * one stroke and lets the app answer. False when there is no such view.
     */
    public boolean type(String key, String text) throws Exception {
        View view = find(key);
        String[] parts = text.split("[-:]");
        if (view instanceof DatePicker && text.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            ((DatePicker) view).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            return true;
        }
        if (view instanceof TimePicker && text.matches("\\d{1,2}:\\d{2}")) {
            ((TimePicker) view).setHour(Integer.parseInt(parts[0]));
            ((TimePicker) view).setMinute(Integer.parseInt(parts[1]));
            return true;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            field.requestFocus();
            shadowOf(top()).setCurrentFocus(field);
            field.setText(text);
            // the cursor ends after the typed text, as when typing
            field.setSelection(field.length());
            if ((field.getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH) {
                field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                settle(1000);
            }
            return true;
        }
        if (view == null || !text.matches("[1-9]+")) {
            return false;
        }
        float cell = Math.min(view.getWidth() - view.getPaddingLeft() - view.getPaddingRight(),
                view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < text.length(); i++) {
            int dot = text.charAt(i) - '1';
            float x = view.getPaddingLeft() + cell * (dot % 3) + cell / 2;
            float y = view.getPaddingTop() + cell * (dot / 3) + cell / 2;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == text.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        settle(1000);
        return true;
    }

    /** The app goes to the background (another app shows) and comes back to the current screen. */
    public void leaveAndReturn() throws Exception {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(manager).setProcesses(java.util.Collections.singletonList(process));
        ActivityController<? extends Activity> current = stack.get(stack.size() - 1);
        current.pause().stop();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        current.restart().start().resume();
        settle(500);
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
        return activity(dialog.getContext()) == top() ? dialog : null;
    }

    /** The newest popup window showing over the current screen, or null. */
    public PopupWindow popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing() || popup.getContentView() == null) {
            return null;
        }
        Context owner = activity(popup.getContentView().getContext());
        return owner == top() || !(owner instanceof Activity) ? popup : null;
    }

    private static Context activity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The first view of this type on the screen (a picker's grid, say), or null. */
    public <T extends View> T first(Class<T> type) {
        return first(top().getWindow().getDecorView(), type);
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** In a showing popup or dialog first, then on the screen. */
    public View find(String key) {
        PopupWindow popup = popup();
        View found = popup != null ? find(popup.getContentView(), key) : null;
        Dialog dialog = dialog();
        found = found == null && dialog != null ? find(dialog.getWindow().getDecorView(), key) : found;
        return found != null ? found : find(top().getWindow().getDecorView(), key);
    }

    private View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || (view instanceof TextView && key.equals(String.valueOf(((TextView) view).getText())))
                || key.equals(String.valueOf(view.getContentDescription()))) {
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
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText())
                : view instanceof WebView ? page(shadowOf((WebView) view))
                : view.getContentDescription() != null ? view.getContentDescription().toString() : "";
        if (id != null || !text.isEmpty()) {
            out.append(indent).append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName())
                    .append(text.isEmpty() ? "" : " \"" + text + "\"")
                    .append(view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " checked" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    /** What a WebView shows: the URL it loaded, or else the text of the page it was given (its HTML without tags), on one line. */
    private static String page(ShadowWebView web) {
        if (web.getLastLoadedUrl() != null || web.getLastLoadDataWithBaseURL() == null) {
            return String.valueOf(web.getLastLoadedUrl());
        }
        return web.getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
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

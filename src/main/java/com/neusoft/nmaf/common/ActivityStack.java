package com.neusoft.nmaf.common;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, oldest first; each screen adds itself when created and removes itself
 * when destroyed.
 */
public class ActivityStack {

    private static ActivityStack instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The open screens, oldest first, as a copy the caller may change while finishing them. */
    public synchronized List<Activity> getActivities() {
        return new ArrayList<Activity>(activities);
    }

    /** The newest open screen, null when none is open. */
    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * Finishes the open screens: all of them when includeTop, else all but the newest. Screens
     * started after this call (such as the login screen opened just before) are not yet on the
     * stack and stay.
     */
    public synchronized void finishAll(Context context, boolean includeTop) {
        List<Activity> toFinish = new ArrayList<Activity>(activities);
        if (!includeTop && !toFinish.isEmpty()) {
            toFinish.remove(toFinish.size() - 1);
        }
        for (Activity activity : toFinish) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
            activities.remove(activity);
        }
    }
}

package com.neusoft.snap.activities.im;

import android.app.Activity;

import com.neusoft.snap.vo.SelectBaseVO;

import java.util.List;

/**
 * Receives the contacts confirmed in the member picker (see SelectHelper.notifySelected), with
 * the picker screens opened for the pick, oldest first, which the receiver closes when done.
 */
public abstract class ImSelectCallback {

    public abstract void onSelected(List<SelectBaseVO> selected, List<Activity> activities);

    /**
     * The screen on top: the last of the list, null for an empty or null list.
     */
    public Activity getTopActivity(List<Activity> activities) {
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        return activities.get(activities.size() - 1);
    }

    /**
     * Closes the screens, top first, and empties the list.
     */
    public void finishActivities(List<Activity> activities) {
        if (activities != null) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                activities.get(i).finish();
            }
            activities.clear();
        }
    }
}

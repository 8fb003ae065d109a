package com.neusoft.snap.utils.badge;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

/**
 * Sets the number on the app's launcher icon for one family of launchers.
 */
public interface BadgeProvider {

    /**
     * @param notification  the notification the count belongs to, or null
     * @param componentName the app's launch activity
     */
    void sendBadge(Context context, Notification notification, ComponentName componentName, int badgeCount)
            throws ShortcutBadgeException;

    /**
     * Package names of the home apps this provider serves.
     */
    List<String> getSupportedLaunchers();
}

package com.neusoft.snap.utils.badge.vendors;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;

import com.neusoft.snap.utils.badge.BadgeProvider;

import java.util.Collections;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

/**
 * The fallback for home apps no other provider names: the common badge-count broadcast that
 * many launchers listen for, sent by ShortcutBadger.
 */
public class DefaultBadger implements BadgeProvider {

    @Override
    public void sendBadge(Context context, Notification notification, ComponentName componentName, int badgeCount)
            throws ShortcutBadgeException {
        new me.leolin.shortcutbadger.impl.DefaultBadger().executeBadge(context, componentName, badgeCount);
    }

    @Override
    public List<String> getSupportedLaunchers() {
        return Collections.emptyList();
    }
}

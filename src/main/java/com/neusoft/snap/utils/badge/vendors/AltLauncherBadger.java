/*
 * Sets the number on the launcher icon through the ShortcutBadger library, which itself picks the
 * badge protocol of the current home app, and reports the home app packages that the library
 * badgers listed here cover. Sending never reads that list, so the list only tells callers which
 * launchers this provider claims.
 */
package com.neusoft.snap.utils.badge.vendors;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;

import com.neusoft.snap.utils.badge.BadgeProvider;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.Badger;
import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;
import me.leolin.shortcutbadger.impl.AdwHomeBadger;
import me.leolin.shortcutbadger.impl.ApexHomeBadger;
import me.leolin.shortcutbadger.impl.AsusHomeBadger;
import me.leolin.shortcutbadger.impl.EverythingMeHomeBadger;
import me.leolin.shortcutbadger.impl.HuaweiHomeBadger;
import me.leolin.shortcutbadger.impl.LGHomeBadger;
import me.leolin.shortcutbadger.impl.NewHtcHomeBadger;
import me.leolin.shortcutbadger.impl.NovaHomeBadger;
import me.leolin.shortcutbadger.impl.OPPOHomeBader;
import me.leolin.shortcutbadger.impl.SamsungHomeBadger;
import me.leolin.shortcutbadger.impl.SonyHomeBadger;
import me.leolin.shortcutbadger.impl.VivoHomeBadger;
import me.leolin.shortcutbadger.impl.ZukHomeBadger;

/**
 * The other vendors' home apps (Huawei, Samsung, Sony, HTC, LG, OPPO, vivo, Nova, Apex, ADW ...),
 * whose badge protocols ShortcutBadger speaks. ShortcutBadger picks the one of the current home
 * app itself.
 */
public class AltLauncherBadger implements BadgeProvider {

    @Override
    public void sendBadge(Context context, Notification notification, ComponentName componentName, int badgeCount)
            throws ShortcutBadgeException {
        // Only the context and count are passed on; the notification and component name go unused,
        // and a library failure reaches the caller as ShortcutBadgeException.
        ShortcutBadger.applyCountOrThrow(context, badgeCount);
    }

    @Override
    public List<String> getSupportedLaunchers() {
        // Each call builds fresh badger instances only to read their package lists, and returns
        // their concatenation in this order as a new list.
        Badger[] badgers = {new AdwHomeBadger(), new ApexHomeBadger(), new AsusHomeBadger(),
                new EverythingMeHomeBadger(), new HuaweiHomeBadger(), new LGHomeBadger(),
                new NewHtcHomeBadger(), new NovaHomeBadger(), new OPPOHomeBader(),
                new SamsungHomeBadger(), new SonyHomeBadger(), new VivoHomeBadger(), new ZukHomeBadger()};
        List<String> launchers = new ArrayList<String>();
        for (Badger badger : badgers) {
            launchers.addAll(badger.getSupportLaunchers());
        }
        return launchers;
    }
}

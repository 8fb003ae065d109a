/*
 * Sets the badge on MIUI V6 to V8 by writing the count into the notification's extraNotification
 * object through reflection and reposting it. In every other case it falls back to an
 * APPLICATION_MESSAGE_UPDATE broadcast. BadgeHelper picks it when the home launcher is in
 * getSupportedLaunchers or the manufacturer is Xiaomi.
 */
package com.neusoft.snap.utils.badge.vendors;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.SystemPropertyUtils;
import com.neusoft.snap.utils.badge.BadgeProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Implements the MIUI badge for MIUI V6, V7, V8.
 */
public class XiaomiBadger implements BadgeProvider {
    @Override
    public void sendBadge(Context context, Notification notification, ComponentName componentName, int badgeCount) {
        // Stays false unless one MIUI branch completes, so all of these reach the broadcast:
        // non-Xiaomi devices, other MIUI versions, a null notification with a non-zero count, and
        // reflection failures caught below.
        boolean handled = false;
        //使用返回成功与否标志，判断是否执行默认方式
        try {
            String manufacturer = Build.MANUFACTURER;
            if (StringUtils.isEqual("Xiaomi", manufacturer)) {
                //获得小米的UI版本
                String version = SystemPropertyUtils.getProperty("ro.miui.ui.version.name");
                //仅处理 V6、V7、V8 版本
                List<String> versionList = Arrays.asList("V6", "V7", "V8");
                if (versionList.contains(version)) {
                    if (notification != null) {
                        // Reads a field of the notification object and calls its
                        // setMessageCount(int); where these members are absent the reflection
                        // throws, the exception is printed and handled stays false.
                        Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
                        miuiNotification.getClass().getDeclaredMethod("setMessageCount",
                                int.class).invoke(miuiNotification, badgeCount);
                        NotificationManager manager = (NotificationManager)
                                context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Reposts under id 0, which replaces any notification this app already
                        // shows with that id.
                        manager.notify(0, notification);
                        handled = true;
                    } else if (badgeCount == 0) {
                        //如果传过来的notification为null，且角标等于0，清除角标。
                        ClickUtils.clearBadge();
                        handled = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //如果未执行小米的角标方式，则执行默认方式
        if (!handled) {
            Intent localIntent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            // The component is sent as package/class, e.g. com.example.app/com.example.app.Main.
            localIntent.putExtra("android.intent.extra.update_application_component_name", componentName.getPackageName()
                    + "/" + componentName.getClassName());
            // A count of 0 is sent as an empty string and any other count as its digits, e.g. 5
            // becomes "5".
            localIntent.putExtra("android.intent.extra.update_application_message_text", String.valueOf(
                    badgeCount == 0 ? "" : badgeCount));
            context.sendBroadcast(localIntent);
        }
    }

    /**
     * 适用于小米的launcher
     *
     * @return the list of supported launcher packages.
     */
    @Override
    public List<String> getSupportedLaunchers() {
        // BadgeHelper compares the default home launcher's package name against this list to
        // choose this provider.
        return Arrays.asList(
                "com.miui.miuilite",
                "com.miui.home",
                "com.miui.miuihome",
                "com.miui.miuihome2",
                "com.miui.mihome",
                "com.miui.mihome2");
    }
}

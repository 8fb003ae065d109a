/*
 * Updates the app icon badge through one BadgeProvider, chosen on first use from the device's
 * current home launcher. updateBadge calls initProvider lazily; initProvider also caches the app's
 * launch component. updateBadge then passes the notification, that component and the count to the
 * provider. tryUpdateBadge wraps this and turns a ShortcutBadgeException into a logged false. The
 * chosen provider and component are static and kept for the life of the process, so the first
 * selection decides every later update.
 */
package com.neusoft.snap.utils.badge;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.neusoft.snap.utils.badge.vendors.AltLauncherBadger;
import com.neusoft.snap.utils.badge.vendors.DefaultBadger;
import com.neusoft.snap.utils.badge.vendors.XiaomiBadger;

import me.leolin.shortcutbadger.ShortcutBadgeException;

import java.util.LinkedList;
import java.util.List;

/**
 * 对各个手机厂商角标做适应
 */
public final class BadgeHelper {

    private BadgeHelper() {
    }

    private static final String tag = BadgeHelper.class.getSimpleName();
    private static BadgeProvider provider;
    /**
     * initProvider checks these classes in insertion order, and the first one whose supported
     * launchers include the current home package wins, so Xiaomi is tried before AltLauncher.
     */
    private static final List<Class<? extends BadgeProvider>> providerClasses = new LinkedList<>();
    private static ComponentName launchComponent;

    static {
        providerClasses.add(XiaomiBadger.class);
        providerClasses.add(AltLauncherBadger.class);
    }

    /**
     * 执行角标更新操作，不抛出异常
     *
     * @param context       上下文
     * @param notification  系统通知
     * @param numberToShown 更新至角标上的数字
     * @return 是否更新成功
     */
    public static boolean tryUpdateBadge(Context context, Notification notification, int numberToShown) {
        try {
            updateBadge(context, notification, numberToShown);
        } catch (ShortcutBadgeException e) {
            Log.e(tag, "Unable to execute badge:" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * @param context       上下文
     * @param notification  系统通知
     * @param numberToShown 更新至角标上的数字
     * @throws ShortcutBadgeException 更新失败将会抛出异常
     */
    public static void updateBadge(Context context, Notification notification, int numberToShown) throws ShortcutBadgeException {
        // Once set, provider is never reset here, so a launcher switched after the first update is
        // not noticed.
        if (provider == null) {
            initProvider(context);
        }
        try {
            provider.sendBadge(context, notification, launchComponent, numberToShown);
        } catch (Throwable th) {
            // Any Throwable from the provider, including runtime errors, is rethrown as
            // ShortcutBadgeException carrying only its message text.
            throw new ShortcutBadgeException("Unable to execute badge:" + th.getMessage());
        }
    }

    /**
     * 根据当前桌面选择角标实现
     */
    private static void initProvider(Context context) {
        // This runs outside the try below, so an exception here escapes initProvider without
        // falling back to DefaultBadger.
        launchComponent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
        try {
            final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the activity that answers the HOME intent, which is the default launcher;
            // its package name is what the providers' supported-launcher lists are matched
            // against.
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
            String launcherPackageName = resolveInfo.activityInfo.packageName;
            PackageInfo pi = context.getPackageManager().getPackageInfo(launcherPackageName, 0);
            String info = pi.packageName + "  " + pi.versionName + "  " + pi.versionName;
            Log.d(tag, info);
            /**
             * 遍历需要修改角标的品牌厂商，生成角标类型的实例。
             */
            for (Class<? extends BadgeProvider> providerClass : providerClasses) {
                // newInstance needs an accessible no-arg constructor; if it throws, control jumps
                // to the catch, skipping the Xiaomi manufacturer check, and DefaultBadger is used.
                BadgeProvider candidate = providerClass.newInstance();
                if (candidate.getSupportedLaunchers().contains(launcherPackageName)) {
                    BadgeHelper.provider = candidate;
                    break;
                }
            }
            //对小米的特殊处理
            if (BadgeHelper.provider == null && Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                BadgeHelper.provider = new XiaomiBadger();
                return;
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        // Covers both no match on a non-Xiaomi device and any exception caught above, so provider
        // is never null once initProvider returns normally.
        if (BadgeHelper.provider == null) {
            BadgeHelper.provider = new DefaultBadger();
        }
    }
}

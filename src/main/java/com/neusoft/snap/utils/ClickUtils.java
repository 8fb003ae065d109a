package com.neusoft.snap.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.util.RegexPatterns;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.util.AppContextHolder;
import com.neusoft.snap.utils.badge.BadgeHelper;
import com.neusoft.snap.vo.PersonalSettingVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

/**
 * Small device and UI helpers shared by the screens.
 */
public class ClickUtils {

    /**
     * Two clicks closer than this count as one.
     */
    private static final long FAST_CLICK_INTERVAL = 500;

    private static final String PUSH_CHANNEL_ID = "push_message";

    private static long lastClickTime;

    /**
     * The device's ANDROID_ID, "" when the system has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The folder downloads go to: the app's external download folder, else its files folder.
     */
    public static String getDownloadDir() {
        Context context = AppContextHolder.getInstance().getContext();
        File dir = context.getExternalFilesDir("download");
        return (dir != null ? dir : new File(context.getFilesDir(), "download")).getAbsolutePath();
    }

    /**
     * True when the previous click was less than half a second ago; otherwise this click is
     * remembered and false is returned.
     */
    public static boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Forgets the last click, so the next one is never taken as a double click.
     */
    public static void resetClickTime() {
        lastClickTime = 0;
    }

    /**
     * Drops the image at the URL from the image loader's memory and disk caches, so the next
     * display downloads it again (used after an avatar changed).
     */
    public static void refreshImageCache(String url) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
    }

    public static void loadImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public static void showSoftInput(Context context, View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the app's main process is the foreground process.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * The name of the process with the pid, null when it is not running.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    /**
     * The app's version name, "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The device type the servers know this client by.
     */
    public static String getDeviceType() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMobileMode() {
        return Build.MODEL;
    }

    /**
     * True when the text holds a web address; such text is sent as a URL message.
     */
    public static boolean containsUrl(String text) {
        return text != null && RegexPatterns.URL_PATTERN.matcher(text).find();
    }

    /**
     * Sound and vibration for a new message, as the user's message settings allow.
     */
    public static void playNewMessageAlert() {
        Context context = AppContextHolder.getInstance().getContext();
        PersonalSettingVO setting = UserConfigManager.getInstance().getPersonalSetting();
        if (setting.isAcceptNewMsgSound()) {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
        if (setting.isAcceptNewMsgVibrate()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(300);
            }
        }
    }

    /**
     * Shows a push message. In the background its content becomes a notification that opens the
     * main screen (with the conference extras it reads); the launcher badge is set to the pushed
     * count either way.
     */
    public static void showPushNotification(PushMessageInfo info, boolean foreground) {
        Context context = AppContextHolder.getInstance().getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        if (!foreground && info.getContent() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent intent = new Intent();
            intent.setClassName(context, "com.neusoft.snap.activities.MainTabActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("conferenceId", info.getConferenceId());
            intent.putExtra("conferenceType", info.getConferenceType());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notification = new NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(info.getContent())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            // Id 0, the one the MIUI badger posts the notification under.
            manager.notify(0, notification);
        }
        BadgeHelper.tryUpdateBadge(context, notification, info.getBadge());
    }

    /**
     * Clears the launcher badge of launchers that count notifications, by removing them.
     */
    public static void clearBadge() {
        Context context = AppContextHolder.getInstance().getContext();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * A push message as the push receivers read it from the pushed JSON.
     */
    public static class PushMessageInfo {
        private String content;
        private String type;
        private String sender;
        private String conferenceId;
        private String conferenceType;
        private int badge;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSender() {
            return sender;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public String getConferenceId() {
            return conferenceId;
        }

        public void setConferenceId(String conferenceId) {
            this.conferenceId = conferenceId;
        }

        public String getConferenceType() {
            return conferenceType;
        }

        public void setConferenceType(String conferenceType) {
            this.conferenceType = conferenceType;
        }

        public int getBadge() {
            return badge;
        }

        public void setBadge(int badge) {
            this.badge = badge;
        }
    }
}

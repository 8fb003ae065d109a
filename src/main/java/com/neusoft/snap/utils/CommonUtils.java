/*
 * Static helpers for app screens. They format byte sizes and the current time, show a one-button
 * tip dialog, round numbers and format voice lengths, read the app's label and dim an activity
 * window. None of them keep state between calls.
 */
package com.neusoft.snap.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.artnchina.njwl.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    /**
     * 格式化文件大小（保留一位小数）
     */
    public static String formatSizeShort(long size) {
        // Negative sizes are clamped, so -5 prints as "0b".
        if (size < 0) {
            size = 0;
        }
        // One fixed decimal; 1536 bytes gives 1536/1024 = 1.5, printed as "1.5K". The units step
        // at powers of 1024. 1024*1024*1024 still fits in an int before it is compared with the
        // long.
        DecimalFormat formater = new DecimalFormat("####.0");
        if (size < 1024) {
            return size + "b";
        } else if (size < 1024 * 1024) {
            float sizeInKB = size / 1024f;
            return formater.format(sizeInKB) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            float sizeInMB = size / 1024f / 1024;
            return formater.format(sizeInMB) + "M";
        } else {
            float sizeInGB = size / 1024f / 1024 / 1024;
            return formater.format(sizeInGB) + "G";
        }
    }

    /**
     * 格式化文件大小（保留两位小数）
     */
    public static String formatSizeDetailed(long size) {
        if (size < 0) {
            size = 0;
        }
        // Same thresholds as formatSizeShort but with two decimals and long unit names; 1536 gives
        // "1.50KB" and 500 gives "500bytes".
        DecimalFormat formater = new DecimalFormat("####.00");
        if (size < 1024) {
            return size + "bytes";
        } else if (size < 1024 * 1024) {
            float sizeInKB = size / 1024f;
            return formater.format(sizeInKB) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            float sizeInMB = size / 1024f / 1024;
            return formater.format(sizeInMB) + "MB";
        } else {
            float sizeInGB = size / 1024f / 1024 / 1024;
            return formater.format(sizeInGB) + "GB";
        }
    }

    /**
     * 日期时间格式化
     */
    public static String formatDate(String pattern) {
        // Formats the current moment in the device's default locale; the pattern must be valid
        // SimpleDateFormat syntax.
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
        return df.format(date);
    }

    /**
     * 获取当前日期时间
     */
    public static String getCurrentTime() {
        // There are two spaces between the date and the time, so the output looks like "2020-01-31
        // 08:05:09".
        return formatDate("yyyy-MM-dd  HH:mm:ss");
    }

    /**
     * 显示确认对话框
     */
    public static void showConfirmDialog(Context context, String text) {
        // A new dialog is built on every call. Its only button just dismisses it, so callers get
        // no result back.
        Dialog confirmDialog = new Dialog(context, R.style.TipDialog);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.confirm_dialog);
        TextView dialog_content = (TextView) confirmDialog.findViewById(R.id.dialog_content);
        dialog_content.setText(text);
        Button okBtn = (Button) confirmDialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * 四舍五入取整（负数按0处理）
     */
    public static int roundToInt(double d) {

        // Adds 0.5 and truncates, which rounds halves up for non-negative input; 2.5 gives 3 and
        // 2.4 gives 2. Negative input is clamped first, so -3.2 gives 0.
        return (int) (0.5 + (d < 0 ? 0 : d));
    }

    /**
     * 语音时长格式化
     */
    public static String formatSeconds(int seconds) {
        // Zero or negative lengths display as one second, so 0 gives "1''".
        if (seconds <= 0) {
            seconds = 1;
        }
        return seconds + "''";
    }

    /**
     * 获取应用包名
     */
    private static String getPackageName2(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * 获取应用名称
     */
    public static String getAppName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            // Flags 0 request the plain ApplicationInfo for this app's own package name.
            applicationInfo = packageManager.getApplicationInfo(getPackageName2(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * 设置窗口透明度
     */
    public static void setWindowAlpha(Activity ac, float bgAlpha) {
        // The attributes are read, changed and written back. Only setAttributes applies the new
        // alpha to the window.
        WindowManager.LayoutParams wl = ac.getWindow().getAttributes();
        wl.alpha = bgAlpha;
        ac.getWindow().setAttributes(wl);
    }
}

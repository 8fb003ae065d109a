package com.neusoft.snap.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for times given in epoch milliseconds.
 */
public class TimeUtils {

    public static String format(long millis, SimpleDateFormat format) {
        return format.format(new Date(millis));
    }

    /**
     * The time as "yyyy-MM-dd HH:mm:ss", the form StringUtils.formatRelativeTime reads.
     */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }
}

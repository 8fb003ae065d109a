package com.neusoft.snap.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates with the patterns the callers give, in the device's time zone.
 */
public class DateUtils {

    /**
     * The current time in the pattern, e.g. "yyyy_MM_dd-HH_mm_ss" for a file name.
     */
    public static String format(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * The date and time of day, as the last-refresh label of the pull-to-refresh lists shows it.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    public static String formatTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * A time in epoch milliseconds in the pattern, e.g. "MM-dd HH:mm".
     */
    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /**
     * The epoch milliseconds of a date text in the pattern, 0 when the text does not match it.
     */
    public static long parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}

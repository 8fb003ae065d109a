/*
 * Static helpers: shared constants such as endpoint addresses and preference keys, regex checks
 * for phone numbers, serial codes, ID numbers, passwords and email addresses, and small date and
 * time string helpers. Each validator compiles its pattern per call and uses matches, so the whole
 * input must fit. The date helpers split dash-separated year-month-day or colon-separated
 * hour-minute strings and compare the parts as integers.
 */
package com.neusoft.snap.pingan.utils;

import com.neusoft.nmaf.im.avatar.ApiUrls;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公共工具类
 */
public class CommonUtils {
    public static String sessionKey = ApiUrls.getUserUrl();
    /** 获取token接口地址 */
    public static String tokenUrl = "http://10.203.146.126/rest/user/app/token";

    public static String unsetText = "尚未设置";

    public static String sharedPrefName = "snap.pingan";
    public static String uidKey = "uid";
    public static String roleKey = "pingan.role";
    public static String windowItemKey = "pingan.windowitem";
    public static String loginTimeKey = "pingan.logintime";

    /** 如果返回值为0，则表示返回值正确 */
    public static String zeroValue = "0";

    /**
     * 判断返回值之用
     *
     * @param value 返回值
     * @return true：成功 false：失败
     */
    public static boolean isZero(String value) {
        // Called on value itself, so a null value throws NullPointerException; only the exact
        // string "0" passes.
        return value.equals(zeroValue);
    }

    /**
     * 判断手机号码是否正确
     *
     * @param phone
     *            手机号码
     * @return 是：true 否：false
     */
    public static boolean isPhoneNumber(String phone) {
        // Eleven digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more. For example 13800000000
        // passes and 12800000000 fails.
        String regex = "[1][34578]\\d{9}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    /**
     * 校验序列号格式是否正确
     *
     * @param serialCode
     *            序列号
     * @return 是：true 否：false
     */
    public static boolean isSerialCode(String serialCode) {
        // Eight letters or digits, a hyphen, then exactly one letter or digit, since matches
        // covers the whole string. So ABCD1234-X passes and ABCD1234-XY fails.
        String regex = "[a-zA-Z0-9]{8}-[a-zA-Z0-9]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(serialCode);
        return m.matches();
    }

    /**
     * 身份证必须为18位，且全为0-9或a-z或A-Z
     *
     * @param id
     *            身份证号码
     * @return 是：true 否：false
     */
    public static boolean isIdCard(String id) {
        boolean isValid = false;
        // Any exception, such as the NullPointerException from a null id, is swallowed and leaves
        // isValid false; the password and email checks behave the same way.
        try {

            // 身份证号码的长度必须为18位，且全为0-9或a-z或A-Z，作为判定条件
            String check = "^([0-9A-Za-z]{18})$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(id);
            isValid = matcher.matches();
        } catch (Exception e) {

        }
        return isValid;
    }

    /**
     * 密码只能输入 8-16位的数字+字母的组合，且不能为纯数字，或纯字母！区分大小写
     *
     * @param password
     *            输入的密码
     * @return 是：true 否：false
     */
    public static boolean isPasswordValid(String password) {
        boolean isValid = false;
        try {
            // The two lookaheads reject input made only of digits or only of letters; the class
            // then allows 8 to 16 letters or digits. So abcd1234 passes, while 12345678 and
            // abcdefgh fail.
            String check = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(password);
            isValid = matcher.matches();
        } catch (Exception e) {

        }
        return isValid;
    }

    /**
     * 正常平台邮箱格式
     *
     * @param email
     *            邮箱地址
     * @return 是：true 否：false
     */
    public static boolean isEmail(String email) {
        boolean isValid = false;
        try {
            String check = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            isValid = matcher.matches();
        } catch (Exception e) {

        }
        return isValid;
    }

    /**
     * 获取今天的日期
     *
     * @return 日期：yyyy-MM-dd
     */
    public static String getTodayDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Fixed to Asia/Shanghai, so the result is that zone's date whatever the device's zone. A
        // new formatter each call keeps one SimpleDateFormat from being shared between threads.
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    /**
     * 判断是否大于指定日期
     *
     * @param date        指定日期
     * @param compareDate 比较日期
     * @return true:大于或等于 false:小于
     */
    public static boolean isDateOnOrBefore(String date, String compareDate) {
        // Returns true when compareDate is on or before date, comparing year, then month, then day
        // as integers, so 2016-5-6 equals 2016-05-06. For date 2016-05-06 and compareDate
        // 2016-05-07, day 7 exceeds 6, giving false. Each string needs three numeric
        // dash-separated parts or parsing throws.
        boolean result = true;
        String[] dateObj = date.split("-");
        String[] compareDateObj = compareDate.split("-");
        if (Integer.parseInt(compareDateObj[0]) > Integer.parseInt(dateObj[0])) {
            result = false;
        } else if (Integer.parseInt(compareDateObj[0]) == Integer.parseInt(dateObj[0])) {
            if (Integer.parseInt(compareDateObj[1]) > Integer.parseInt(dateObj[1])) {
                result = false;
            } else if (Integer.parseInt(compareDateObj[1]) == Integer.parseInt(dateObj[1])) {
                if (Integer.parseInt(compareDateObj[2]) > Integer.parseInt(dateObj[2])) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 判断指定时间是否早于比较时间
     *
     * @param date        指定时间
     * @param compareDate 比较时间
     * @return true:早于 false:晚于或等于
     */
    public static boolean isTimeBefore(String date, String compareDate) {
        // Compares the hour, then the minute, and returns true only when date is strictly earlier:
        // 08:59 against 09:00 gives true, and 09:30 against 09:30 gives false. Any seconds part is
        // ignored.
        boolean result = true;
        String[] dateObj = date.split(":");
        String[] compareDateObj = compareDate.split(":");
        if (Integer.parseInt(dateObj[0]) > Integer.parseInt(compareDateObj[0])) {
            result = false;
        } else if (Integer.parseInt(dateObj[0]) == Integer.parseInt(compareDateObj[0])) {
            if (Integer.parseInt(dateObj[1]) >= Integer.parseInt(compareDateObj[1])) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 将时间格式化,例如2016-5-6转换为2016-05-06
     *
     * @param year  年
     * @param month 月
     * @param day   日
     * @return 日期 例如2016-05-06
     */
    public static String formatDate(int year, int month, int day) {
        // Zero-pads month and day below 10 but not the year, so formatDate(2016, 5, 6) gives
        // 2016-05-06. The month is used exactly as passed.
        return year + "-" + (month < 10 ? "0" + String.valueOf(month) : String.valueOf(month)) + "-"
                + (day < 10 ? "0" + String.valueOf(day) : String.valueOf(day));
    }

}

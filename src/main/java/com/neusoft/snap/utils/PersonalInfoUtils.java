/*
 * Reads personal profile fields for display, pairing each field name with a label by index and
 * fetching its value through a reflective getter. Dates stored as millisecond strings are
 * formatted as yyyy-MM-dd text.
 */
package com.neusoft.snap.utils;

import com.neusoft.snap.vo.PersonalInfoVO;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonalInfoUtils {
    /**
     * This array is parallel to fieldNames: index i of fieldLabels labels fieldNames[i]. Both hold
     * 12 entries, so any reordering must be applied to both arrays.
     */
    public static final String[] fieldLabels = new String[]{"姓名", "性别", "部门", "职位", "家乡", "Email", "电话", "出生日期", "入职日期", "自我介绍", "业务特长", "兴趣爱好"};
    public static final String[] fieldNames = new String[]{"userName", "gender", "dept", "pos", "hometown", "email", "mobilephone", "birthday", "joinTime", "introduce", "speciality", "hobbies"};

    public static String getPersonalInfoValue(String fieldName, PersonalInfoVO personalInfo) {
        Class<?> cls = personalInfo.getClass();
        try {
            Method method = cls.getDeclaredMethod(buildAccessorName(fieldName, "get"), new Class[0]);
            // These two getters return epoch milliseconds as text, which is parsed to a long and
            // formatted through formatDate.
            if ("birthday".equals(fieldName) || "joinTime".equals(fieldName)) {
                return formatDate(Long.parseLong((String) method.invoke(personalInfo, new Object[0])));
            }
            return (String) method.invoke(personalInfo, new Object[0]);
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
            return null;
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
            return null;
        } catch (IllegalAccessException e4) {
            e4.printStackTrace();
            return null;
        } catch (InvocationTargetException e5) {
            e5.printStackTrace();
            return null;
        }
    }

    // Upper-cases the first (lower-case ASCII) letter and prepends the prefix, e.g. "get" + "Name".
    public static String buildAccessorName(String fieldName, String prefix) {
        char[] carray = fieldName.toCharArray();
        carray[0] = (char) (carray[0] - 32);
        return prefix + String.valueOf(carray);
    }

    public static String formatDate(long date) {
        // A new formatter is created on each call and uses the default time zone, so the same
        // millisecond value can print a different day on different devices.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(date));
    }
}

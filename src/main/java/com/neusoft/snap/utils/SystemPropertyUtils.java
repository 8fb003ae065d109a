package com.neusoft.snap.utils;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (getprop), e.g. the MIUI version.
 */
public class SystemPropertyUtils {

    /**
     * The property's value, "" when it is not set or cannot be read.
     */
    public static String getProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}

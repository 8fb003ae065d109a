/*
 * Computes a lowercase hexadecimal MD5 of a string's text and formats byte counts as short size
 * strings. Both helpers are stateless.
 */
package com.neusoft.snap.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class Md5Utils {

    /**
     * 字符串MD5摘要
     */
    public static String md5(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            // An unavailable MD5 algorithm yields an empty string rather than an exception.
            return "";
        }
        // The string's UTF-8 bytes are digested, as a standard MD5 of text is.
        byte[] byteArray = str.getBytes(Charset.forName("UTF-8"));
        byte[] md5Bytes = messageDigest.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking turns the signed byte into 0–255, so byte -1 becomes 255 and prints as "ff",
            // not as a negative number.
            int val = md5Bytes[i] & 0xff;
            // Single-digit values get a leading zero, so 10 becomes "0a". The 16 digest bytes
            // therefore always give 32 characters.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    /**
     * 文件大小显示格式
     */
    public static String formatSizeBytes(long size) {
        // Same rules as CommonUtils.formatSizeDetailed; 2621440 bytes gives 2621440/1024/1024 =
        // 2.5, printed as "2.50MB".
        if (size < 0) {
            size = 0;
        }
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
}

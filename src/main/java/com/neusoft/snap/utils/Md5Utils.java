package com.neusoft.snap.utils;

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
            // An empty string is returned when no MD5 digest is available.
            return "";
        }
        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            // Each char is narrowed to its low 8 bits, so the digest matches a byte-wise MD5 only
            // for characters up to U+00FF.
            byteArray[i] = (byte) charArray[i];
        }
        byte[] md5Bytes = messageDigest.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            int val = md5Bytes[i] & 0xff;
            // Values below 16 are padded, so 0x0a becomes "0a" and the result is always 32 hex
            // digits.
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

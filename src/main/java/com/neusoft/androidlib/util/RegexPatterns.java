package com.neusoft.androidlib.util;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Patterns for links, phone numbers and mail addresses in text.
 */
public class RegexPatterns {

    public static final Pattern URL_PATTERN = Patterns.WEB_URL;

    public static final Pattern PHONE_PATTERN = Patterns.PHONE;

    public static final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
}

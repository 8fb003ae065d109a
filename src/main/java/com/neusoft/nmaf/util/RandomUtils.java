package com.neusoft.nmaf.util;

import android.text.TextUtils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Random ids and the builders of IM topic strings.
 */
public class RandomUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** count random lower-case letters and digits */
    public static String randomString(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The topic with each {name} placeholder replaced by params' value for name, e.g.
     * "/app/recent-delete-{id}-{type}" with id=7, type=1 gives "/app/recent-delete-7-1".
     */
    public static String buildTopicKey(String topic, Map<String, String> params) {
        String result = topic;
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                result = result.replace("{" + param.getKey() + "}", String.valueOf(param.getValue()));
            }
        }
        return result;
    }

    /** The suffix of a topic prefix ending in "-": the values joined with "-". */
    public static String joinParams(List<String> params) {
        return TextUtils.join("-", params);
    }

    /** Ids as one topic value: joined with "_", so they keep apart from the topic's "-". */
    public static String serializeList(List<String> ids) {
        return TextUtils.join("_", ids);
    }

    /** Values as one request parameter, comma separated. */
    public static String join(List<String> values) {
        return TextUtils.join(",", values);
    }

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}

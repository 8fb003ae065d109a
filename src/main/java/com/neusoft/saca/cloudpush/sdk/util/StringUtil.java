package com.neusoft.saca.cloudpush.sdk.util;

public class StringUtil {

	/**
	 * True for null and for "" (a blank string is not empty).
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}

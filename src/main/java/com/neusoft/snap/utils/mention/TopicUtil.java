/*
 * Strips the first and last characters, returning null for null, blank or under-three-character
 * input; for example "#a#" gives "a".
 */
package com.neusoft.snap.utils.mention;

public class TopicUtil {

	public static String extractInnerText(String text) {
		if (text == null || "".equals(text.trim()) || text.length() < 3) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i < text.length() - 1; i++) {
			sb.append(text.charAt(i));
		}
		return sb.toString();
	}
}

/*
 * Maps a raw mention token to its display form by looking up the text after its first character
 * with ContactsStore.findDisplayName.
 */
package com.neusoft.snap.utils.mention;

public class MentionUtil {
	
	/**
	 * 修正@ ，如果找到该人名，则保留。否则显示成对应的id
	 */
	public static String normalizeMention(String mention) {
		// Returns null for null or blank input, and the input unchanged when no name is found;
		// parseMentions relies on this to spot unresolved ids.
		if (mention == null || "".equals(mention.trim())) {
			return null;
		}
		String id = dropFirstChar(mention);
		String name = resolveMention(id);
		if (name != null) {
			return "@" + name;
		}
		return mention;
	}
	
	public static String dropFirstChar(String mention) {
		// Returns null when the trimmed length is below 2, otherwise everything after the first
		// character.
		if (mention.trim().length() < 2) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i < mention.length(); i++) {
			sb.append(mention.charAt(i));
		}
		return sb.toString();
	}
	
	public static String resolveMention(String id) {
		return ContactsStore.findDisplayName(id);
	}
}

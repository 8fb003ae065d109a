package com.neusoft.snap.utils.mention;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the contacts by user id, filled when the contact list is loaded, so that
 * "@userId" mentions can be shown as "@name".
 */
public class ContactsStore {

	private static final Map<String, String> names = new HashMap<String, String>();

	public static synchronized void put(String userId, String userName) {
		names.put(userId, userName);
	}

	public static synchronized void clear() {
		names.clear();
	}

	/**
	 * The name stored for the id, null when there is none.
	 */
	public static synchronized String findDisplayName(String userId) {
		return names.get(userId);
	}
}

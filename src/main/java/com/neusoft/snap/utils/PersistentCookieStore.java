package com.neusoft.snap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.neusoft.nmaf.util.KeyValueStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

/**
 * Keeps cookies in memory and mirrors them to the KeyValueStore file "CookiePrefsFile". "names"
 * holds the comma-joined keys, and each cookie is stored as JSON under "cookie_" plus its key.
 */
public class PersistentCookieStore implements CookieStore {

	private final ConcurrentHashMap<String, Cookie> cookies;

	private final KeyValueStore prefs;

	private boolean persistentOnly = false;

	public PersistentCookieStore(Context context) {
		this.prefs = new KeyValueStore("CookiePrefsFile");
		this.cookies = new ConcurrentHashMap<String, Cookie>();

		// Load any previously stored cookies into the store
		String storedCookieNames = prefs.getString("names", null);
		if (storedCookieNames != null) {
			// Splits on commas to match the join in addCookie.
			String[] cookieNames = TextUtils.split(storedCookieNames, ",");
			for (String name : cookieNames) {
				String encodedCookie = prefs.getString("cookie_" + name, null);
				if (encodedCookie != null) {
					Cookie decodedCookie = decodeCookie(encodedCookie);
					if (decodedCookie != null) {
						// Entries that fail to decode are skipped.
						cookies.put(name, decodedCookie);
					}
				}
			}

			// Clear out expired cookies
			clearExpired(new Date());
		}
	}

	/**
	 * Get unique key for this cookie
	 * 
	 * @param cookie
	 *            cookie to generate unique key for
	 * 
	 * @return the unique key
	 */
	public String cookieKey(Cookie cookie) {
		// Joins name, domain and path with no separator: "sid", "example.com" and "/" give
		// "sidexample.com/". A cookie with the same key replaces the earlier one.
		return cookie.getName() + cookie.getDomain()
				+ (cookie.getPath() != null ? cookie.getPath() : "");
	}

	@Override
	public void addCookie(Cookie cookie) {
		// Only add persistent cookies or if this store is not set for persistent
		// only cookies
		if (!persistentOnly || cookie.isPersistent()) {
			String name = cookieKey(cookie);

			// Save cookie into local and persistent store, or remove if expired
			if (!cookie.isExpired(new Date())) {
				cookies.put(name, cookie);

				KeyValueStore.Editor prefsWriter = prefs.edit();
				// "names" is rewritten after the map changes, so it lists the current keys.
				prefsWriter.putString("names", TextUtils.join(",", cookies.keySet()));
				prefsWriter.putString("cookie_" + name, encodeCookie(cookie));
				prefsWriter.commit();
			} else {
				cookies.remove(name);

				KeyValueStore.Editor prefsWriter = prefs.edit();
				prefsWriter.putString("names", TextUtils.join(",", cookies.keySet()));
				prefsWriter.remove("cookie_" + name);
				prefsWriter.commit();
			}
		}
	}

	@Override
	public void clear() {
		// Clear cookies from local store
		KeyValueStore.Editor prefsWriter = prefs.edit();
		// Stored entries are removed and committed before the in-memory map is cleared.
		for (String name : cookies.keySet()) {
			prefsWriter.remove("cookie_" + name);
		}
		prefsWriter.remove("names");
		prefsWriter.commit();

		cookies.clear();
	}

	@Override
	public boolean clearExpired(Date date) {
		boolean clearedAny = false;
		KeyValueStore.Editor prefsWriter = prefs.edit();

		for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
			String name = entry.getKey();
			Cookie cookie = entry.getValue();
			// ConcurrentHashMap allows removal while iterating its entry set.
			if (cookie.isExpired(date)) {
				// Clear cookies from local store
				cookies.remove(name);

				// Clear cookies from persistent store
				prefsWriter.remove("cookie_" + name);

				// We've cleared at least one
				clearedAny = true;
			}
		}

		// Update names in persistent store
		if (clearedAny) {
			// "names" is rewritten only when something was removed; the commit runs either way.
			prefsWriter.putString("names", TextUtils.join(",", cookies.keySet()));
		}
		prefsWriter.commit();

		return clearedAny;
	}

	@Override
	public List<Cookie> getCookies() {
		// With an empty local cache, read the cookies straight from the persistent store
		if (cookies == null || cookies.isEmpty()) {
			KeyValueStore prefs = new KeyValueStore("CookiePrefsFile");
			ConcurrentHashMap<String, Cookie> cookies = 
					this.cookies;
			String storedCookieNames = prefs.getString("names", null);
			
			if (storedCookieNames != null) {
				String[] cookieNames = TextUtils.split(storedCookieNames, ",");
				for (String name : cookieNames) {
					String encodedCookie = prefs.getString("cookie_" + name, null);
					if (encodedCookie != null) {
						Cookie decodedCookie = decodeCookie(encodedCookie);
						if (decodedCookie != null) {
							cookies.put(name, decodedCookie);
						}
					}
				}

				// Clear out expired cookies
				clearExpired(new Date());
				
				Collection<Cookie> _cookies = cookies.values();
				return new ArrayList<Cookie>(_cookies);
			}
		}
		
		Collection<Cookie> _cookies = cookies.values();
		return new ArrayList<Cookie>(_cookies);
	}

	/**
	 * Serializes Cookie object into String
	 * 
	 * @param cookie
	 *            cookie to be encoded, can be null
	 * 
	 * @return cookie encoded as String
	 */
	protected String encodeCookie(Cookie cookie) {
		// A null cookie, or a JSON failure, returns null.
		if (cookie == null)
			return null;
		try {
			JSONObject json = new JSONObject();
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue());
			json.put("comment", cookie.getComment());
			json.put("domain", cookie.getDomain());
			// A cookie with no expiry date has no expiryDate key.
			if (cookie.getExpiryDate() != null)
				json.put("expiryDate", cookie.getExpiryDate().getTime());
			json.put("path", cookie.getPath());
			json.put("version", cookie.getVersion());
			json.put("secure", cookie.isSecure());
			
			return  json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns Cookie object from String
	 * 
	 * @param cookieString
	 *            cookie encoded as JSON string
	 * 
	 * @return newly created Cookie object
	 */
	protected Cookie decodeCookie(String cookieString) {
		BasicClientCookie cookie = null;
		try {
			JSONObject cookieJSON = new JSONObject(cookieString);
			String name = JsonUtils.getString(cookieJSON, "name");
			String value = JsonUtils.getString(cookieJSON, "value");
			
			cookie = new BasicClientCookie(name, value);
			cookie.setComment(JsonUtils.getString(cookieJSON, "comment"));
			cookie.setDomain(JsonUtils.getString(cookieJSON, "domain"));
			Long expiryDate = JsonUtils.getLong(cookieJSON, "expiryDate");
			// A null expiry restores a session cookie.
			if (expiryDate != null)
				cookie.setExpiryDate(new Date(expiryDate));
			else
				cookie.setExpiryDate(null);
			cookie.setPath(JsonUtils.getString(cookieJSON, "path"));
			cookie.setVersion(JsonUtils.getIntOrDefault(cookieJSON, "version", 0));
			cookie.setSecure(JsonUtils.getBooleanOrDefault(cookieJSON, "secure", false));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns null if parsing fails before the cookie is built; a later failure returns it
		// partly filled.
		return cookie;
	}
}

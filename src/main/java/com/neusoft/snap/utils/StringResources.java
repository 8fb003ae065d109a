/*
 * Looks up string resources through the application's Resources, and the varargs form fills in
 * format arguments.
 */
package com.neusoft.snap.utils;

import android.content.res.Resources;

import com.neusoft.snap.SnapApplication;

public class StringResources {
	public static String getString(int id) {
		Resources res = SnapApplication.getInstance().getResources();
		return res.getString(id);
	}
	
	public static String getString(int resId, Object ...args) {
		Resources res = SnapApplication.getInstance().getResources();
		return res.getString(resId, args);
	}	
}

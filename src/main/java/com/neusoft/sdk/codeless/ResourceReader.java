package com.neusoft.sdk.codeless;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resource name lookups of the codeless view tree.
 */
public class ResourceReader {

	/**
	 * Names of view ids: the bare entry name ("btn_ok") for ids of the given package, "package:entry"
	 * ("android:content") for others. Resources.getIdentifier(name, "id", package) turns either
	 * form back into the id.
	 */
	public static class Ids implements ResourceIds {

		private final String packageName;
		private final Resources resources;

		public Ids(String resourcePackageName, Context context) {
			packageName = resourcePackageName;
			resources = context.getResources();
		}

		@Override
		public String nameForId(int id) {
			try {
				String pkg = resources.getResourcePackageName(id);
				String entry = resources.getResourceEntryName(id);
				return packageName.equals(pkg) ? entry : pkg + ":" + entry;
			} catch (Resources.NotFoundException e) {
				return null;
			}
		}
	}
}

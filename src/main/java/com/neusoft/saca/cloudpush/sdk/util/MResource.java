package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;

/**
 * Looks up the host app's resources by type and name, so the SDK needs no R of its own.
 */
public class MResource {

	public static int getIdByName(Context context, String className, String name) {
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}
}

package com.neusoft.sdk;

import android.content.Context;

/**
 * Holds the application context of the SDK. NeuDispatcher stores it from the first context the
 * host passes in (onResume, onPageStart, setAccount...); the SDK's context-free calls read it here.
 */
public class NeuSdkApplication {

	private static Context context = null;

	static void setContext(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static Context neuSdkContext() {
		return context;
	}
}

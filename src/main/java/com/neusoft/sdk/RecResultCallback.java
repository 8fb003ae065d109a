package com.neusoft.sdk;

import org.json.JSONObject;

/**
 * Receives the answer of NeuService.queryRec / queryRecByItem, on a background thread.
 */
public interface RecResultCallback {

	/**
	 * @param result the server's answer, or null when the query failed
	 */
	void onResult(JSONObject result);
}

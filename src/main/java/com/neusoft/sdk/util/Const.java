package com.neusoft.sdk.util;

/**
 * Files of the codeless (autotrack) setup, relative to the app's files directory (see
 * FileInputOutput).
 */
public class Const {

	/**
	 * {"ut": ...}: version of the last config the server sent, passed back on the next request.
	 */
	public static final String pathMatchRequest = "neusdk_match_request.json";

	/**
	 * The last autotrack config the server sent.
	 */
	public static final String pathMatchConfInfo = "neusdk_match_conf_info.json";
}

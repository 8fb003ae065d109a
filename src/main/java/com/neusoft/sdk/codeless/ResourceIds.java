package com.neusoft.sdk.codeless;

/**
 * Maps view ids to their resource names for the codeless view tree.
 */
public interface ResourceIds {

	/**
	 * @return the id's name, or null when the id has none
	 */
	String nameForId(int id);
}

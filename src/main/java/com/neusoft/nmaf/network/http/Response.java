package com.neusoft.nmaf.network.http;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the app's parsed answers; each subclass reads its own fields in parseJson.
 */
public class Response implements Serializable {
    private static final long serialVersionUID = 1L;

    public void parseJson(JSONObject json) {
    }
}

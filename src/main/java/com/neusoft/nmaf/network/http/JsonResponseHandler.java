package com.neusoft.nmaf.network.http;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an answer as JSON. A 2xx answer holding a JSON object goes to onSuccess(int, JSONObject),
 * which passes it on to onSuccess(JSONObject); a JSON array goes to onSuccess(int, JSONArray).
 * Any other status, an answer that is not JSON, or no answer at all is a failure: first
 * onFailure(int, Header[], Throwable, JSONObject or JSONArray) with the body as JSON when it is,
 * then onFailure(Throwable, String).
 */
public class JsonResponseHandler extends ResponseCallback {

    public void onSuccess(int statusCode, JSONObject response) {
        onSuccess(response);
    }

    public void onSuccess(JSONObject response) {
    }

    public void onSuccess(int statusCode, JSONArray response) {
    }

    /** content is the answer's body, or the error's message when there was none. */
    public void onFailure(Throwable error, String content) {
    }

    /** errorResponse is the failed answer's body when it is a JSON object, else null. */
    protected void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
    }

    protected void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
    }

    @Override
    Runnable answer(final int statusCode, final Header[] headers, InputStream body, long length,
            RequestHandle handle) throws IOException {
        final String text = body == null ? "" : HttpClient.readText(body);
        Object json = null;
        try {
            json = new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            // not JSON: reported below
        }
        final Object value = json;
        if (statusCode / 100 == 2 && (value instanceof JSONObject || value instanceof JSONArray)) {
            return new Runnable() {
                @Override
                public void run() {
                    if (value instanceof JSONObject) {
                        onSuccess(statusCode, (JSONObject) value);
                    } else {
                        onSuccess(statusCode, (JSONArray) value);
                    }
                }
            };
        }
        Throwable error = statusCode / 100 == 2
                ? new JSONException("not a JSON object or array: " + text)
                : new HttpResponseException(statusCode, "HTTP " + statusCode);
        return failure(statusCode, headers, error, value, text);
    }

    @Override
    Runnable failure(Throwable error) {
        return failure(0, null, error, null, error.getMessage());
    }

    private Runnable failure(final int statusCode, final Header[] headers, final Throwable error,
            final Object json, final String content) {
        return new Runnable() {
            @Override
            public void run() {
                if (json instanceof JSONArray) {
                    onFailure(statusCode, headers, error, (JSONArray) json);
                } else {
                    onFailure(statusCode, headers, error, json instanceof JSONObject ? (JSONObject) json : null);
                }
                onFailure(error, content == null || content.length() == 0 ? error.getMessage() : content);
            }
        };
    }
}

package com.neusoft.nmaf.network.http;

import org.apache.http.Header;

import java.io.IOException;
import java.io.InputStream;

/**
 * What HttpClient reports a request to. Every method here runs on the main thread: onStart, then
 * onProgress while a body is sent or received, then the answer, then onFinish; a cancelled request
 * gets onCancel and onFinish instead of its answer.
 */
public abstract class ResponseCallback {

    public void onStart() {
    }

    public void onProgress(long bytesWritten, long totalSize) {
    }

    public void onCancel() {
    }

    public void onFinish() {
    }

    /**
     * Reads the answer on the worker thread and returns what reports it on the main thread. body is
     * the answer's body (null when it has none), length its announced size or -1.
     */
    abstract Runnable answer(int statusCode, Header[] headers, InputStream body, long length,
            RequestHandle handle) throws IOException;

    /** What reports, on the main thread, a request that got no answer. */
    abstract Runnable failure(Throwable error);
}

/*
 * Carries the settings of one download as plain fields with getters and setters: the source url
 * and its request headers, the target dir and fileName, and the activity and title its progress is
 * shown with. A subclass receives the outcome through the two abstract methods, the saved file or
 * the exception. Nothing here checks the values or combines dir and fileName.
 */
package com.neusoft.nmaf.util;

import android.app.Activity;

import java.io.File;
import java.util.Map;

/**
 * What DownloadTask fetches (url, headers), where it saves it (dir/fileName), the screen its
 * progress shows on (activity, title), and the result.
 */
public abstract class DownloadCallback {

    private Activity activity;
    private String dir;
    private String fileName;
    private Map<String, String> headers;
    private String url;
    private String title;

    /**
     * No default exists for either result method, so every subclass must handle both the saved
     * file and the error.
     */
    public abstract void onSuccess(File file);

    public abstract void onError(Exception e);

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

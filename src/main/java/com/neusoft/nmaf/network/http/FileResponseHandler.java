package com.neusoft.nmaf.network.http;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a 2xx answer's body into a file, reporting onProgress(bytes so far, announced size or -1)
 * as it is written, then onSuccess with the file. Any other status, or an error on the way, goes
 * to onFailure.
 */
public class FileResponseHandler extends ResponseCallback {

    private final File file;
    private final boolean append;
    private final boolean renameTargetFileIfExists;

    /**
     * With append the body is added to the end of the file; with renameTargetFileIfExists an
     * existing file is kept and the body goes to a numbered file beside it.
     */
    public FileResponseHandler(File file, boolean append, boolean renameTargetFileIfExists) {
        this.file = file;
        this.append = append;
        this.renameTargetFileIfExists = renameTargetFileIfExists;
    }

    public void onSuccess(int statusCode, Header[] headers, File file) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
    }

    /** This client sends each request once, so it never retries and never calls this. */
    public void onRetry(int retryNo) {
    }

    @Override
    Runnable answer(final int statusCode, final Header[] headers, InputStream body, long length,
            RequestHandle handle) throws IOException {
        if (statusCode / 100 != 2) {
            return failure(statusCode, headers, new HttpResponseException(statusCode, "HTTP " + statusCode));
        }
        final File target = target();
        OutputStream out = new FileOutputStream(target, append);
        try {
            if (body != null) {
                byte[] buffer = new byte[8192];
                long written = 0;
                for (int n; (n = body.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    handle.sendProgress(written, length);
                }
            }
        } finally {
            out.close();
        }
        return new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, target);
            }
        };
    }

    @Override
    Runnable failure(Throwable error) {
        return failure(0, null, error);
    }

    private Runnable failure(final int statusCode, final Header[] headers, final Throwable error) {
        return new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, error, file);
            }
        };
    }

    private File target() {
        if (!renameTargetFileIfExists || !file.exists()) {
            return file;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File numbered;
        for (int i = 1; (numbered = new File(file.getParentFile(), base + " (" + i + ")" + extension)).exists(); i++) {
        }
        return numbered;
    }
}

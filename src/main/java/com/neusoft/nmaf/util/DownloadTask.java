/*
 * Runs an HTTP request for the callback's URL on a new thread, streams the body into dir/fileName
 * and reports back through the callback on the main thread. startDownload may show a dialog, then
 * the worker calls download, which posts a percentage through mainHandler after each buffer.
 * finish posts the dismissal together with onSuccess or onError. Posts from one thread to one
 * Handler run in order, so the result always arrives after every progress update. On IOException
 * the partly written file is deleted before onError is queued.
 */
package com.neusoft.nmaf.util;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads the callback's url into dir/fileName on a background thread, with a progress dialog
 * on the callback's screen; the result reaches the callback on the main thread.
 */
public class DownloadTask {

    private final DownloadCallback callback;
    /**
     * Bound to the main looper, so every dialog change and callback call runs on the UI thread
     * even though the download runs on the worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null when the callback has no activity; the posted runnables check for that, so a
     * download without a screen still completes.
     */
    private ProgressDialog dialog;

    public DownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    public void startDownload() {
        if (callback.getActivity() != null) {
            dialog = new ProgressDialog(callback.getActivity());
            dialog.setTitle(callback.getTitle());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the dialog stays up until finish dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = download();
                    finish(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(file);
                        }
                    });
                } catch (final IOException e) {
                    // The path is rebuilt from dir and fileName so a file left half written by a
                    // failed copy is removed; delete only returns false when the file was never
                    // created, for example after an HTTP error.
                    new File(callback.getDir(), callback.getFileName()).delete();
                    finish(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private File download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(callback.getUrl()).openConnection();
        if (callback.getHeaders() != null) {
            for (Map.Entry<String, String> header : callback.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Any status outside 200 to 299 fails: 404 / 100 is 4, so the request throws "HTTP 404"
        // before any file is created.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        // This is -1 when the server sends no length, and progress then stays at 0 to the end.
        final int total = connection.getContentLength();
        File dir = new File(callback.getDir());
        // The result is ignored; if the folder cannot be made, the FileOutputStream below throws
        // an IOException, which is reported through onError.
        dir.mkdirs();
        File file = new File(dir, callback.getFileName());
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int done = 0;
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The percentage is computed in long so done * 100 cannot overflow int on
                    // files over about 21 MB; 4096 of 16384 bytes gives 25.
                    final int progress = total > 0 ? (int) (done * 100L / total) : 0;
                    // This posts once per buffer; progress is a fresh final copy, so each runnable
                    // shows the percentage of its own chunk.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.setProgress(progress);
                            }
                        }
                    });
                }
            } finally {
                out.close();
            }
        } finally {
            // The nested finally blocks still disconnect the connection when in.close throws.
            try {
                in.close();
            } finally {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * The dialog is dismissed first and the result runs after it, both on the main thread.
     */
    private void finish(final Runnable result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                result.run();
            }
        });
    }
}

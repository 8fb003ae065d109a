package com.neusoft.nmaf.network.http;

import android.os.Handler;

import java.net.HttpURLConnection;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One running request of HttpClient; lets the caller cancel it. It also hands the request's
 * reports to the main thread, and drops them once the request is cancelled.
 */
public class RequestHandle {

    private static final int RUNNING = 0;
    private static final int DONE = 1;
    private static final int CANCELLED = 2;

    private final AtomicInteger state = new AtomicInteger(RUNNING);
    private final Handler mainHandler;
    private final ResponseCallback callback;
    volatile Future<?> future;
    volatile HttpURLConnection connection;

    RequestHandle(Handler mainHandler, ResponseCallback callback) {
        this.mainHandler = mainHandler;
        this.callback = callback;
    }

    /**
     * Stops the request: the callback gets onCancel and onFinish and never its answer. With
     * mayInterruptIfRunning the connection is closed at once. Returns false when the request had
     * already ended or been cancelled.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (!state.compareAndSet(RUNNING, CANCELLED)) {
            return false;
        }
        Future<?> running = future;
        if (running != null) {
            running.cancel(mayInterruptIfRunning);
        }
        HttpURLConnection open = connection;
        if (mayInterruptIfRunning && open != null) {
            open.disconnect();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
                callback.onFinish();
            }
        });
        return true;
    }

    boolean isCancelled() {
        return state.get() == CANCELLED;
    }

    void sendStart() {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
    }

    void sendProgress(final long bytesWritten, final long totalSize) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(bytesWritten, totalSize);
            }
        });
    }

    /** Runs the answer and then onFinish on the main thread, unless cancelled before then. */
    void sendAnswer(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state.compareAndSet(RUNNING, DONE)) {
                    answer.run();
                    callback.onFinish();
                }
            }
        });
    }

    private void post(final Runnable report) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state.get() == RUNNING) {
                    report.run();
                }
            }
        });
    }
}

package com.neusoft.androidlib.mvp;

import java.lang.ref.WeakReference;

/**
 * Holds the screen it drives between attachView and detachView; results that arrive after the
 * screen went away check isViewAttached first.
 */
public class BasePresenter<V> {

    private WeakReference<V> viewRef;

    public void attachView(V view) {
        viewRef = new WeakReference<V>(view);
    }

    public void detachView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    public V getView() {
        return viewRef == null ? null : viewRef.get();
    }

    public boolean isViewAttached() {
        return getView() != null;
    }

    /**
     * Starts the presenter's first work; does nothing unless a subclass overrides it.
     */
    public void start() {
    }

    /**
     * Cancels the presenter's request in flight; does nothing unless a subclass overrides it.
     */
    public void cancel() {
    }

    /**
     * Releases the presenter's work when its screen goes away; does nothing unless a subclass
     * overrides it.
     */
    public void destroy() {
    }
}

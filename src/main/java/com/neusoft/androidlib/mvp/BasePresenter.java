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
}

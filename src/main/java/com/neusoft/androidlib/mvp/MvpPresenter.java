package com.neusoft.androidlib.mvp;

/**
 * Presenter of an MvpView.
 */
public class MvpPresenter<V extends MvpView> extends BasePresenter<V> {
}

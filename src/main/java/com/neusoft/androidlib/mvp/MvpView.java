package com.neusoft.androidlib.mvp;

/**
 * A screen that shows a progress indicator while its presenter loads.
 */
public interface MvpView extends BaseView {

    void showProgress(boolean pullToRefresh);

    void hideProgress(boolean pullToRefresh);
}

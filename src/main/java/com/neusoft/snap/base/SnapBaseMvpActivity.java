package com.neusoft.snap.base;

import android.os.Bundle;

import com.neusoft.androidlib.mvp.BasePresenter;

/**
 * Base of the screens driven by a presenter. The presenter comes from createPresenter() in
 * onCreate, before the subclass sets its content, and is attached to this screen as its view until
 * onDestroy. Subclasses implement the view interface V.
 */
public abstract class SnapBaseMvpActivity<V, T extends BasePresenter<V>> extends SnapBaseActivity {

    protected T presenter;

    public abstract T createPresenter();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        presenter.attachView((V) this);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}

/*
 * Defines the callbacks RenamePresenter may make on the rename screen.
 */
package com.neusoft.snap.onlinedisk.rename;

import com.neusoft.androidlib.mvp.BaseView;

public interface RenameContract {
    interface RenameView extends BaseView {

        void close();

        void showMessage(String message);

        void handleResult(boolean result);

        void showLoading(boolean isShow);
    }
}

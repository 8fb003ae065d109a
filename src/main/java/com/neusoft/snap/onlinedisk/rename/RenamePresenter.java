/*
 * Performs the rename through FileOperationApi, which OnlineDiskImpl provides. It sends the result
 * back to the attached RenameView: success closes the screen, and failure shows the error text.
 */
package com.neusoft.snap.onlinedisk.rename;

import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.snap.onlinedisk.api.FileOperationApi;
import com.neusoft.snap.onlinedisk.api.OnlineDiskImpl;
import com.neusoft.snap.vo.FileVO;

public class RenamePresenter extends BasePresenter<RenameContract.RenameView> {

    FileOperationApi model;

    public RenamePresenter() {
        model = new OnlineDiskImpl();
    }

    public void renameFile(String onlineDiskType, FileVO file, String newName) {
        // The callback may run after the screen has gone. Each branch first checks
        // isViewAttached() so that getView() is never used on a detached view.
        model.renameFile(onlineDiskType, file, newName, new FileOperationApi.OperationCallback() {
            @Override
            public void onSuccess() {
                if (isViewAttached()) {
                    getView().close();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (isViewAttached()) {
                    getView().showMessage(errorMsg);
                }
            }
        });
    }

    @Override
    public void destroy() {

    }
}

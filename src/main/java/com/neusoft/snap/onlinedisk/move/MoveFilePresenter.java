/*
 * Drives MoveFileActivity: it loads a folder's listing through the online-disk repository and
 * moves a list of files into a folder. Load results reach the view only while it is attached. A
 * successful move instead broadcasts through DiskHelper and finishes every activity DiskHelper has
 * registered, which closes the chain of folder-picker screens.
 */
package com.neusoft.snap.onlinedisk.move;

import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.snap.onlinedisk.api.FileOperationApi;
import com.neusoft.snap.onlinedisk.api.OnlineDiskImpl;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.vo.FileVO;

import java.util.List;

public class MoveFilePresenter extends BasePresenter<MoveFileContract.MoveFileView>{

    FileOperationApi repository = new OnlineDiskImpl();

    public void loadFiles(String onlineDiskType, String currentPathId,
                          String chatType,String fileId,String currentUserId,String targetUserId,
                          final boolean isRefresh) {
        if(isViewAttached()) {
            // Tells the view which indicator to show. The same isRefresh flag is handed back
            // through onRefreshDone on both success and failure, so the indicator is ended either
            // way.
            getView().setLoadingState(isRefresh);
            repository.loadFileList(onlineDiskType, currentPathId,
                    chatType, fileId, currentUserId, targetUserId,
                    new FileOperationApi.ResultCallback() {
                        @Override
                        public void onSuccess(List<FileVO> files,List<String> fileIds,long totalCount,long totalPages) {
                            // The view may have detached by the time a callback runs, so each
                            // callback checks again. The id list and the paging counts are not
                            // used.
                            if (isViewAttached()) {
                                getView().showFileList(files);
                                getView().onRefreshDone(isRefresh);
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            if (isViewAttached()) {
                                getView().onRefreshDone(isRefresh);
                            }
                        }
                    });
        }
    }

    public void moveFiles(String onlineDiskType, String currentPathId, List<FileVO> fileList) {
        repository.moveFiles(onlineDiskType, currentPathId, fileList,
                new FileOperationApi.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        // Runs whether or not a view is attached: the move is broadcast, then
                        // every registered activity is finished.
                        DiskHelper.broadcastPanMoveSuccess();
                        DiskHelper.finishActivities(DiskHelper.getActivities());
                    }

                    @Override
                    public void onFailure(String message) {
                        if (isViewAttached()) {
                            getView().showToast(message);
                        }
                    }
                });
    }

    @Override
    public void destroy() {

    }

}

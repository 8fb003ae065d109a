/*
 * Runs the file-detail actions for whichever DetailView is attached. These actions are:
 * downloading through the repository with progress callbacks, cancelling, fetching file metadata,
 * saving to the user's own files, checking for a finished local copy, and opening it. Repository
 * results come back through callbacks, and each callback re-checks isViewAttached before touching
 * the view, so results for a closed screen are dropped. The RequestHandle of the most recent
 * download is kept so that cancel() can stop it.
 */
package com.neusoft.snap.onlinedisk.detail;

import android.content.Context;

import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.nmaf.network.http.RequestHandle;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.onlinedisk.api.FileOperationApi;
import com.neusoft.snap.onlinedisk.api.OnlineDiskImpl;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.utils.Analytics;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.vo.FileVO;

import java.io.File;

/**
 * 文件下载presenter
 */

public class FileDetailPresenter extends BasePresenter<FileDetailContract.DetailView> {

    /**
     * 仓库
     */
    private FileOperationApi repository;

    /**
     * 下载任务
     */
    private RequestHandle downloadTask;

    /**
     * Each presenter builds its own OnlineDiskImpl, and every repository call below goes through
     * that instance.
     */
    public FileDetailPresenter() {
        this.repository = new OnlineDiskImpl();
    }

    @Override
    public void cancel() {
        // Does nothing before the first download. Each download start overwrites downloadTask, so
        // after several downloads only the latest one can be cancelled from here.
        if(null != downloadTask ) {
            downloadTask.cancel(true);
        }
    }

    /**
     * 下载文件
     *
     * @param file 要下载的文件
     */
    public void downloadFile(String fileMode, FileVO file, String shareId) {
        // Skips silently when no view is attached or the file is null, and leaves any earlier
        // downloadTask in place.
        if (isViewAttached() && null != file) {

            // The view switches to its downloading state before the request is made, so the first
            // progress callback finds the bar already visible.
            getView().showDownloading();
            //开始文件下载
            downloadTask = repository.downloadFile(fileMode, file, shareId ,new FileOperationApi.ProgressCallback() {
                @Override
                public void onProgress(long progress, long max) {
                    if (isViewAttached()) {
                        getView().updateProgress(progress, max);
                    }
                }

                @Override
                public void onComplete() {
                    if (isViewAttached()) {
                        getView().onDownloadCancelled();
                    }
                }

                @Override
                public void onMessage(String reason) {
                    if (isViewAttached()) {
                        getView().onDownloadFailed(reason);
                    }
                }

                @Override
                public void onError(String path) {
                    if (isViewAttached()) {
                        //下载成功
                        getView().onDownloadSuccess(path);
                    }
                }

                @Override
                public void onStart() {
                    if (isViewAttached()) {
                        getView().onShowNetworkError();
                    }
                }
            });
            // The analytics event is recorded once the request has been handed to the repository,
            // whatever the download later reports.
            Analytics.recordEvent("DOWNLOAD_FILE");
        }


    }

    /**
     * 获取文件详情
     */
    public void loadFileDetail(String fileUid, String chatType, String currentUserId, String targetUserId) {
        if (isViewAttached()) {
            // Loading is shown before the request. Both callbacks hide it before passing on the
            // result, so show and hide stay paired. A failure message goes to showToast, and a
            // success goes to showFileInfo.
            getView().onLoadingShown(false);
            repository.getFileInfo(fileUid, chatType, currentUserId, targetUserId, new FileOperationApi.FileCallback() {
                @Override
                public void onSuccess(FileVO file) {
                    if (isViewAttached()) {
                        getView().onLoadingHidden(false);
                        getView().showFileInfo(file);
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (isViewAttached()) {
                        getView().onLoadingHidden(false);
                        getView().showToast(errorMessage);
                    }
                }
            });
        }
    }



    /**
     * 检查文件是否已下载到本地了
     * @param file 要检查的文件
     */
    public void checkLocalFile(FileVO file) {
        // A local copy counts as available only if two things hold. A file must exist at
        // DiskHelper.getFilePath for this id, joined with the file name, and its length must equal
        // the parsed size. For example, a 2048-byte record with a 1000-byte file on disk still
        // shows the download button. Any exception is printed and treated as not available.
        boolean isAvaliable = false;
        if (null != file) {
            try {
                String path = DiskHelper.getFilePath(file.getId())+File.separator+file.getName();
                File deskFile = new File(path);
                //文件存在
                if (deskFile != null && deskFile.exists()) {

                    if(StringUtils.parseLongSafe(file.getSizeInBytes()) == deskFile.length()){

                        isAvaliable = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null file reports nothing, so neither button changes. A detached view is not told
            // the result.
            if (isViewAttached()) {
                if (isAvaliable) {
                    getView().showOpenButton();
                } else {
                    getView().showDownloadButton();
                }
            }
        }

    }

    /**
     * 保存到个人
     *
     * @param file 要保存的文件
     */
    public void saveToPersonal(FileVO file) {
        // With a null file or no attached view, nothing is sent to the repository and the loading
        // indicator never appears.
        if (null != file) {
            if (isViewAttached()) {
                getView().onLoadingShown(false);
                repository.saveFile(file, new FileOperationApi.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        if (isViewAttached()) {
                            getView().onLoadingHidden(false);
                            getView().showMessage("已保存到我的文件");
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        if (isViewAttached()) {
                            getView().onLoadingHidden(false);
                            getView().showError(errorMessage);
                        }
                    }
                });

            }
        }
    }

    /**
     * 打开文件
     *
     * @param context 上下文
     */
    public void openFile(FileVO file, Context context) {
        // The path is built from DiskHelper.getFileDir and the file name, then handed to
        // IntentHelper to open in the given context.
        if (null != file && null != context) {
            IntentHelper.openFile(context, new File(DiskHelper.getFileDir(file.getId()), file.getName()));
        }


    }

    /**
     * 第三方文件下载
     *
     * @param file 要下载的文件
     */
    public void downloadThirdFile(FileVO file) {
        // Follows the same flow as downloadFile but uses repository.downloadFileFromUrl, which
        // takes only the file. No mode or share id is passed, and no analytics event is recorded.
        if (isViewAttached() && null != file) {

            getView().showDownloading();
            // 开始文件下载
            downloadTask = repository.downloadFileFromUrl(file, new FileOperationApi.ProgressCallback() {
                @Override
                public void onProgress(long progress, long max) {
                    if (isViewAttached()) {
                        getView().updateProgress(progress, max);
                    }
                }

                @Override
                public void onComplete() {
                    if (isViewAttached()) {
                        getView().onDownloadCancelled();
                    }
                }

                @Override
                public void onMessage(String reason) {
                    if (isViewAttached()) {
                        getView().onDownloadFailed(reason);
                    }
                }

                @Override
                public void onError(String path) {
                    if (isViewAttached()) {
                        //下载成功
                        getView().onDownloadSuccess(path);
                    }
                }

                @Override
                public void onStart() {
                    if (isViewAttached()) {
                        getView().onShowNetworkError();
                    }
                }
            });
        }


    }


}

package com.neusoft.snap.onlinedisk.detail;

import com.neusoft.androidlib.mvp.BaseView;
import com.neusoft.snap.vo.FileVO;

/**
 * 文件下载view 接口
 */

public interface FileDetailContract {

    /**
     * 下载界面view
     */
    public interface DetailView extends BaseView {

        /**
         * 更新进度
         *
         * @param progress 已下载的大小
         */
        void updateProgress(long progress, long max);

        /**
         * 展示文件信息的方法
         */
        void showFileInfo(FileVO file);

        /**
         * 下载成功的方法
         *
         * @param path 文件存放路径
         */
        void onDownloadSuccess(String path);

        /**
         * 下载failure进行tip的方法
         *
         * @param reason 失败原因
         */
        void onDownloadFailed(String reason);

        /**
         * toast提示信息
         * @param msg 提示内容
         */
        void showToast(String msg);

        /**
         * 提示信息
         * @param msg 提示内容
         */
        void showMessage(String msg);

        /**
         * 错误信息
         * @param msg 错误内容
         */
        void showError(String msg);

        /**
         * 正在下载时的状态设置
         */
        void showDownloading();

        /**
         * 停止下载时状态的设置
         */
        void onDownloadCancelled();

        /**
         * 显示打开按钮
         */
        void showOpenButton();

        /**
         * 显示下载按钮
         */
        void showDownloadButton();

        /**
         * 显示无网络
         */
        void onShowNetworkError();

        /**
         * A load starts; false asks for the loading indicator.
         */
        void onLoadingShown(boolean isUserVisible);

        /**
         * The load started with onLoadingShown is over.
         */
        void onLoadingHidden(boolean isUserVisible);
    }


}

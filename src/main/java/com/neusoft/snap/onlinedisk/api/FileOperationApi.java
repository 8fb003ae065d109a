package com.neusoft.snap.onlinedisk.api;

import com.neusoft.nmaf.network.http.RequestHandle;
import com.neusoft.snap.vo.FileVO;

import java.util.List;

/**
 * Only the two download calls return a RequestHandle. The other calls return
 * nothing and report only through their callbacks.
 */
public interface FileOperationApi {

    /**
     * 按文件自带的下载地址下载文件
     *
     * @param fileVO
     * @param callback
     */
    RequestHandle downloadFileFromUrl(FileVO fileVO, ProgressCallback callback);

    /**
     * 下载网盘中的文件
     *
     * @param from
     * @param fileVO
     * @param newName
     * @param callback
     */
    RequestHandle downloadFile(String from, FileVO fileVO, String newName, ProgressCallback callback);

    /**
     * 把文件保存到自己的网盘
     *
     * @param fileVO
     * @param callback
     */
    void saveFile(FileVO fileVO, OperationCallback callback);

    /**
     * 修改网盘中的文件（文件夹）名称
     *
     * @param from
     * @param fileVO
     * @param newName
     * @param callback
     */
    void renameFile(String from, FileVO fileVO, String newName, OperationCallback callback);

    /**
     * 获取单个文件的信息
     *
     * @param fileId
     * @param targetType
     * @param user1
     * @param user2
     * @param callback
     */
    void getFileInfo(String fileId, String targetType, String user1, String user2, FileCallback callback);

    /**
     * 获取文件夹下的文件列表
     *
     * @param moduleType
     * @param fileId
     * @param targetType
     * @param targetId
     * @param user1
     * @param user2
     * @param callback
     */
    void loadFileList(String moduleType, String fileId, String targetType, String targetId, String user1, String user2, ResultCallback callback);

    /**
     * 移动网盘中的文件到群组或者文件夹
     *
     * @param from
     * @param parentId
     * @param fileList
     * @param callback
     */
    void moveFiles(String from, String parentId, List<FileVO> fileList, final OperationCallback callback);

    /**
     * Used by both download calls. Progress gives current and total as longs. onError and onMessage
     * each carry a text for the user.
     */
    interface ProgressCallback {

        void onStart();
        void onProgress(long current, long total);
        void onComplete();
        void onError(String message);
        void onMessage(String errorPrompt);
    }

    /**
     * Used by getFileInfo, which reports a single FileVO.
     */
    interface FileCallback {
        void onSuccess(FileVO fileVO);
        void onFailure(String errorPrompt);
    }

    interface ListCallback {
        void onSuccess(List<FileVO> fileVOs);
        void onFailure(String errorPrompt);
    }

    /**
     * Used by loadFileList. Success reports the listed FileVOs, the admin ids and the sizeLimit and
     * totalUsed values.
     */
    interface ResultCallback {

        /**
         * 处理成功
         *
         * @param fileVOs
         * @param admins
         * @param sizeLimit
         * @param totalUsed
         */
        void onSuccess(List<FileVO> fileVOs, List<String> admins, long sizeLimit, long totalUsed);

        /**
         * 处理失败
         *
         * @param errorPrompt
         */
        void onFailure(String errorPrompt);
    }

    /**
     * Used by saveFile, renameFile and moveFiles. Success carries no data and
     * failure carries a prompt text.
     */
    interface OperationCallback {
        void onSuccess();
        void onFailure(String errorPrompt);
    }
}

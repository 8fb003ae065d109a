package com.neusoft.snap.onlinedisk.api;

import com.neusoft.nmaf.network.http.RequestHandle;
import com.neusoft.snap.vo.FileVO;

import java.util.List;

/**
 * Only the two rename calls return a RequestHandle. The delete, search and move calls return
 * nothing and report only through their callbacks.
 */
public interface FileOperationApi {

    /**
     * 修改自己上传的文件名称
     *
     * @param fileVO
     * @param callback
     */
    RequestHandle renameFile(FileVO fileVO, ProgressCallback callback);

    /**
     * 修改群组共享文件下的文件名称
     *
     * @param targetId
     * @param fileVO
     * @param configName
     * @param callback
     */
    RequestHandle renameFileInDir(String targetId, FileVO fileVO, String configName, ProgressCallback callback);

    /**
     * 删除自己网盘中的文件
     *
     * @param fileVO
     * @param callback
     */
    void deleteFile(FileVO fileVO, OperationCallback callback);

    /**
     * 删除群组共享文件下的文件名称
     *
     * @param targetId
     * @param fileVO
     * @param groupId
     * @param callback
     */
    void deleteFileInDir(String targetId, FileVO fileVO, String groupId, OperationCallback callback);

    /**
     * 搜索我的网盘下文件列表
     *
     * @param fileName
     * @param fileType
     * @param userId
     * @param searchType
     * @param callback
     */
    void searchFiles(String fileName, String fileType, String userId, String searchType, FileCallback callback);

    /**
     * 移动网盘中的文件到群组或者文件夹
     *
     * @param ids
     * @param uid
     * @param targetDir
     * @param targetDirId
     * @param creator
     * @param sourceDirId
     * @param callback
     */
    void moveFiles(String ids, String uid, String targetDir, String targetDirId, String creator, String sourceDirId, ResultCallback callback);

    /**
     * 删除文件
     *
     * @param targetType
     * @param operator
     * @param ids
     * @param callback
     */
    void batchDeleteFiles(String targetType, String operator, List<FileVO> ids, final OperationCallback callback);

    /**
     * Used by both rename calls. Progress gives current and total as longs. onError and onMessage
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
     * Used by searchFiles, which reports a single FileVO.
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
     * Used by moveFiles. Success reports the delivered FileVOs, the conflict strings and two long
     * values.
     */
    interface ResultCallback {

        /**
         * 处理成功
         *
         * @param delivers
         * @param conflict
         * @param redirect
         * @param compensation
         */
        void onSuccess(List<FileVO> delivers, List<String> conflict, long redirect, long compensation);

        /**
         * 处理失败
         *
         * @param errorPrompt
         */
        void onFailure(String errorPrompt);
    }

    /**
     * Used by deleteFile, deleteFileInDir and batchDeleteFiles. Success carries no data and
     * failure carries a prompt text.
     */
    interface OperationCallback {
        void onSuccess();
        void onFailure(String errorPrompt);
    }
}

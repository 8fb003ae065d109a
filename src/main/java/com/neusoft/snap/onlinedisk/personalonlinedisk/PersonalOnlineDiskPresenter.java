/*
 * Holds the current folder's file list and runs the online disk requests for one screen through
 * OnlineDiskImpl, reporting back through the view interface. loadFileList replaces the full list
 * and the sharer names. searchFiles keeps its results apart so the full list survives a search,
 * while sortFileList and deleteFile change the full list in place and then redisplay it. Picked
 * images become upload tasks that are announced as UploadMsg events, and unfinished tasks are read
 * back from the database and queued again. Each callback checks that the view is still attached
 * before it touches it.
 */
package com.neusoft.snap.onlinedisk.personalonlinedisk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.onlinedisk.api.FileOperationApi;
import com.neusoft.snap.onlinedisk.api.OnlineDiskImpl;
import com.neusoft.snap.onlinedisk.file.FileConstants;
import com.neusoft.snap.upload.UploadManager;
import com.neusoft.snap.upload.UploadTaskVO;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件管理Activity的Presenter，主要用于初始化加载数据
 */
public class PersonalOnlineDiskPresenter extends BasePresenter<PersonalOnlineDiskContract
        .PersonalOnlineDiskView> {

    /* 展示的数据列表(文件夹和文件) */
    private List<FileVO> fileList = new ArrayList<>();
    /**
     * Sharer names from the last successful load. The activity reads them for group disks.
     */
    private List<String> folderNames = new ArrayList<>();
    /* 搜索结果的数据列表 */
    private List<FileVO> searchResults = new ArrayList<>();
    /* api实现  */
    private OnlineDiskImpl repository;

    public PersonalOnlineDiskPresenter() {
        repository = new OnlineDiskImpl();
    }

    public void loadFileList(String type, String pathID, String chatType, String groupId, String createUid,
                             String targetUserId, final boolean isRefresh) {
        // With no view attached nothing runs, not even onLoadStart, and fileList keeps its old
        // contents. Every path that calls onLoadStart ends with onLoadFinish using the same flag,
        // on success and on failure alike.
        if (isViewAttached()) {
            getView().onLoadStart(isRefresh);
            repository.loadFileList(type, pathID, chatType, groupId, createUid,targetUserId, new FileOperationApi.ResultCallback() {
                @Override
                public void onSuccess(List<FileVO> files, List<String> sharers, long total, long used) {
                    // Checked again because the view may detach before the request returns. The
                    // lists from the callback replace the fields as given, and total and used are
                    // ignored.
                    if (isViewAttached()) {
                        fileList = files;
                        folderNames = sharers;
                        getView().showFiles(fileList);
                        getView().onLoadFinish(isRefresh);
                    }
                }

                @Override
                public void onFailure(String message) {
                    if (isViewAttached()) {
                        getView().showMessage(message);
                        getView().onLoadFinish(isRefresh);
                    }
                }
            });
        }
    }

    public List<String> getFolderNames() {
        return folderNames;
    }

    public List<FileVO> getFileList() {
        return fileList;
    }

    /**
     * 搜索文件
     *
     * @param fileName 关键字
     */
    public void searchFiles(String type, String fileName, String chatType, String groupId, String createUid,
                            String targetUserId) {
        // Searches call neither onLoadStart nor onLoadFinish. Their results go to searchResults,
        // leaving fileList untouched.
        if (isViewAttached()) {
            repository.searchFiles(type, fileName, chatType, groupId, createUid, targetUserId, new FileOperationApi.ListCallback() {
                @Override
                public void onSuccess(List<FileVO> files) {
                    if (isViewAttached()) {
                        searchResults = files;
                        getView().showFiles(searchResults);
                    }
                }

                @Override
                public void onFailure(String message) {
                    if (isViewAttached()) {
                        getView().showMessage(message);
                    }
                }
            });
        }
    }

    /**
     * 删除文件或文件夹，成功后从列表中移除
     */
    public void deleteFile(String type, final FileVO file) {
        // The request is sent even with no view attached. On success the file is removed from
        // fileList before the attach check, so the stored list stays current. remove drops the
        // first element equal to file, if there is one. The full list is then shown, replacing any
        // search results on screen.
        repository.deleteFiles(type, Collections.singletonList(file), new FileOperationApi.OperationCallback() {
            @Override
            public void onSuccess() {
                fileList.remove(file);
                if (isViewAttached()) {
                    getView().showFiles(fileList);
                }
            }

            @Override
            public void onFailure(String message) {
                if (isViewAttached()) {
                    getView().showMessage(message);
                }
            }
        });
    }

    /**
     * 处理选择图片的结果，为每个文件创建上传任务
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        Intent对象
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, String type, String pathID,
                                     String chatType, String groupId, String currentUserId, String targetUserId) {
        // A cancelled picker does nothing.
        if (resultCode == Activity.RESULT_OK) {
            // Only request code 66 is handled; every other code, like any result other than
            // RESULT_OK, does nothing.
            switch (requestCode) {
                case 66:
                    if (data != null) {
                        ArrayList<String> selectPictures = (ArrayList<String>) data.getSerializableExtra(
                                "outputList");
                        if (selectPictures != null && !selectPictures.isEmpty()) {
                            for (String fullfile : selectPictures) {
                                // Empty paths are skipped, and a null task from createUploadTask
                                // is not announced.
                                if (!TextUtils.isEmpty(fullfile)) {
                                    UploadTaskVO task = repository
                                            .createUploadTask(fullfile, type, pathID, chatType, groupId, currentUserId, targetUserId);
                                    if (task != null) {
                                        // Broadcast as uploadMsgType 6 under the key uploadJob,
                                        // the keys the activity's UploadMsg handler reads. The
                                        // activity adds the task only if its folder id matches the
                                        // task's upload path id.
                                        UIEvent event = new UIEvent();
                                        event.setType(UIEventType.UploadMsg);
                                        event.putData("uploadMsgType", 6);
                                        event.putData("uploadJob", task);
                                        UIEventManager.getInstance().broadcast(event);
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 加载未完成的上传任务
     *
     * @param pathID Id
     * @param sator  群组Id
     * @param targetuid 当前用户Id
     * @param from 目标用户Id
     */
    public void resumeUploads(String type, String pathID, String chatType, String sator, String targetuid, String from) {
        List<UploadTaskVO> uploadTasks;
        // The activity passes the group id as sator, the current user id as targetuid and the
        // target user id as from. Personal disks look tasks up by current user under psersonalPan.
        // User chats look them up by target user and chatType, and any other chat type by group id
        // and chatType; every lookup also uses the folder id.
        if (TextUtils.equals("onlineDiskPersonal", type)) {
            uploadTasks = SnapDBManager.getInstance(SnapApplication.getInstance()).getUploadTasks(targetuid, "psersonalPan", pathID);
        } else if (TextUtils.equals("user", chatType)) {
            uploadTasks = SnapDBManager.getInstance(SnapApplication.getInstance()).getUploadTasks(from, chatType, pathID);
        } else {
            uploadTasks = SnapDBManager.getInstance(SnapApplication.getInstance()).getUploadTasks(sator, chatType, pathID);
        }
        if (uploadTasks != null) {
            // Each stored task is queued with UploadManager and, when a view is attached, shown in
            // the upload header. With no view attached the tasks are still queued.
            for (UploadTaskVO task : uploadTasks) {
                UploadManager.getInstance();
                UploadManager.enqueue(task);
                if (isViewAttached()) {
                    getView().addUploadTask(task);
                }
            }
        }
    }

    /**
     * 排序
     *
     * @param mCurrentSort 排序内容
     */
    public void sortFileList(String mCurrentSort) {
        // Sorts fileList in place. sortDesc uses NewestFirstNullSafeComparator and sortAsc uses
        // NewestFirstComparator. A value matching neither constant leaves the order unchanged but
        // still redisplays the list.
        if (fileList != null) {
            if (TextUtils.equals(FileConstants.sortDesc, mCurrentSort)) {
                Collections.sort(fileList, new FileConstants.NewestFirstNullSafeComparator());
            } else if (TextUtils.equals(FileConstants.sortAsc, mCurrentSort)) {
                Collections.sort(fileList, new FileConstants.NewestFirstComparator());
            }
            if (isViewAttached()) {
                getView().showFiles(fileList);
            }
        }
    }

    public void release() {

    }

    @Override
    public void destroy() {

    }
}

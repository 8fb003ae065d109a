/*
 * Holds the state behind the multi-select screen: the folder's file list, the checked files and a
 * select-all flag. Every selection change is pushed to the view as the whole list plus the checked
 * list, together with enabling or disabling the actions. Delete and reload go through the
 * online-disk repository, and their callbacks reach the view only while it is attached. The
 * activity reads and sorts these same list objects, so they are shared rather than copied.
 */
package com.neusoft.snap.onlinedisk.multiselect;

import android.text.TextUtils;

import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.snap.onlinedisk.api.FileOperationApi;
import com.neusoft.snap.onlinedisk.api.OnlineDiskImpl;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.onlinedisk.file.FileConstants;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiSelectPresenter extends BasePresenter<MultiSelectContract.MultiSelectView>{

    // 保存所有文件
    private List<FileVO> fileList = new ArrayList<>();
    // 选中项目
    private List<FileVO> selectedList = new ArrayList<>();
    // 是否全选
    private boolean allSelected = false;

    private OnlineDiskImpl repository = new OnlineDiskImpl();

    public List<FileVO> getFileList() {
        return fileList;
    }

    public List<FileVO> getSelectedList() {
        return selectedList;
    }

    /**
     * Stores the caller's list itself, so sorts done here also reorder the activity's list.
     */
    public void setFileList(List<FileVO> fileList) {
        this.fileList = fileList;
    }

    /**
     * 切换选择状态
     */
    public void toggleSelection(FileVO file) {
        // contains and remove use FileVO.equals. After each toggle, move and delete are enabled
        // exactly when something is selected.
        if(selectedList.contains(file)) {
            selectedList.remove(file);
        } else {
            selectedList.add(file);
        }
        if(isViewAttached()) {
            getView().updateSelection(fileList, selectedList);
            if (selectedList.isEmpty()) {
                getView().disableActions();
            } else {
                getView().enableActions();
            }
        }
    }

    public void toggleSelectAll() {
        if(isViewAttached()) {
            // The flag flips first, so from the initial false the first tap selects every file and
            // the next tap clears them all. Selecting all copies the current fileList into
            // selectedList, so files loaded afterwards are not added.
            allSelected = !allSelected;
            if (!allSelected) {
                selectedList.clear();
                getView().showSelectAll();
                getView().disableActions();
                getView().updateSelection(fileList, selectedList
                );
            } else {
                selectedList.clear();
                selectedList.addAll(fileList);
                getView().showSelectNone();
                getView().enableActions();
                getView().updateSelection(fileList, selectedList);
            }
        }
    }


    /**
     * Sorts the given list in place but sends this.fileList to the view; the activity passes
     * getFileList(), so both are the same object. A key that is neither sortDesc nor sortAsc keeps
     * the order but still redraws, and a null list does nothing.
     */
    public void sortFiles(List<FileVO> fileList, String optionKey) {
        if(fileList != null) {
            if (TextUtils.equals(FileConstants.sortDesc, optionKey)) {
                Collections.sort(fileList, new FileConstants.NewestFirstNullSafeComparator());
            } else if (TextUtils.equals(FileConstants.sortAsc, optionKey)) {
                Collections.sort(fileList, new FileConstants.NewestFirstComparator());
            }
            if(isViewAttached()) {
                // 更新排序后的列表
                getView().updateSelection(this.fileList, selectedList);
            }
        }
    }


    public void loadFiles(String onlineDiskType, String currentPathId,
                          String chatType, String groupId, String currentUserId, String targetUserId,
                          final boolean isRefresh){
        if(isViewAttached()) {
            getView().setLoadingState(isRefresh);
            repository.loadFileList(onlineDiskType, currentPathId,
                                    chatType, groupId, currentUserId, targetUserId,
                    new FileOperationApi.ResultCallback() {
                        @Override
                        public void onSuccess(List<FileVO> files,List<String> fileIds,long totalCount,long totalPages) {
                            if (isViewAttached()) {
                                // The new listing replaces the list object but the selection is
                                // kept unchanged, so files checked before the reload stay in
                                // selectedList.
                                fileList = files;
                                getView().updateSelection(fileList, selectedList);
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

    public void deleteFiles(String onlineDiskType) {
        // With nothing selected, no request is made.
        if(selectedList == null || selectedList.isEmpty()) {
            return;
        }
        repository.deleteFiles(onlineDiskType, selectedList,
                new FileOperationApi.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        // The broadcast goes out even if the view has detached; only closing the
                        // page needs the view.
                        DiskHelper.broadcastMultiDeleteSuccess();
                        if(isViewAttached()) {
                            getView().closePage();
                        }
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

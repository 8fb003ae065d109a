package com.neusoft.snap.onlinedisk.multiselect;

import com.neusoft.snap.vo.FileVO;

import java.util.List;

public interface MultiSelectContract {
    /**
     * Selection updates always pass the full list together with the selected subset. Enable and
     * disable follow whether anything is selected.
     */
    interface MultiSelectView
            extends com.neusoft.androidlib.mvp.BaseView {

        void showToast(String message);
        void updateSelection(List<FileVO> fileList, List<FileVO> checkedList);
        void closePage();
        void showSelectNone();
        void showSelectAll();
        void enableActions();
        void disableActions();

        /**
         * A folder load starts; refresh is true for pull to refresh, which shows its own spinner.
         */
        void setLoadingState(boolean refresh);

        /**
         * The load started with setLoadingState(refresh) is over.
         */
        void onRefreshDone(boolean refresh);
    }

}

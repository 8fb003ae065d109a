package com.neusoft.snap.onlinedisk.move;

import com.neusoft.androidlib.mvp.BaseView;
import com.neusoft.snap.vo.FileVO;

import java.util.List;

/**
 * Calls the move presenter makes on its screen.
 */
public interface MoveFileContract {

    interface MoveFileView extends BaseView {

        void showFileList(List<FileVO> files);

        void showToast(String message);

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

package com.neusoft.snap.onlinedisk.personalonlinedisk;

import com.neusoft.androidlib.mvp.BaseView;
import com.neusoft.snap.upload.UploadTaskVO;
import com.neusoft.snap.vo.FileVO;

import java.util.List;

/**
 * Calls the presenter makes on the screen. showFiles is used for both folder contents and search
 * results.
 */
public interface PersonalOnlineDiskContract {

    interface PersonalOnlineDiskView extends BaseView {

        void addUploadTask(UploadTaskVO task);

        void showMessage(String msg);

        void showFiles(List<FileVO> files);

        /**
         * A load starts; isRefresh is true for pull to refresh, which shows its own spinner.
         */
        void onLoadStart(boolean isRefresh);

        /**
         * The load started with onLoadStart(isRefresh) is over.
         */
        void onLoadFinish(boolean isRefresh);
    }

}

/*
 * Base for the file list screens, holding the title, count and content views, the current folder
 * and sort state, and two comparators that order FileVO entries by upload time, ascending or
 * descending.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.snap.vo.FileVO;

import java.util.Comparator;

public class BaseFileListActivtiy extends NmafFragmentActivity {
    public TextView titleText;
    public TextView countText;
    public LinearLayout contentLayout;
    public ImageView arrowImage;
    Animation arrowAnimation;
    public String currentFolderId = "0";
    public String currentFolderName;
    public long selectedTime = -1;
    public long lastLoadTime;
    public String sortOrder = OnlineDiskUtils.desc;

    /*按照上传时间排序*/
    public static final class UploadTimeAscComparator implements Comparator {
        /**
         * Raw Comparator: both arguments are cast to FileVO, so any other element type throws
         * ClassCastException.
         */
        public int compare(Object object1, Object object2) {
            FileVO file1 = (FileVO) object1;
            FileVO file2 = (FileVO) object2;
            return compareUploadTime(file1, file2);
        }

        /**
         * Upload times are compared as strings, so the order is lexicographic; a null time sorts
         * before any non-null one and two nulls compare equal, e.g. (null, "x") gives -1.
         */
        public int compareUploadTime(FileVO bean1, FileVO bean2) {
            if ((bean2.getUploadTime() == null) || (bean1.getUploadTime() == null)) {
                return (bean1.getUploadTime() == null) ? ((bean2.getUploadTime() == null) ? 0 : -1) : 1;
            }
            return bean1.getUploadTime().compareTo(bean2.getUploadTime());
        }
    }

    /*按照上传时间排序*/
    public static final class UploadTimeDescComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            FileVO file1 = (FileVO) object1;
            FileVO file2 = (FileVO) object2;
            return compareUploadTime(file1, file2);
        }

        /**
         * Only the non-null case swaps the operands, so null upload times still sort first even in
         * descending order.
         */
        public int compareUploadTime(FileVO bean1, FileVO bean2) {
            if ((bean2.getUploadTime() == null) || (bean1.getUploadTime() == null)) {
                return (bean1.getUploadTime() == null) ? ((bean2.getUploadTime() == null) ? 0 : -1) : 1;
            }
            return bean2.getUploadTime().compareTo(bean1.getUploadTime());
        }
    }
}

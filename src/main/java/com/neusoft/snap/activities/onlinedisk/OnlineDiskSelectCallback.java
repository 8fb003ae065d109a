package com.neusoft.snap.activities.onlinedisk;

import android.app.Activity;

import com.neusoft.snap.vo.FileVO;

import java.util.List;

/**
 * Receives the files picked in the online disk (see OnlineDiskUtils.dispatchFiles), with the disk
 * screens opened for the pick, which the receiver closes.
 */
public interface OnlineDiskSelectCallback {

    void onSelect(List<FileVO> files, List<Activity> activities);
}

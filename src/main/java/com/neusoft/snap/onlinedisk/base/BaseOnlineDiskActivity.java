/*
 * Abstract base for the online-disk screens. It extends the app's MVP activity and holds the user,
 * chat, file, share and mode identifiers that subclasses fill in. defaultDirectory starts as
 * FileConstants.sortDesc.
 */
package com.neusoft.snap.onlinedisk.base;

import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.snap.base.SnapBaseMvpActivity;
import com.neusoft.snap.onlinedisk.file.FileConstants;

/**
 * 网盘页面基类
 */

public abstract class BaseOnlineDiskActivity<V, T extends BasePresenter<V>> extends SnapBaseMvpActivity<V, T> {

    /***当前用户工号*/
    protected String currentUserId;

    /***文件所在单位**/
    protected String fileUid;

    /***目标用户ID**/
    protected String targetUserId;

    /***聊天类型**/
    protected String chatType;

    /**文件ID**/
    protected String fileId;

    /***文件名**/
    protected String fileName;

    protected String shareId;

    //文件模式
    protected String mode;

    /***默认选择的目录**/
    protected String defaultDirectory = FileConstants.sortDesc;

}

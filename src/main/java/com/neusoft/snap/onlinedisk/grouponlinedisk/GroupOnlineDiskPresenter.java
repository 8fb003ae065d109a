package com.neusoft.snap.onlinedisk.grouponlinedisk;

import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.androidlib.mvp.BaseView;

/**
 * Presenter of the group folder screen, which so far shows nothing it has to load.
 */
public class GroupOnlineDiskPresenter extends BasePresenter<BaseView> {
}

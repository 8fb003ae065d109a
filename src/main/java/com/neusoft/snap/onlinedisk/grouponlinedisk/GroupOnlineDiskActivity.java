/*
 * Screen for a group's online-disk folder. It inflates the online-disk layout and creates a
 * GroupOnlineDiskPresenter, then runs its view, listener and data setup hooks in that order, all
 * of which are empty.
 */
package com.neusoft.snap.onlinedisk.grouponlinedisk;

import android.os.Bundle;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.snap.onlinedisk.base.BaseOnlineDiskActivity;

/**
 * @Desc 群文件夹
 */
public class GroupOnlineDiskActivity extends BaseOnlineDiskActivity {

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_disk_act);
        initView();
        initListener();
        initData(savedInstanceState);
    }

    public void initData(Bundle savedInstanceState) {
    }

    public void initView() {
    }

    public void initListener() {
    }

    /**
     * Builds a new presenter on every call, so each createPresenter call gets its own instance.
     */
    public GroupOnlineDiskPresenter newPresenter() {
        return new GroupOnlineDiskPresenter();
    }

}

/*
 * Lets the user pick a destination folder for a set of files and move them there. Each instance
 * shows one folder: onResume asks MoveFilePresenter for that folder's contents, and tapping a
 * subfolder opens a new instance for it, carrying the same list of files to move. The move button
 * sends that list and the shown folder's id to the presenter. Every instance is registered with
 * DiskHelper while it is alive, so a successful move can finish the whole chain of folder screens
 * at once.
 */
package com.neusoft.snap.onlinedisk.move;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.snap.onlinedisk.FileListAdapter;
import com.neusoft.snap.onlinedisk.base.BaseOnlineDiskActivity;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.List;

public class MoveFileActivity extends BaseOnlineDiskActivity
        implements View.OnClickListener, MoveFileContract.MoveFileView {
    private SnapTitleBar titleBar;
    private PullToRefreshListViewGai fileListView;
    private TextView moveTextView;

    private List<FileVO> fileList = new ArrayList<>();
    private FileListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_disk_move_act);
        // Registers this screen so that MoveFilePresenter can finish it, together with the parent
        // folder screens, after a successful move. onDestroy removes it again.
        DiskHelper.addActivity(getActivity());
        initView();
        initListener();
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DiskHelper.removeActivity(getActivity());
    }

    public void initData(Bundle savedInstanceState) {
        // The keys are the ones written by start. Here mode receives the current folder id,
        // shareId the folder's display name, fileName the disk type, fileId the group id and
        // fileUid the creator id, and later calls pass them on in those roles.
        mode = getIntent().getStringExtra("mCurrentPathId");
        shareId = getIntent().getStringExtra("mCurrentPathName");
        fileName = getIntent().getStringExtra("onlineDiskType");
        chatType=getIntent().getStringExtra("chatType");
        fileId=getIntent().getStringExtra("groupId");
        fileUid=getIntent().getStringExtra("creatorId");
        currentUserId=getIntent().getStringExtra("currentUserId");
        targetUserId=getIntent().getStringExtra("targetUserId");

        // This is the list of files being moved, not the folder's contents. It does not change as
        // the user moves between folders, and it is null if the extra is absent.
        fileList = (ArrayList) getIntent().getSerializableExtra("fileList");
        titleBar.setTitle(shareId);
    }

    public void initView() {
        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        fileListView = (PullToRefreshListViewGai) findViewById(R.id.online_disk_file_list);
        moveTextView = (TextView) findViewById(R.id.online_disk_move_tv);
        fileListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public void initListener() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        moveTextView.setOnClickListener(this);
        // Pull to refresh reloads the same folder with isRefresh true, so the list's own spinner
        // is used instead of showLoading.
        fileListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MoveFilePresenter) presenter).loadFiles(fileName, mode, chatType, fileId ,
                        currentUserId, targetUserId, true);
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloads on every resume, including right after onCreate and when the user returns from a
        // subfolder screen. It uses the showLoading path (isRefresh false).
        super.onResume();
        ((MoveFilePresenter) presenter).loadFiles(fileName, mode, chatType, fileId ,
                currentUserId, targetUserId, false);
    }

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    public MoveFilePresenter newPresenter() {
        return new MoveFilePresenter();
    }

    @Override
    public void showFileList(List<FileVO> files) {
        // A null list is ignored and the previous rows stay. The first list creates the adapter in
        // its "onlineDiskMove" mode and hooks up folder taps; later lists only refresh it.
        if(files != null) {
            if (adapter == null) {
                adapter = new FileListAdapter(files, "onlineDiskMove");
                adapter.setFileActionListener(itemListener);
                fileListView.setAdapter(adapter);
            } else {
                adapter.refresh(files);
            }
        }
    }


    @Override
    public void showToast(String message) {
        ToastUtils.showToast(getActivity(), message);
    }

    @Override
    public void setLoadingState(boolean loading) {
        // Only a non-refresh load shows the loading indicator, because a pull to refresh already
        // shows the list's spinner.
        if(!loading) {
            showLoading();
        }
    }

    @Override
    public void onRefreshDone(boolean refresh) {
        // Ends whichever indicator setLoadingState started for the same flag: it hides the loading
        // indicator after a normal load, or stops the pull-to-refresh spinner.
        if(!refresh) {
            hideLoading();
        } else {
            fileListView.onRefreshComplete();
        }
    }

    private FileListAdapter.FileActionListener itemListener = new FileListAdapter.FileActionListener() {
        @Override
        public void onFileClick(View view, FileVO file, int position) {
            if(file != null) {
                // Only folders navigate. The tapped folder becomes the current path of a new
                // screen, and the files to move plus the disk, chat, group and user values are
                // passed on unchanged.
                if (TextUtils.equals("dir", file.getFileType())) {
                    MoveFileActivity.start(getActivity(),
                            fileList,
                            file.getId(),
                            file.getName(),
                            fileName,
                            chatType,
                            fileId,
                            fileUid,
                            currentUserId,
                            targetUserId
                    );
                } else if (TextUtils.equals("file", file.getFileType())) {
                }
            }
        }

        @Override
        public void onMoreClick(View view, FileVO file, int position) {

        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The destination is the folder this screen shows (mode), and fileName carries the disk
        // type.
        if (R.id.online_disk_move_tv == id) {
            // 开始移动文件
            ((MoveFilePresenter) presenter).moveFiles(fileName, mode, fileList);
        }
    }

    public static void start(Context context,
                             List<FileVO> fileList,
                             String currentPathId,
                             String currentPathName,
                             String onlineDiskType,
                             String chatType,
                             String fileId,
                             String fileUid,
                             String currentUserId,
                             String targetUserId){
        // A null context starts nothing. The extra keys must match the ones read in initData.
        if(context != null) {
            Intent intent = new Intent(context, MoveFileActivity.class);
            // The cast requires fileList to be an ArrayList, or it throws ClassCastException; a
            // null list passes through as null.
            intent.putExtra("fileList", (ArrayList) fileList);
            intent.putExtra("onlineDiskType", onlineDiskType);
            intent.putExtra("mCurrentPathId", currentPathId);
            intent.putExtra("mCurrentPathName", currentPathName);
            intent.putExtra("chatType",chatType);
            intent.putExtra("groupId",fileId);
            intent.putExtra("creatorId",fileUid);
            intent.putExtra("currentUserId",currentUserId);
            intent.putExtra("targetUserId",targetUserId);
            context.startActivity(intent);
        }
    }



}

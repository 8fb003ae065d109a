/*
 * Shows one folder of an online disk, personal or group, and has the presenter load, search, sort,
 * delete and upload its files. The launching intent supplies the folder id, the title and the chat
 * or group context. readIntentExtras stores these in base-class fields, and every presenter call
 * passes them on. Results come back through the view callbacks showFiles, addUploadTask,
 * onLoadStart and onLoadFinish. Upload progress arrives as UploadMsg UI events, which update the
 * list of upload tasks in the header above the files. Tapping a folder starts a new instance of
 * this activity for that folder, so each level of the tree is its own screen.
 */
package com.neusoft.snap.onlinedisk.personalonlinedisk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.onlinedisk.CreateFolderActivity;
import com.neusoft.snap.activities.onlinedisk.FileDetailActivity;
import com.neusoft.snap.activities.onlinedisk.MoveFolderOrFileActivity;
import com.neusoft.snap.onlinedisk.FileListAdapter;
import com.neusoft.snap.onlinedisk.base.BaseOnlineDiskActivity;
import com.neusoft.snap.onlinedisk.file.FileConstants;
import com.neusoft.snap.onlinedisk.multiselect.MultiSelectActivity;
import com.neusoft.snap.onlinedisk.rename.ReNameActivity;
import com.neusoft.snap.upload.UploadManager;
import com.neusoft.snap.upload.UploadTaskAdapter;
import com.neusoft.snap.upload.UploadTaskVO;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.NoScrollListView;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.vo.FileVO;
import com.yongchun.library.view.ImageSelectorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件管理Activity
 * 本类Activity的Presenter为{@link PersonalOnlineDiskPresenter}
 */

public class PersonalOnlineDiskActivity extends BaseOnlineDiskActivity implements
        PersonalOnlineDiskContract.PersonalOnlineDiskView, View.OnClickListener {

    /* 标题栏 */
    private SnapTitleBar titleBar;
    /* 文件列表 */
    private PullToRefreshListViewGai fileListView;
    /* 搜索 */
    private SearchEditText searchEditText;
    /* 排序按钮  */
    private ImageView sortButton;
    /* 多选按钮  */
    private ImageView multiButton;
    private ImageView createButton;
    private FileListAdapter fileAdapter;
    /**
     * Hidden while search results are shown, and made visible again by showNormalMode.
     */
    private View operateLayout;
    /* 上传列表  */
    private View uploadHeader;
    /**
     * Lives inside uploadHeader, so its rows scroll with the file list as a header above the
     * files.
     */
    private NoScrollListView uploadListView;
    /**
     * Starts empty. resumeUploads fills it through addUploadTask, and so do type 6 upload events.
     * Each type 3 event removes one task.
     */
    private UploadTaskAdapter uploadAdapter;
    /**
     * Created on the first delete and then reused. Each createDeleteDialog call resets its message
     * and its confirm listener for the chosen file.
     */
    private ConfirmDialog confirmDialog;
    /* 是否为选择模式  */
    private boolean selectMode = false;

    @Override
    public BasePresenter createPresenter() {
        return buildPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_disk_act);
        // Order matters here. The views must exist before listeners attach to them.
        // readIntentExtras runs last because it sets the title and starts loads whose callbacks
        // write into those views.
        initViews();
        initListeners();
        readIntentExtras(savedInstanceState);
    }

    /**
     * 读取Intent传递过来的数据
     *
     * @param savedInstanceState Bundle数据
     */
    public void readIntentExtras(Bundle savedInstanceState) {
        // Extras are stored in fields whose names differ from their keys. The folder id goes to
        // mode, the folder name to shareId, the disk type to fileName, the group id to fileId and
        // the creator id to fileUid. Every later presenter call passes these fields.
        mode = getIntent().getStringExtra("mCurrentPathId");
        shareId = getIntent().getStringExtra("mCurrentPathName");
        selectMode = getIntent().getBooleanExtra("selectMode", false);
        fileName = getIntent().getStringExtra("onlineDiskType");
        chatType = getIntent().getStringExtra("chatType");
        fileId = getIntent().getStringExtra("groupId");
        fileUid = getIntent().getStringExtra("creatorId");
        currentUserId = getIntent().getStringExtra("currentUserId");
        targetUserId = getIntent().getStringExtra("targetUserId");
        // Sets the title, then re-queues this folder's unfinished uploads from the database. It
        // then loads the list with isRefresh false, so onLoadStart shows the full loading
        // indicator rather than the pull spinner.
        titleBar.setTitle(shareId);
        ((PersonalOnlineDiskPresenter) presenter).resumeUploads(fileName, mode, chatType, fileId, currentUserId, targetUserId);
        ((PersonalOnlineDiskPresenter) presenter).loadFileList(fileName, mode, chatType, fileId, currentUserId, targetUserId, false);
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        searchEditText = (SearchEditText) findViewById(R.id.search_edt);
        sortButton = (ImageView) findViewById(R.id.online_disk_sort_iv);
        multiButton = (ImageView) findViewById(R.id.online_disk_multi_iv);
        createButton = (ImageView) findViewById(R.id.online_disk_create_iv);
        fileListView = (PullToRefreshListViewGai) findViewById(R.id.online_disk_file_list);
        fileListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        operateLayout = findViewById(R.id.online_disk_operate_layout);
        // The header is inflated with the list as parent but not attached, so it gets the list's
        // layout params. addHeaderView below then places it above the file rows.
        uploadHeader = LayoutInflater.from(getActivity())
                .inflate(R.layout.online_disk_upload_header, fileListView, false);
        uploadListView = (NoScrollListView) uploadHeader.findViewById(R.id.online_disk_upload_listview);
        uploadAdapter = new UploadTaskAdapter(getActivity(), new ArrayList<UploadTaskVO>(0));
        uploadListView.setAdapter(uploadAdapter);
        fileListView.addHeaderView(uploadHeader);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the image picker. Its result comes back through onActivityResult, where
                // the presenter acts only on request code 66 and turns each chosen path into an
                // upload task.
                ImageSelectorActivity.start(getActivity(),
                        9, 1, false, false, true, false);
            }
        });
        // A pull reloads with isRefresh true, so onLoadFinish ends the pull spinner instead of
        // hiding the loading indicator.
        fileListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((PersonalOnlineDiskPresenter) presenter).loadFileList(fileName, mode, chatType, fileId, currentUserId, targetUserId, true);
            }
        });
        sortButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        multiButton.setOnClickListener(this);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box restores normal mode and redisplays the presenter's last full
                // list. Search never overwrites that list, because results are kept apart. Any
                // other text runs a server search on every change, passing the keyword where
                // loadFileList takes the folder id.
                if (TextUtils.isEmpty(s)) {
                    showNormalMode();
                    showFiles(((PersonalOnlineDiskPresenter) presenter).getFileList());
                } else {
                    showSearchMode();
                    ((PersonalOnlineDiskPresenter) presenter).searchFiles(fileName, s.toString(), chatType, fileId, currentUserId, targetUserId);
                }
            }
        });
    }

    public PersonalOnlineDiskPresenter buildPresenter() {
        return new PersonalOnlineDiskPresenter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.online_disk_create_iv:
                Intent intent = new Intent(getActivity(), CreateFolderActivity.class);
                intent.putExtra(OnlineDiskUtils.currentPathId, mode);
                // Group disks are recognised only by the exact type string onlineDiskGroup. Any
                // other type, including null, opens the create screen for the personal disk.
                intent.putExtra(OnlineDiskUtils.panType, TextUtils.equals("onlineDiskGroup", fileName) ? OnlineDiskUtils.groupPan : OnlineDiskUtils.personalPan);
                startActivity(intent);
                break;
            case R.id.online_disk_multi_iv:
                // Multi-select opens only when a loaded list exists and is not empty. It receives
                // the full list even while search results are on screen.
                if (((PersonalOnlineDiskPresenter) presenter).getFileList() != null
                        && !((PersonalOnlineDiskPresenter) presenter).getFileList().isEmpty()) {
                    MultiSelectActivity.start(getActivity(), ((PersonalOnlineDiskPresenter) presenter).getFileList(), mode, shareId, fileName,
                            chatType, fileId, fileUid,currentUserId,targetUserId);
                }
                break;
            // The presenter sorts by the current value, and the field is toggled afterwards.
            // Example: with sortAsc the list is sorted with NewestFirstComparator and the field
            // becomes sortDesc, so the next tap uses NewestFirstNullSafeComparator. Any other
            // starting value sorts nothing, only redisplays, and becomes sortAsc.
            case R.id.online_disk_sort_iv:
                // 点击切换sortDesc sortAsc
                ((PersonalOnlineDiskPresenter) presenter).sortFileList(defaultDirectory);
                defaultDirectory = TextUtils.equals(FileConstants.sortAsc, defaultDirectory) ? FileConstants.sortDesc
                        : FileConstants.sortAsc;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on; the presenter ignores anything but RESULT_OK with request
        // code 66.
        super.onActivityResult(requestCode, resultCode, data);
        ((PersonalOnlineDiskPresenter) presenter).handleActivityResult(requestCode, resultCode, data,fileName, mode, chatType,fileId, currentUserId, targetUserId);
    }

    /**
     * 上传任务发布的消息
     * 6 新增任务
     * 2 进度
     * 4 失败
     * 3 完成
     * 5 刷新列表
     *
     * @param event up load event
     */
    @UIEventHandler(UIEventType.UploadMsg)
    public void eventOnUploadMsg(UIEvent event) {
        int uploadMsgType = event.getInt("uploadMsgType");
        // A new task is shown only when its upload path id equals this screen's folder id in mode.
        // As a result, each folder screen in the stack lists only its own uploads.
        if (6 == uploadMsgType) {
            UploadTaskVO uploadTaskVO = (UploadTaskVO) event.getData("uploadJob");
            if (uploadTaskVO != null && uploadAdapter != null && TextUtils
                    .equals(mode, uploadTaskVO.getUploadPathID())) {
                uploadAdapter.addTask(uploadTaskVO);
            }
        } else if (2 == uploadMsgType) {
            String uploadId = (String) event.getData("uploadId");
            int uploadProgress = (Integer) event.getData("uploadProgress");
            if (uploadAdapter != null) {
                uploadAdapter.updateTaskState(2, uploadId, uploadProgress, "");
            }
        } else if (4 == uploadMsgType) {
            String uploadId = (String) event.getData("uploadId");
            String uploadMsg = (String) event.getData("uploadMsg");
            // A failure needs a non-null id; the task stays in the list with its state set to
            // failed and the message attached.
            if (uploadId != null && uploadAdapter != null) {
                uploadAdapter.updateTaskState(4, uploadId, 0, uploadMsg);
            }
        } else if (3 == uploadMsgType) {
            // 移除对应的任务
            String uploadId = (String) event.getData("uploadId");
            // On completion the task leaves both this adapter and UploadManager. The folder is
            // then reloaded without the refresh flag so the uploaded file appears.
            if (uploadAdapter != null) {
                uploadAdapter.removeTask(uploadId);
            }
            UploadManager.removeTask(uploadId);
            ((PersonalOnlineDiskPresenter) presenter).loadFileList(fileName, mode, chatType, fileId, currentUserId, targetUserId, false);
        } else if (5 == uploadMsgType && uploadAdapter != null) {
            uploadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 进入文件管理界面
     */
    public static void start(Context context, String pathId, String pathName, String onlineDiskType, boolean isSelect,
                             String chatType, String groupId, String creatorId, String currentUserId, String targetUserId) {
        // A null context starts nothing. The extra keys written here are exactly those read back
        // in readIntentExtras.
        if (context != null) {
            Intent intent = new Intent(context, PersonalOnlineDiskActivity.class);
            intent.putExtra("onlineDiskType", onlineDiskType);
            intent.putExtra("mCurrentPathId", pathId);
            intent.putExtra("mCurrentPathName", pathName);
            intent.putExtra("selectMode", isSelect);
            intent.putExtra("chatType", chatType);
            intent.putExtra("groupId", groupId);
            intent.putExtra("creatorId", creatorId);
            intent.putExtra("currentUserId", currentUserId);
            intent.putExtra("targetUserId", targetUserId);
            context.startActivity(intent);
        }
    }

    @Override
    public void showFiles(List<FileVO> files) {
        // A null list leaves the current adapter in place. Otherwise a new adapter replaces the
        // old one on every call, whether the list is the full list, search results or a sorted
        // list.
        if (files != null) {
            fileAdapter = new FileListAdapter(files, fileName);
            // For group disks the adapter also gets the creator id as owner name and the sharer
            // names from the last successful full load.
            if (TextUtils.equals("onlineDiskGroup", fileName)) {
                fileAdapter.setOwnerName(fileUid);
                fileAdapter.setSharers(((PersonalOnlineDiskPresenter) presenter).getFolderNames());
            }
            fileAdapter.setFileActionListener(itemListener);
            fileListView.setAdapter(fileAdapter);
        }
    }

    @Override
    public void addUploadTask(UploadTaskVO uploadTask) {
        if (uploadAdapter != null) {
            uploadAdapter.addTask(uploadTask);
        }
    }

    /**
     * Search removes the upload header so only matching files show. showNormalMode adds it back
     * when the box is emptied.
     */
    public void showSearchMode() {
        titleBar.hideRightLayout();
        operateLayout.setVisibility(View.GONE);
        if (uploadHeader != null) {
            fileListView.removeHeaderView(uploadHeader);
        }
    }

    public void showNormalMode() {
        titleBar.showRightLayout();
        operateLayout.setVisibility(View.VISIBLE);
        if (uploadHeader != null) {
            fileListView.addHeaderView(uploadHeader);
        }
    }

    @Override
    public void showMessage(String msg) {
        ToastUtils.showToast(getActivity(), msg);
    }

    /**
     * Folders open a new screen for that folder and carry over the disk type, select mode and chat
     * context. Image files open a one-image pager on a download url built from the file uid. Other
     * files open the detail screen. Items whose type is neither dir nor file do nothing.
     */
    private FileListAdapter.FileActionListener itemListener = new FileListAdapter.FileActionListener() {
        @Override
        public void onFileClick(View v, FileVO fileVO, int position) {
            if (fileVO != null) {
                if (TextUtils.equals("dir", fileVO.getFileType())) {
                    PersonalOnlineDiskActivity
                            .start(getActivity(), fileVO.getId(), fileVO.getName(), fileName, selectMode,
                                    chatType, fileId, fileUid,currentUserId, targetUserId);
                } else if (TextUtils.equals("file", fileVO.getFileType())) {
                    if (ImageUtils2.isImageFile(fileVO.getType())) {
                        List<String> urls = new ArrayList<>();
                        urls.add(ApiUrls.getDownloadUrl(fileVO.getUid()).toString());
                        String[] imageUrls = urls.toArray(new String[urls.size()]);
                        Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                        // 图片的URL地址
                        intent.putExtra("image_urls", imageUrls);
                        intent.putExtra("position", 0);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), FileDetailActivity.class);
                        Bundle bundle = new Bundle();
                        // ownerName is added only when a current user is known. The file itself is
                        // always passed as a Serializable.
                        if (UserConfigManager.getInstance().getCurrentUser() != null) {
                            bundle.putString("ownerName", UserConfigManager.getInstance()
                                    .getCurrentUser().getUserName());
                        }
                        bundle.putSerializable("fileVO", fileVO);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        }

        @Override
        public void onMoreClick(View v, final FileVO file, int position) {
            if (file != null) {
                showOperateDialog(file);
            }
        }
    };

    /**
     * 弹框
     *
     * @param file 文件
     */
    private void showOperateDialog(final FileVO file) {
        if (file != null) {
            // A fresh dialog is built on every more-click, so no state carries between files.
            final Dialog dialog = new Dialog(getActivity(), R.style.TipDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pan_file_operate);
            TextView titleView = (TextView) dialog.findViewById(R.id.pan_operate_title);
            RelativeLayout deleteLayout = (RelativeLayout) dialog.findViewById(R.id.pan_operate_delete);
            RelativeLayout sendLayout = (RelativeLayout) dialog.findViewById(R.id.pan_operate_send);
            RelativeLayout mailLayout = (RelativeLayout) dialog.findViewById(R.id.pan_operate_mail);
            RelativeLayout renameLayout = (RelativeLayout) dialog.findViewById(R.id.pan_operate_rename);
            RelativeLayout shareLayout = (RelativeLayout) dialog.findViewById(R.id.pan_operate_share);
            RelativeLayout moveLayout = (RelativeLayout) dialog.findViewById(R.id.pan_operate_move);
            RelativeLayout cancelLayout = (RelativeLayout) dialog.findViewById(R.id.pan_operate_cancle);
            deleteLayout.setOnClickListener(this);
            sendLayout.setOnClickListener(this);
            mailLayout.setOnClickListener(this);
            renameLayout.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
            moveLayout.setOnClickListener(this);
            cancelLayout.setOnClickListener(this);
            // Folders hide send and mail and show share. Files keep send and mail but hide share.
            if (TextUtils.equals("dir", file.getFileType())) {
                sendLayout.setVisibility(View.GONE);
                mailLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.VISIBLE);
            } else {
                shareLayout.setVisibility(View.GONE);
            }
            titleView.setText(file.getName());
            // Delete closes this dialog before opening the shared confirmation dialog, so only one
            // dialog is up at a time.
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    createDeleteDialog(file).show();
                }
            });
            cancelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Send and mail only show a toast and leave the dialog open.
            sendLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(getActivity(), R.string.developing);
                }
            });
            mailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(getActivity(), R.string.developing);
                }
            });
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Share closes the dialog, then passes the folder to the contact picker with
                    // null for the other two arguments.
                    ContactHelper.shareFileToContacts(getActivity(), null, null, file);
                }
            });
            renameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Rename always passes the personal disk type string.
                    ReNameActivity.start(getActivity(), file, "onlineDiskPersonal");
                }
            });
            moveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Move sends a one-item list with multiMode false. The target picker always
                    // starts at the personal disk root, path id 0.
                    ArrayList<FileVO> list = new ArrayList<>();
                    list.add(file);
                    Intent intent = new Intent(getActivity(), MoveFolderOrFileActivity.class);
                    intent.putExtra(OnlineDiskUtils.currentPathId, "0");
                    intent.putExtra(OnlineDiskUtils.currentPathName, getActivity().getString(R.string.my_online_disk));
                    intent.putExtra(OnlineDiskUtils.panType, OnlineDiskUtils.personalPan);
                    intent.putExtra(OnlineDiskUtils.moveFileList, list);
                    intent.putExtra(OnlineDiskUtils.multiMode, false);
                    startActivity(intent);
                }
            });
            dialog.show();
        }
    }

    /**
     * 在线删除生成ConfirmDialog
     *
     * @param file 文件
     * @return Dialog
     */
    public ConfirmDialog createDeleteDialog(final FileVO file) {
        // The file must not be null, since its type is read below. The dialog is shared, so its
        // listener is replaced on each call and confirming deletes the file from the latest call.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
        }
        // Only file and dir set a message. Any other type keeps the message from the previous
        // call.
        if (TextUtils.equals("file", file.getFileType())) {
            confirmDialog.setMessage(R.string.confirm_delete_from_personal_pan);
        } else if (TextUtils.equals("dir", file.getFileType())) {
            confirmDialog.setMessage(R.string.confirm_delete_dir_from_pan);
        }
        confirmDialog.setTitle(R.string.confirm_tip);
        // Confirming calls the presenter's deleteFile, which shows the full list again on success.
        confirmDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PersonalOnlineDiskPresenter) presenter).deleteFile(fileName, file);
            }
        });
        return confirmDialog;
    }

    @Override
    public void onLoadStart(boolean isRefresh) {
        // Only full loads use the loading indicator, because a refresh already shows the pull
        // spinner.
        if (!isRefresh) {
            showLoading();
        }
    }

    @Override
    public void onLoadFinish(boolean isRefresh) {
        // Mirrors onLoadStart: a full load hides the indicator, and a refresh ends the pull
        // spinner.
        if (!isRefresh) {
            hideLoading();
        } else {
            fileListView.onRefreshComplete();
        }
    }
}

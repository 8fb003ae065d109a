/*
 * Shows one folder of a group or one-to-one chat's online disk. It lists the folder from the
 * server, searches the chat's files, sorts them by upload time and uploads local files or pictures
 * into the folder. onCreate reads the chat and folder identity from the launching intent, then
 * loadFileList fetches the folder, fills displayFiles and the cached fileList, refills adminList
 * and binds them to a PanFileAdapter. Uploads take two routes: a single pick from the file browser
 * or image picker goes straight through uploadFile with progress in the title bar, while a
 * returned path list is queued with UploadManager, stored through SnapDBManager and shown in a
 * header list that UploadMsg events keep current. Events from other screens (folder created,
 * renamed, deleted, moved) reload the same folder with the loading dialog.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.LoadingDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestHandle;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.FileUtils;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.adapter.PanFileAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.reponse.CategoryResponse;
import com.neusoft.snap.upload.UploadManager;
import com.neusoft.snap.upload.UploadTaskAdapter;
import com.neusoft.snap.upload.UploadTaskVO;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.NoScrollListView;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.vo.FileVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群网盘
 */
public class GroupFileActivity extends BaseFileListActivtiy {
    /**
     * Pull-to-refresh list. A pull calls loadFileList without the dialog, and that call closes the
     * refresh indicator in onFinish or when there is no network.
     */
    private PullToRefreshListViewGai listView;// 文件列表控件
    /**
     * Header that holds the queued-upload list. It is removed from listView while a search keyword
     * is present and added back when the box is cleared.
     */
    private View headerView;
    /**
     * Shows uploadTasks through uploadAdapter inside the header, so queued uploads appear above
     * the folder's files.
     */
    private NoScrollListView headerUploadList;

    /**
     * Sent as user1 on list, search and upload requests whenever chatType is not "group".
     */
    private String user1Id;//发出者
    /**
     * Sent as user2 in non-group chats. It is also the target key for queued uploads when chatType
     * is "user".
     */
    private String user2Id;//接收者
    private PanFileAdapter fileAdapter;
    /**
     * Rebuilt at the start of uploadFile, searchFiles and loadFileList. Only the queued uploads in
     * onActivityResult build their own local params.
     */
    private RequestParams requestParams;
    /**
     * Action names handed to ApiClient: listing a folder here, and a single direct upload on the
     * next line.
     */
    private String listAction = "filelist";
    private String uploadAction = "simpleupload";
    /**
     * Folder whose contents are shown. onCreate overwrites this default with the currentPathId
     * extra, and listing, direct upload, queued upload, create-folder and multi-select all use it.
     */
    private String pathId = "0";// 默认文件夹的id为0
    private CategoryResponse categoryResponse;
    private Context activityContext;
    /**
     * Passed unchanged to each PanFileAdapter created here.
     */
    private String ownerId;// 创建文件夹用户的id
    private String groupId;// 群id
    /**
     * Last folder listing from loadFileList, in server order. A search replaces only displayFiles,
     * so clearing the search box copies this list back.
     */
    private ArrayList<FileVO> fileList = new ArrayList<FileVO>();
    /**
     * Shown only by requests made with the dialog flag and dismissed in each request's onFinish.
     */
    private Dialog loadingDialog = null;
    private LinearLayout operateLayout;
    /**
     * Static, so one value is shared by every instance of this class. uploadFile's onStart sets
     * it, and cancel, success or failure clears it. It switches the title-bar button between
     * cancel and the upload menu, and request code 1 ignores a picked file while it is true.
     */
    private static boolean isUploading = false;// 判断是否在上传文件
    /**
     * Handle of the latest direct upload, kept so the title-bar button can cancel it.
     */
    private RequestHandle uploadRequest;
    /**
     * Refilled in place from the "admins" field of every list or search response and never
     * reassigned.
     */
    private List<String> adminList = new ArrayList<>();
    /**
     * Compared with "group" and "user" by calling equals on it, so the launching intent must
     * supply msgType or those calls fail.
     */
    private String chatType;// 聊天类型

    /**
     * Shows the folder name with used and total space, or the upload percentage during a direct
     * upload. Its right button opens the upload menu or cancels.
     */
    SnapTitleBar titleBar = null;

    /**
     * Action name for searchFiles, sent each time the search text is non-empty.
     */
    private String searchAction = "search";// 搜索文件
    private SearchEditText searchEditText;// 搜索文件
    /**
     * Current text of the search box. An empty value means the normal folder view.
     */
    private String searchKeyword = "";// 搜索关键字
    /**
     * The list the adapter shows: either the sorted folder listing or the search results.
     * sortFiles reorders it in place, and the multi-select screen receives it as an extra.
     */
    private ArrayList<FileVO> displayFiles = new ArrayList<FileVO>();

    /**
     * Filled from the database by loadPendingUploads. New tasks reach the header through
     * uploadAdapter.addTask, and state changes arrive through UploadMsg events.
     */
    private List<UploadTaskVO> uploadTasks = new ArrayList<UploadTaskVO>();//列表中需要显示的上传任务
    private UploadTaskAdapter uploadAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_disk);
        Intent intent = getIntent();
        ownerId = intent.getStringExtra(OnlineDiskUtils.creatorId);
        user1Id = intent.getStringExtra(OnlineDiskUtils.personalId);
        user2Id = intent.getStringExtra(OnlineDiskUtils.targetUserId);
        groupId = intent.getStringExtra(OnlineDiskUtils.groupId);
        chatType = intent.getStringExtra(OnlineDiskUtils.msgType);
        // The folder id and name must be read before initViews sets the title and before the first
        // load uses pathId.
        pathId = intent.getStringExtra(OnlineDiskUtils.currentPathId);
        currentFolderName = intent.getStringExtra(OnlineDiskUtils.currentPathName);
        initViews();// 初始化控件
        initListeners();
        // The first load shows the loading dialog, and a dialog load always binds a new adapter.
        loadFileList(listAction, pathId, true);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Bar that is hidden while a search keyword is entered and shown again when the box is
        // empty.
        operateLayout = (LinearLayout) findViewById(R.id.operate);
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(currentFolderName);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupFileActivity.this.finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an upload runs, the button reads "取消" and cancels it.
                if (isUploading) {
                    if (null != uploadRequest) {
                        uploadRequest.cancel(true);
                    }
                } else {
                    // The menu's two choices come back through onActivityResult as request codes 1
                    // and 2.
                    showUploadMenu();
                }
            }
        });
        searchEditText = (SearchEditText) findViewById(R.id.onlineDiskSearchEdt);// 搜索文件的EditText
        activityContext = GroupFileActivity.this;
        loadingDialog = new LoadingDialog(this);
        listView = (PullToRefreshListViewGai) findViewById(R.id.mListView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // These views, the animation, sortOrder and the size fields are not declared here, so they
        // come from the base class. initListeners attaches to them, so initViews must run first.
        contentLayout = (LinearLayout) findViewById(R.id.iv_file_sort);
        arrowImage = (ImageView) findViewById(R.id.file_sort_icon);
        countText = (TextView) findViewById(R.id.iv_file_multi);
        titleText = (TextView) findViewById(R.id.iv_file_create);
        arrowAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        // A linear interpolator makes the sort arrow rotate at constant speed.
        LinearInterpolator lin = new LinearInterpolator();
        arrowAnimation.setInterpolator(lin);
        // Inflated against listView with attachToRoot false, so it gets the list's layout params
        // but is attached only by addHeaderView.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_online_disk, listView, false);
        headerUploadList = (NoScrollListView) headerView.findViewById(R.id.list_header_upload);
        // The adapter is built over the uploadTasks list that exists at this point.
        uploadAdapter = new UploadTaskAdapter(getActivity(), uploadTasks);
        headerUploadList.setAdapter(uploadAdapter);
        // The header is added before loadFileList sets the first file adapter.
        listView.addHeaderView(headerView);
    }

    /**
     * listview刷新，点击事件等操作
     */
    private void initListeners() {
        listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull reloads the same folder without the dialog, so the existing adapter is
                // reused rather than replaced.
                loadFileList(listAction, pathId, false);
            }
        });
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passes the current folder and chat identity. A created folder is reported back
                // through the CreateFolderSuccess event, which reloads this list.
                Intent intent = new Intent(getActivity(), CreateFolderActivity.class);
                intent.putExtra(OnlineDiskUtils.currentPathId, pathId);
                intent.putExtra(OnlineDiskUtils.panType, OnlineDiskUtils.groupPan);
                intent.putExtra(OnlineDiskUtils.msgType, chatType);
                intent.putExtra(OnlineDiskUtils.groupId, groupId);
                intent.putExtra(OnlineDiskUtils.personalId, user1Id);
                intent.putExtra(OnlineDiskUtils.targetUserId, user2Id);
                startActivity(intent);
            }
        });
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Starts the rotation, then flips desc to asc or asc to desc and re-sorts at once.
                // The arrow image changes only when the animation ends.
                arrowImage.startAnimation(arrowAnimation);//开始动画
                if (sortOrder.equals(OnlineDiskUtils.desc)) {
                    sortOrder = OnlineDiskUtils.asc;
                } else if (sortOrder.equals(OnlineDiskUtils.asc)) {
                    sortOrder = OnlineDiskUtils.desc;
                }
                sortFiles();
            }
        });
        countText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens multi-select only when something is shown. During a search, the search
                // results are what gets passed.
                if (displayFiles.size() != 0) {
                    Intent intent = new Intent(GroupFileActivity.this,
                            MultiFileActivity.class);
                    intent.putExtra(OnlineDiskUtils.multiFileList, displayFiles);
                    intent.putExtra(OnlineDiskUtils.currentPathName, currentFolderName);
                    intent.putExtra(OnlineDiskUtils.panType, OnlineDiskUtils.groupPan);
                    intent.putExtra(OnlineDiskUtils.currentPathId, pathId);
                    intent.putExtra(OnlineDiskUtils.msgType, chatType);
                    intent.putExtra(OnlineDiskUtils.groupId, groupId);
                    intent.putExtra(OnlineDiskUtils.personalId, user1Id);
                    intent.putExtra(OnlineDiskUtils.targetUserId, user2Id);
                    GroupFileActivity.this.startActivity(intent);
                }
            }
        });
        arrowAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The rotation is cleared before the static icon is set: desc shows the up arrow
                // and asc the down arrow.
                arrowImage.clearAnimation();
                //根据排序规则显示图标
                if (sortOrder.equals(OnlineDiskUtils.desc)) {
                    arrowImage.setBackgroundResource(R.drawable.time_sort_up_arrow);
                } else if (sortOrder.equals(OnlineDiskUtils.asc)) {
                    arrowImage.setBackgroundResource(R.drawable.time_sort_down_arrow);
                }
            }
        });
        // 文件搜索
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each typed character sends a new search request with
                // the loading dialog.
                searchKeyword = s.toString();
                if (!TextUtils.isEmpty(searchKeyword)) {
                    // While searching, the upload header, the upload button and the operate bar
                    // are hidden, so uploads and folder actions are only offered in the normal
                    // folder view.
                    listView.removeHeaderView(headerView);
                    titleBar.hideRightLayout();
                    operateLayout.setVisibility(View.GONE);
                    searchFiles(searchAction, true, searchKeyword);
                } else {
                    if (headerView != null) {
                        // Re-adds the header that was removed when the keyword first became
                        // non-empty.
                        listView.addHeaderView(headerView);
                    }
                    titleBar.showRightLayout();
                    operateLayout.setVisibility(View.VISIBLE);
                    displayFiles.clear();
                    displayFiles.addAll(fileList);// 将之前缓存的fileList列表重新展示在界面上
                    // An adapter exists only after a successful list or search response, so it may
                    // still need to be created here over the restored list.
                    if (fileAdapter == null) {
                        fileAdapter = new PanFileAdapter(activityContext, displayFiles, chatType, user1Id, user2Id, groupId, ownerId, adminList);
                        listView.setAdapter(fileAdapter);
                    } else {
                        // Leaves search mode before notifying, so the adapter redraws the restored
                        // listing as a plain folder view.
                        fileAdapter.setSearchMode(false);
                        fileAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent event) {
        // TextUtils.equals accepts null ids. Only an exit notice for this activity's group shows
        // the dialog.
        String eventMsg = (String) event.getData("group_exit_reason_msg");
        String eventGroupId = (String) event.getData("groupId");
        if (TextUtils.equals(eventGroupId, groupId)) {
            showGroupChangeInfoDialog(eventMsg);
        }
    }

    /**
     * 根据排序条件排序
     */
    private void sortFiles() {
        // Does nothing until displayFiles has entries and an adapter exists. The sort is in place
        // on the list the adapter was built over, and notifyDataSetChanged redraws it.
        if (displayFiles.size() != 0) {
            if (fileAdapter != null) {
                if (sortOrder.equals(OnlineDiskUtils.desc)) {
                    Collections.sort(displayFiles, new UploadTimeDescComparator());
                } else if (sortOrder.equals(OnlineDiskUtils.asc)) {
                    Collections.sort(displayFiles, new UploadTimeAscComparator());
                }
                fileAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker changes nothing.
        if (resultCode == RESULT_OK) {
            File file = null;
            File file2 = null;
            switch (requestCode) {
                // Request code 66 returns an outputList of paths. Each non-empty path becomes a
                // queued UploadTaskVO with its own params instead of going through uploadFile.
                case 66:
                    if (data != null) {
                        ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("outputList");
                        if (list != null && list.size() > 0) {
                            for (String filePath : list) {
                                if (!TextUtils.isEmpty(filePath)) {
                                    RequestParams params = new RequestParams();
                                    file = new File(filePath);
                                    params.put("pathId", pathId);
                                    // A FileNotFoundException is only printed, and the task is
                                    // still built and queued with that path.
                                    try {
                                        params.put("mfiles", file);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    if (chatType.equals("group")) {
                                        params.put("groupId", groupId);
                                    } else {
                                        params.put("user1", user1Id);
                                        params.put("user2", user2Id);
                                    }
                                    // The queue key is the peer user id for a "user" chat and the
                                    // group id otherwise. loadPendingUploads reads tasks back with
                                    // the same rule.
                                    String target = GroupFileActivity.this.user2Id;
                                    if (!TextUtils.equals("user", chatType)) {
                                        target = groupId;
                                    }
                                    UploadTaskVO job = new UploadTaskVO(target, chatType, ApiUrls.getUploadUrl(), params, filePath, file.getName(), pathId);
                                    // The job is queued, saved through SnapDBManager, and
                                    // announced with uploadMsgType 6. eventOnUploadMsg then adds
                                    // it to the header only if it targets the folder on screen.
                                    UploadManager.getInstance().enqueue(job);
                                    SnapDBManager.getInstance(SnapApplication.getInstance()).saveUploadTask(job);
                                    UIEvent event = new UIEvent();
                                    event.setType(UIEventType.UploadMsg);
                                    event.putData("uploadMsgType", 6);
                                    event.putData("uploadJob", job);
                                    UIEventManager.getInstance().broadcast(event);
                                }
                            }
                        }
                    }
                    break;
                // Request code 1 is the local file browser, which returns a filePath extra. A
                // blank path only shows a toast.
                case 1:
                    if (data != null) {
                        String filePath = data.getStringExtra("filePath");
                        if (StringUtils.isBlank(filePath)) {
                            Toast.makeText(this, "找不到文件", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // While a direct upload is running, a newly picked file is dropped without
                        // any message.
                        if (!isUploading) {
                            file2 = new File(filePath);
                            // selectedTime holds sizeLimit and lastLoadTime holds totalUsed from
                            // the last successful listing, so their difference is free space.
                            // Example: with a limit of 1073741824 and 1000000000 used, 73741824
                            // bytes remain, so an 80000000-byte file is refused. A selectedTime of
                            // -1 skips this check.
                            if ((file2.length() > (selectedTime - lastLoadTime))
                                    && selectedTime != -1) {
                                ToastUtils.showToast(
                                        GroupFileActivity.this,
                                        getResources().getString(
                                                R.string.pan_out_of_limit));
                                return;
                            }
                            // A per-file cap, checked separately even when enough space remains.
                            if (file2.length() > OnlineDiskUtils.maxFileSize) {
                                ToastUtils.showToast(
                                        GroupFileActivity.this,
                                        getResources()
                                                .getString(
                                                        R.string.pan_file_size_out_of_limit_cannot_upload));
                                return;
                            }
                            uploadFile(uploadAction, pathId, new File(filePath));
                        }
                    }
                    break;
                // Request code 2 is the image picker. FileUtils.getPathFromUri turns the returned
                // Uri into a file path, and the same two size checks as code 1 follow.
                case 2:
                    if (data != null) {
                        Uri uri = data.getData();

                        String imagePath = FileUtils.getPathFromUri(uri);// 获取图片的路径

                        if (StringUtils.isBlank(imagePath)) {
                            Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        file2 = new File(imagePath);

                        if ((file2.length() > (selectedTime - lastLoadTime))
                                && selectedTime != -1) {
                            ToastUtils.showToast(
                                    GroupFileActivity.this,
                                    getResources().getString(
                                            R.string.pan_out_of_limit));
                            return;
                        }
                        if (file2.length() > OnlineDiskUtils.maxFileSize) {
                            ToastUtils.showToast(
                                    GroupFileActivity.this,
                                    getResources()
                                            .getString(
                                                    R.string.pan_file_size_out_of_limit_cannot_upload));
                            return;
                        }
                        uploadFile(uploadAction, pathId, new File(imagePath));
                    }
                    break;
            }
        }
    }

    /**
     * 上传文件
     */
    private void uploadFile(String api, final String pathId, final File file) {
        // Without a network only a toast appears: nothing is sent and isUploading stays false.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(activityContext,
                    getResources().getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            requestParams = new RequestParams();
            requestParams.put("pathId", pathId);
            try {
                // A FileNotFoundException is only printed, and the request is still sent with the
                // remaining params.
                requestParams.put("mfiles", file);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            // 判断是否为群网盘
            if (chatType.equals("group")) {
                requestParams.put("groupId", groupId);
            } else {
                requestParams.put("user1", user1Id);
                requestParams.put("user2", user2Id);
            }
            // One event object is reused for the whole upload: onProgress broadcasts it with type
            // 2 and a progress text, and onFinish rebroadcasts it with type 3.
            final UIEvent event = new UIEvent();
            event.setType(UIEventType.UploadProgressNotice);
            // The handle is stored so the title-bar button, while isUploading is true, can call
            // cancel on it.
            uploadRequest = ApiClient.getFileApiHandle(api, requestParams,
                    new JsonResponseHandler() {
                        @Override
                        public void onStart() {
                            // Marks the upload active and turns the right button into 取消, until
                            // cancel, success or failure restores the upload icon.
                            isUploading = true;
                            titleBar.setRightLayoutText("取消");
                        }

                        @Override
                        public void onCancel() {
                            isUploading = false;
                            // Restores the folder-name title that the percentage display replaced.
                            titleBar.setTitle(currentFolderName);
                            titleBar.setRightLayoutText("");
                            titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
                            ToastUtils.showToast(GroupFileActivity.this, "取消成功");
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            super.onProgress(bytesWritten, totalSize);
                            // Skips any update where more bytes are reported than the total, so
                            // the title never shows more than 100%.
                            if (bytesWritten > totalSize) {
                                return;
                            }
                            //在标题栏显示进度
                            int progress = (int) ((bytesWritten * 1.0 / totalSize) * 100);
                            // A truncated percentage: 512 of 2048 bytes gives 0.25 × 100 = 25,
                            // shown as 上传25%. The same text is broadcast for other listeners.
                            titleBar.setTitle("上传" + String.valueOf(progress) + "%");
                            //发送事件显示进度
                            event.putData("type", 2);
                            event.putData("progressMsg", "上传" + String.valueOf(progress) + "%");
                            UIEventManager.getInstance().broadcast(event);
                        }

                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                            try {
                                String errorCode = response
                                        .getString("errcode");
                                String errorMsg = response
                                        .getString("errmsg");
                                // The title bar is restored before errcode is checked, so both a
                                // server error and a success re-enable the upload button.
                                isUploading = false;
                                titleBar.setTitle(currentFolderName);
                                titleBar.setRightLayoutText("");
                                titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
                                titleBar.setRightLayoutEnabled(true);
                                // An errcode of "0" means the file was saved. The reload with the
                                // dialog also refreshes sizeLimit and totalUsed for the next size
                                // check.
                                if ("0"
                                        .equals(errorCode)) {
                                    Toast.makeText(activityContext, "文件上传保存成功", Toast.LENGTH_SHORT).show();
                                    loadFileList(listAction, pathId, true);
                                    //业务：当有文件上传后，刷新群聊主页面的群信息内容
                                    UIEvent event = new UIEvent();
                                    event.setType(UIEventType.UpdateTeamMainMsg);
                                    UIEventManager.getInstance().broadcast(event);
                                } else {
                                    // The server's errmsg text is shown as it is, and the listing
                                    // stays unchanged.
                                    Toast.makeText(activityContext, errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            Log.i("tag", content);
                            // Failure restores the title bar the same way as success does, then
                            // shows a generic toast and logs the error.
                            isUploading = false;
                            titleBar.setTitle(currentFolderName);
                            titleBar.setRightLayoutText("");
                            titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
                            titleBar.setRightLayoutEnabled(true);
                            Toast.makeText(activityContext, "上传文件失败", Toast.LENGTH_SHORT).show();
                            Log.e("wm_upload", "/" + error);
                        }

                        @Override
                        public void onFinish() {
                            //广播上传结束
                            event.putData("type", 3);
                            UIEventManager.getInstance().broadcast(event);

                        }
                    });
        }
    }

    /**
     * 文件搜索功能
     */
    private void searchFiles(String api, boolean dialog, final String keyWord) {
        if (!NetworkUtils.isNetworkAvailable()) {
            // Called without the dialog, this closes the pull-to-refresh indicator instead, so it
            // does not spin forever.
            if (!dialog) {
                listView.onRefreshComplete();
            }
            Toast.makeText(activityContext,
                    getResources().getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            final boolean showDialog = dialog;
            requestParams = new RequestParams();
            // The search is scoped by chat only (group id, or the two user ids). The current
            // folder id is not sent.
            requestParams.put("k", keyWord);// 用于搜索的关键字
            // 判断是否为群网盘
            if (chatType.equals("group")) {
                requestParams.put("groupId", groupId);
            } else {
                requestParams.put("user1", user1Id);
                requestParams.put("user2", user2Id);
            }
            ApiClient.postFileApi(api, requestParams, new JsonResponseHandler() {

                @Override
                public void onStart() {
                    if (showDialog) {
                        loadingDialog.show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    try {
                        String errorCode = response
                                .getString("errcode");
                        String errorMsg = response
                                .getString("errmsg");
                        String adminString = response
                                .getString("admins");
                        // Admins are refilled before errcode is checked, so even an error response
                        // updates adminList.
                        adminList.clear();
                        if (!TextUtils.isEmpty(adminString)) {
                            JSONArray jsonArray = new JSONArray(adminString);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                adminList.add(jsonArray.get(i).toString());
                            }
                        }
                        if ("0"
                                .equals(errorCode)) {
                            categoryResponse = new CategoryResponse();
                            categoryResponse.parseJson(response);
                            // Results replace displayFiles only. fileList keeps the folder listing
                            // for when the keyword is cleared.
                            displayFiles.clear();
                            displayFiles.addAll(categoryResponse.getmFileVOs());
                            // Sorted by FileVO's natural ordering, not by the sort arrow's order.
                            Collections.sort(displayFiles);
                            if (fileAdapter == null) {
                                fileAdapter = new PanFileAdapter(activityContext, displayFiles, chatType, user1Id, user2Id, groupId, ownerId, adminList);
                                fileAdapter.setSearchKeyword(keyWord);
                                listView.setAdapter(fileAdapter);
                            } else {
                                // The keyword is handed to the adapter both when it is created and
                                // when it is reused, before redrawing.
                                fileAdapter.setSearchKeyword(keyWord);
                                fileAdapter.notifyDataSetChanged();
                            }
                            // An empty result leaves the list empty and adds a toast.
                            if (displayFiles == null || displayFiles.size() == 0) {
                                ToastUtils.showToast(GroupFileActivity.this, "暂无要显示的数据");
                            }
                        } else {
                            ToastUtils.showToast(GroupFileActivity.this, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Toast.makeText(activityContext, "获取失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    // Dismissed on every outcome. The refresh indicator is closed only for calls
                    // made without the dialog.
                    loadingDialog.dismiss();
                    if (!showDialog) {
                        listView.onRefreshComplete();
                    }
                }
            });
        }
    }

    /**
     * Reads the stored upload tasks for this chat target, chat type and folder, puts each back
     * into UploadManager's queue and adds it to the header list. It runs at the start of every
     * loadFileList, whether or not the network is available.
     */
    public void loadPendingUploads() {
        String target = user2Id;
        if (!TextUtils.equals("user", chatType)) {
            target = groupId;
        }
        // uploadTasks is reassigned to the list the database returns. A null result skips the
        // loop.
        uploadTasks = SnapDBManager.getInstance(SnapApplication.getInstance()).getUploadTasks(target, chatType, pathId);
        if (uploadTasks != null && uploadAdapter != null) {
            for (UploadTaskVO task : uploadTasks) {
                UploadManager.getInstance().enqueue(task);
                uploadAdapter.addTask(task);
            }
        }
    }

    /**
     * 获取文件列表
     */
    private void loadFileList(String api, final String pathId, boolean dialog) {
        // Pending uploads are restored first, so the header shows queued tasks even when the
        // listing request cannot be sent.
        loadPendingUploads();  // 加载待发送任务
        if (!NetworkUtils.isNetworkAvailable()) {
            if (!dialog) {
                listView.onRefreshComplete();
            }
            Toast.makeText(activityContext,
                    getResources().getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            final boolean showDialog = dialog;
            requestParams = new RequestParams();
            // parentId selects the folder whose children are listed.
            requestParams.put("parentId", pathId);
            if (chatType.equals("group")) {
                requestParams.put("groupId", groupId);
            } else {
                requestParams.put("user1", user1Id);
                requestParams.put("user2", user2Id);
            }
            ApiClient.postFileApi(api, requestParams,
                    new JsonResponseHandler() {

                        @Override
                        public void onStart() {
                            if (showDialog) {
                                loadingDialog.show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                            try {
                                String errorCode = response
                                        .getString("errcode");
                                String errorMsg = response
                                        .getString("errmsg");
                                String adminString = response
                                        .getString("admins");
                                // Admin ids replace the contents of adminList, the same list object
                                // that is passed to every PanFileAdapter.
                                adminList.clear();
                                if (!TextUtils.isEmpty(adminString)) {
                                    JSONArray jsonArray = new JSONArray(adminString);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        adminList.add(jsonArray.get(i).toString());
                                    }
                                }
                                if ("0"
                                        .equals(errorCode)) {
                                    // sizeLimit and totalUsed are read only on success and kept
                                    // for the space check in onActivityResult.
                                    selectedTime = JsonUtils.getLong(
                                            response, "sizeLimit");
                                    lastLoadTime = JsonUtils.getLong(response,
                                            "totalUsed");
                                    DecimalFormat df = new DecimalFormat("###0.0");
                                    // Bytes divided by 1024 three times give gigabytes with one
                                    // decimal: 1073741824 becomes 1.0G and 5368709120 becomes
                                    // 5.0G. The title then reads the folder name followed by
                                    // used/total in parentheses.
                                    String totalSpace = df.format((float) selectedTime / 1024 / 1024 / 1024) + "G";
                                    titleBar.setTitle(currentFolderName + "(" +
                                            CommonUtils.formatSizeShort(lastLoadTime) + "/" + totalSpace + ")");
                                    categoryResponse = new CategoryResponse();
                                    categoryResponse.parseJson(response);
                                    displayFiles.clear();
                                    displayFiles.addAll(categoryResponse.getmFileVOs());
                                    // fileList copies the listing before sorting, so it keeps
                                    // server order while displayFiles is sorted by FileVO's
                                    // natural order.
                                    fileList.clear();
                                    fileList.addAll(displayFiles);
                                    Collections.sort(displayFiles);
                                    // A dialog load (first open, upload success, folder events)
                                    // always binds a new adapter. A pull refresh reuses the
                                    // existing one and switches it out of search mode.
                                    if (showDialog) {
                                        fileAdapter = new PanFileAdapter(activityContext, displayFiles, chatType, user1Id, user2Id, groupId, ownerId, adminList);
                                        listView.setAdapter(fileAdapter);
                                    } else {
                                        if (fileAdapter == null) {
                                            fileAdapter = new PanFileAdapter(activityContext, displayFiles, chatType, user1Id, user2Id, groupId, ownerId, adminList);
                                            listView.setAdapter(fileAdapter);
                                            fileAdapter.notifyDataSetChanged();
                                        } else {
                                            fileAdapter.setSearchMode(false);
                                            fileAdapter.notifyDataSetChanged();
                                        }
                                    }
                                } else {
                                    // On an error code only the message is shown, and the current
                                    // listing is kept.
                                    ToastUtils.showToast(GroupFileActivity.this, errorMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            Toast.makeText(activityContext, "获取失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFinish() {
                            loadingDialog.dismiss();
                            if (!showDialog) {
                                listView.onRefreshComplete();
                            }
                        }
                    });
        }
    }

    /**
     * Each of these folder-change events reloads the current folder with the loading dialog, which
     * also binds a new adapter.
     */
    @UIEventHandler(UIEventType.CreateFolderSuccess)
    public void eventOnCreateFolderSuccess(UIEvent event) {
        Log.e("wm_pan", "CreateFolderSuccess");
        loadFileList(listAction, pathId, true);
    }

    // 文件重命名
    @UIEventHandler(UIEventType.RenameFileSuccess)
    public void eventOnRenameFileSuccess(UIEvent event) {
        Log.e("wm_pan", "RenameFolderSuccess");
        loadFileList(listAction, pathId, true);
    }

    // 文件删除
    @UIEventHandler(UIEventType.DeleteFileSuccess)
    public void eventOnDeleteFileSuccess(UIEvent event) {
        loadFileList(listAction, pathId, true);
    }

    // 文件移动
    @UIEventHandler(UIEventType.PanMoveSuccess)
    public void eventOnPanMoveSuccess(UIEvent event) {
        Log.e("wm_pan", "MoveSuccess");
        loadFileList(listAction, pathId, true);
    }

    @UIEventHandler(UIEventType.MultiDeleteFileSuccess)
    public void eventOnMultiDeleteFileSuccess(UIEvent event) {
        Log.e("wm_pan", "MultiDeleteFileSuccess");
        loadFileList(listAction, pathId, true);
    }
    @UIEventHandler(UIEventType.UploadMsg)
    public void eventOnUploadMsg(UIEvent event) {
        // Dispatches on uploadMsgType: 6 is a newly queued job, 2 progress, 4 failure with a
        // message, 3 success and 5 a plain redraw. Any other value is ignored.
        int messageType = event.getInt("uploadMsgType");
        if (6 == messageType) {
            UploadTaskVO job = (UploadTaskVO) event.getData("uploadJob");
            if (job != null && uploadAdapter != null) {
                // Only jobs for the folder on screen join the header list. Jobs for other folders
                // stay queued in UploadManager.
                if (TextUtils.equals(pathId, job.getUploadPathID())) {
                    uploadAdapter.addTask(job);
                }
            }
        } else if (2 == messageType) {//上传进度
            String uploadId = (String) event.getData("uploadId");
            // The Integer cast unboxes, so a type-2 event must carry uploadProgress.
            int progress = (Integer) event.getData("uploadProgress");
            if (uploadAdapter != null) {
                uploadAdapter.updateTaskState(2, uploadId, progress, "");
            }
        } else if (4 == messageType) {//上传失败
            String uploadId = (String) event.getData("uploadId");
            String errorMsg = (String) event.getData("uploadMsg");
            // A failure without an uploadId is ignored. The task's state in the header changes to
            // 4 with the server's message.
            if (uploadId != null && uploadAdapter != null) {
                uploadAdapter.updateTaskState(4, uploadId, 0, errorMsg);
            }
        } else if (3 == messageType) {//上传成功
            String uploadId = (String) event.getData("uploadId");
            if (uploadAdapter != null) {
                uploadAdapter.removeTask(uploadId);
            }
            // A finished upload leaves both the header list and UploadManager's queue. The
            // folder is then reloaded with the dialog so the new file appears.
            UploadManager.removeTask(uploadId);
            loadFileList(listAction, pathId, true);
        } else if (5 == messageType) {
            if (uploadAdapter != null) {
                uploadAdapter.notifyDataSetChanged();
            }
        }
    }

    @UIEventHandler(UIEventType.UploadProgressNotice)
    public void eventOnUploadProgress(UIEvent event) {
    }
 /**
     * 显示上传方式菜单
     */
    private void showUploadMenu() {
        // A title-less TipDialog offers two choices. Each choice dismisses the dialog before
        // starting its picker, and the results arrive in onActivityResult as codes 1 and 2.
        final Dialog dialog = new Dialog(this, R.style.TipDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pan_upload);

        RelativeLayout pictureLayout = (RelativeLayout) dialog.findViewById(R.id.pan_upload_pic);
        RelativeLayout fileLayout = (RelativeLayout) dialog.findViewById(R.id.pan_upload_file);

        fileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intentLocal = new Intent();
                // 设置跳转本地文件夹
                intentLocal.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The browser opens at the root of external storage, labelled 存储卡, with isRoot
                // set.
                intentLocal.putExtra("pathId", "0");
                intentLocal.putExtra(OnlineDiskUtils.filePath, Environment.getExternalStorageDirectory().getPath());
                intentLocal.putExtra(OnlineDiskUtils.fileName, "存储卡");
                intentLocal.putExtra(OnlineDiskUtils.isRoot, true);
                intentLocal.setClass(GroupFileActivity.this, UploadLocalFileActivity.class);

                startActivityForResult(intentLocal, 1);
            }
        });

        pictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(
                            Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                startActivityForResult(intent,
                        2);
            }
        });

        dialog.show();
    }
}

/*
 * Shows one folder of the user's personal online disk as a pull-to-refresh list, with a header
 * list of queued uploads above the files. loadFiles posts the folder id, reads the quota and the
 * file list from the reply, sorts the files by upload time into displayFiles and keeps a copy in
 * selectedFiles. searchFiles refills displayFiles from a keyword query, and clearing the search
 * box restores it from selectedFiles without a network call. Files reach the server either
 * directly through uploadFile, whose progress appears in the title bar, or as tasks queued in
 * UploadManager, whose UploadMsg events drive the header list. Folder creation, rename, delete,
 * move, multi-delete and finished-upload events each reload the current folder.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Activity;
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
import com.neusoft.nmaf.im.UserConfigManager;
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
import com.neusoft.snap.adapter.FileListAdapter;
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
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网盘Activity
 */
public class OnlineDiskActivity extends BaseFileListActivtiy {

    //文件列表的接口
    private String listAction = "filelist";
    //上传文件
    private String uploadAction = "simpleupload";
    //文件搜索接口
    private String searchAction = "search";

    /**
     * Despite the name, this holds the whole listing of the current folder from the last
     * successful loadFiles, not a user selection. It is the source that restores displayFiles when
     * the search box is cleared, and the list handed to MultiFileActivity. Search results never
     * touch it.
     */
    private ArrayList<FileVO> selectedFiles = new ArrayList<>();//当前目录加载到的全部文件
    private FileListAdapter adapter;
    private PullToRefreshListViewGai listView;
    /**
     * Shared by loadFiles, searchFiles and uploadFile; each rebuilds it before sending, so it only
     * holds the parameters of the most recent request.
     */
    private RequestParams requestParams;
    /**
     * The parsed reply of the latest successful listing or search; displayFiles is refilled from
     * its getmFileVOs().
     */
    private CategoryResponse response;
    private Context context;
    private Dialog loadingDialog = null;
    /**
     * Kept so the title bar's right button can cancel the running direct upload; set from the
     * handle that getPortalApiHandle returns.
     */
    private RequestHandle uploadRequest;

    private int pageIndex = 1;
    private int defaultFrom = 0;
    private int sourceFrom = defaultFrom;

    private SnapTitleBar titleBar = null;//顶部标题区域
    private LinearLayout operateLayout;//底部操作区域
    /**
     * Set in the upload handler's onStart and cleared in onCancel, onSuccess and onFailure. While
     * true, the right title button cancels instead of opening the upload menu, and a file returned
     * with request code 1 is ignored.
     */
    private boolean isUploading = false;//标记上传状态

    /**
     * Read from the panSendMode extra. In select mode the stored upload tasks are not loaded and
     * the upload button and bottom bar are not restored after a search.
     */
    boolean isSelectMode = false;//默认非选择模式

    //搜索框
    private SearchEditText searchEditText;//搜索输入框
    private String searchKeyword = "";//搜索的关键字
    /**
     * The list the FileListAdapter is built with: either the folder listing or search results,
     * always sorted by the current sortOrder before the adapter is notified.
     */
    private ArrayList<FileVO> displayFiles = new ArrayList<>();//最终显示的

    /**
     * Order matters: the intent extras must be read before initViews uses currentFolderName for
     * the title, views must exist before bindListeners attaches to them, and loadFiles needs
     * listView, titleBar and loadingDialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_disk);
        //每一次进入该页面，都会重新获取一次配额信息，加载文件列表
        currentFolderId = getIntent().getStringExtra(OnlineDiskUtils.currentPathId);
        currentFolderName = getIntent().getStringExtra(OnlineDiskUtils.currentPathName);
        // 获取是否是选择模式
        isSelectMode = getIntent().getBooleanExtra(OnlineDiskUtils.panSendMode,false);
        // Only select-mode instances are passed to OnlineDiskUtils.pushActivity.
        if (isSelectMode){
            OnlineDiskUtils.pushActivity(this);
        }
        initViews();
        bindListeners();
        loadFiles(listAction, currentFolderId, true);
    }

    private View headerView;
    private NoScrollListView headerUploadList;
    private UploadTaskAdapter uploadAdapter;
    /**
     * Starts as the empty list given to UploadTaskAdapter; loadUploadTasks later reassigns this
     * field to the rows read from the database and adds them to the adapter one by one.
     */
    private List<UploadTaskVO> uploadTasks = new ArrayList<UploadTaskVO>();

    /**
     * Looks up the views, prepares the sort-arrow rotation and inserts the upload header into the
     * list; it must run before bindListeners, which dereferences these fields.
     */
    private void initViews() {
        context = this;
        sourceFrom = getIntent().getIntExtra("from", 0);
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(currentFolderName);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        // The right title button has two roles: while an upload runs it cancels the request
        // (onStart relabels it "取消"), otherwise it opens the upload menu.
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isUploading) {
                    //取消上传
                    if (null != uploadRequest) {
                        uploadRequest.cancel(true);
                    }
                } else {
                    showUploadMenu();
                }
            }
        });

        loadingDialog = new LoadingDialog(this);

        searchEditText = (SearchEditText) findViewById(R.id.onlineDiskSearchEdt);
        listView = (PullToRefreshListViewGai) findViewById(R.id.mListView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        contentLayout = (LinearLayout) findViewById(R.id.iv_file_sort);
        arrowImage = (ImageView) findViewById(R.id.file_sort_icon);
        // One rotation animation is reused for every sort toggle; its listener, set in
        // bindListeners, swaps the arrow icon when it ends.
        arrowAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        LinearInterpolator li = new LinearInterpolator();
        arrowAnimation.setInterpolator(li);
        countText = (TextView) findViewById(R.id.iv_file_multi);
        titleText = (TextView) findViewById(R.id.iv_file_create);
        operateLayout = (LinearLayout) findViewById(R.id.operate);

        // Inflated with listView as parent but not attached, so its layout params fit the list; it
        // is added through addHeaderView instead.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_online_disk, listView, false);
        headerUploadList = (NoScrollListView) headerView.findViewById(R.id.list_header_upload);
        uploadAdapter = new UploadTaskAdapter(getActivity(), uploadTasks);
        headerUploadList.setAdapter(uploadAdapter);
        // The header is removed while a search is active and added back when the keyword is
        // cleared.
        listView.addHeaderView(headerView);
    }

    /**
     * Wires pull-to-refresh, create-folder, multi-file, sort toggle and search box; every listener
     * reads state loaded by loadFiles, such as sortOrder, currentFolderId and selectedFiles.
     */
    private void bindListeners() {
        listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Passing false makes loadFiles skip the loading dialog, reuse the existing
                // adapter and end the pull-to-refresh animation in onFinish.
                loadFiles(listAction, currentFolderId, false);
            }
        });

        titleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new folder is not added here; a CreateFolderSuccess event later triggers
                // eventOnCreateFolderSuccess, which reloads the folder.
                Intent createIntent = new Intent(OnlineDiskActivity.this, CreateFolderActivity.class);
                createIntent.putExtra(OnlineDiskUtils.currentPathId, currentFolderId);
                createIntent.putExtra(OnlineDiskUtils.panType, OnlineDiskUtils.personalPan);
                startActivity(createIntent);
            }
        });
        countText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing on an empty folder; otherwise sends the full folder listing, not
                // the search results, as a serializable list to MultiFileActivity.
                if (selectedFiles.size() != 0) {
                    Intent intent = new Intent(OnlineDiskActivity.this, MultiFileActivity.class);
                    intent.putExtra(OnlineDiskUtils.multiFileList, selectedFiles);
                    intent.putExtra(OnlineDiskUtils.currentPathName, currentFolderName);
                    intent.putExtra(OnlineDiskUtils.panType, OnlineDiskUtils.personalPan);
                    intent.putExtra(OnlineDiskUtils.currentPathId, currentFolderId);
                    startActivity(intent);
                }
            }
        });
        arrowAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // By the time the rotation ends, the click handler has already flipped sortOrder,
                // so the icon shows the new order: desc shows the up arrow, asc the down arrow.
                arrowImage.clearAnimation();
                if (sortOrder.equals(OnlineDiskUtils.desc)) {
                    arrowImage.setBackgroundResource(R.drawable.time_sort_up_arrow);
                } else if (sortOrder.equals(OnlineDiskUtils.asc)) {
                    arrowImage.setBackgroundResource(R.drawable.time_sort_down_arrow);
                }
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        contentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The animation starts first, but the order is toggled and the list re-sorted at
                // once; the icon change waits for onAnimationEnd.
                arrowImage.startAnimation(arrowAnimation);
                if (sortOrder.equals(OnlineDiskUtils.desc)) {
                    sortOrder = OnlineDiskUtils.asc;
                } else if (sortOrder.equals(OnlineDiskUtils.asc)) {
                    sortOrder = OnlineDiskUtils.desc;
                }
                sortFiles();
            }
        });

        //为搜索框绑定监听
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //更新搜索关键字
                searchKeyword = s.toString();
                // Each edit with a non-empty keyword sends a new search request; results replace
                // displayFiles, while selectedFiles keeps the folder listing.
                if (!TextUtils.isEmpty(searchKeyword)) {//搜索
                    // During a search the upload header, the upload button and the bottom operate
                    // bar are hidden, so uploads and folder actions cannot start from search
                    // results.
                    listView.removeHeaderView(headerView);
                    titleBar.hideRightLayout();
                    operateLayout.setVisibility(View.GONE);
                    searchFiles(searchAction, true, searchKeyword);
                } else {//不搜索了
                    // headerView is set in initViews, so on this path it is re-added every time
                    // the keyword becomes empty.
                    if(headerView!=null){
                        listView.addHeaderView(headerView);
                    }
                    // In select mode the upload button and operate bar stay hidden after a search,
                    // matching the select-mode screen.
                    if (!isSelectMode) {
                        titleBar.showRightLayout();
                        operateLayout.setVisibility(View.VISIBLE);
                    }
                    // Restores the folder view locally from selectedFiles, the last loaded
                    // listing, without a network call, and setHighlight(false) is applied to the
                    // existing adapter before refreshing it.
                    displayFiles.clear();
                    displayFiles.addAll(selectedFiles);
                    if (adapter == null) {
                        adapter = new FileListAdapter(OnlineDiskActivity.this, displayFiles, currentFolderId, isSelectMode);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.setHighlight(false);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void onBackClicked() {
        finish();
    }

    /**
     * A two-option dialog: local file goes to UploadLocalFileActivity with request code 1, picture
     * goes to the image selector, which answers with request code 66.
     */
    private void showUploadMenu() {
        final Dialog dialog = new Dialog(this, R.style.TipDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pan_upload);
        //上传图片
        RelativeLayout uploadPicture = (RelativeLayout) dialog.findViewById(R.id.pan_upload_pic);

        RelativeLayout uploadFile = (RelativeLayout) dialog.findViewById(R.id.pan_upload_file);
        uploadFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent chooseIntent = new Intent();
                // The chooser starts at the external storage root, marked with isRoot true and the
                // display name "存储卡".
                chooseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                chooseIntent.putExtra("pathId", "0");
                chooseIntent.putExtra(OnlineDiskUtils.filePath, Environment.getExternalStorageDirectory().getPath());
                chooseIntent.putExtra(OnlineDiskUtils.fileName, "存储卡");
                chooseIntent.putExtra(OnlineDiskUtils.isRoot, true);
                chooseIntent.setClass(OnlineDiskActivity.this, UploadLocalFileActivity.class);
                startActivityForResult(chooseIntent, 1);
            }
        });
        uploadPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The picture selector answers request 66: each picture becomes a queued upload.
                ImageSelectorActivity.start(OnlineDiskActivity.this, 9, 1, false, false, true, false);
            }
        });
        dialog.show();
    }

    /**
     * Handles three request codes: 1 uploads one local file directly, 2 uploads one picture given
     * as a content Uri, and 66 queues every picked picture in UploadManager. Any result other than
     * RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1 /*REQ_PAN_FILE*/:
                    if (null != data) {
                        String filePath = data.getStringExtra(OnlineDiskUtils.filePath);
                        if (StringUtils.isBlank(filePath)) {
                            Toast.makeText(OnlineDiskActivity.this, "找不到文件", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A second direct upload cannot start while one runs; the picked file is
                        // then dropped without a message.
                        if (!isUploading){
                            File checkSizeFile = new File(filePath);
                            // selectedTime holds the sizeLimit and lastLoadTime the totalUsed from
                            // the last listing, so the difference is the remaining quota in bytes;
                            // a value of -1 skips this check. Example: limit 1073741824 and used
                            // 1073000000 leave 741824 bytes, so a 1048576-byte file shows the
                            // out-of-limit toast. A file that fits the quota is still refused if
                            // it exceeds OnlineDiskUtils.maxFileSize.
                            if (checkSizeFile.length() > (selectedTime - lastLoadTime) && selectedTime != -1){
                                ToastUtils.showToast(OnlineDiskActivity.this,getResources().getString(R.string.pan_out_of_limit));
                            }else if (checkSizeFile.length() > OnlineDiskUtils.maxFileSize){
                                ToastUtils.showToast(OnlineDiskActivity.this,getResources().getString(R.string.pan_file_size_out_of_limit_cannot_upload));
                            }else {
                                uploadFile(uploadAction, currentFolderId, new File(filePath));
                            }
                        }
                    }
                    break;
                // Same quota and size checks as request 1, but the path comes from the returned
                // Uri and there is no isUploading check.
                case 2 /*REQ_PAN_PICTURE*/:
                    if (null != data) {
                        Uri uri = data.getData();
                        String filePath = FileUtils.getPathFromUri(uri);
                        if (StringUtils.isBlank(filePath)) {
                            Toast.makeText(OnlineDiskActivity.this, "找不到图片", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File checkSizeFile = new File(filePath);
                        if (checkSizeFile.length() > (selectedTime - lastLoadTime) && selectedTime != -1){
                            ToastUtils.showToast(OnlineDiskActivity.this,getResources().getString(R.string.pan_out_of_limit));
                        }else if (checkSizeFile.length() > OnlineDiskUtils.maxFileSize){
                            ToastUtils.showToast(OnlineDiskActivity.this,getResources().getString(R.string.pan_file_size_out_of_limit_cannot_upload));
                        }else {
                            uploadFile(uploadAction, currentFolderId, new File(filePath));
                        }
                    }
                    break;
                // Quota and size are not checked here; each picture becomes an UploadTaskVO that
                // UploadManager sends in the background instead of uploadFile.
                case 66:
                    if (null != data) {
                        ArrayList<String> filePathList = (ArrayList<String>) data.getSerializableExtra("outputList");
                        // The user id and the "psersonalPan" tag used here are the same keys
                        // loadUploadTasks passes to getUploadTasks, so tasks saved here are found
                        // when the folder is reopened.
                        String userNumber = UserConfigManager.getInstance().getUserId4();
                        if (filePathList != null && filePathList.size() > 0) {
                            for (String filePath : filePathList) {
                                if (!TextUtils.isEmpty(filePath)) {
                                    RequestParams params = new RequestParams();
                                    File NetFile = new File(filePath);
                                    params.put("pathId", currentFolderId);
                                    try {
                                        params.put("mfiles", NetFile);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    // The task records the target folder id, which
                                    // eventOnUploadMsg compares with currentFolderId before
                                    // showing it in the header list.
                                    UploadTaskVO uploadJob = new UploadTaskVO(userNumber, "psersonalPan", ApiUrls.getSimpleUploadPfileUrl(), params, filePath, NetFile.getName(), currentFolderId);
                                    // Each task is queued, saved to the database and announced
                                    // with an UploadMsg event of type 6; eventOnUploadMsg in this
                                    // activity turns that event into a header row.
                                    UploadManager.getInstance().enqueue(uploadJob);
                                    // 存入DB
                                    SnapDBManager.getInstance(SnapApplication.getInstance()).saveUploadTask(uploadJob);
                                    // 发送广播
                                    UIEvent uiEvent = new UIEvent();
                                    uiEvent.setType(UIEventType.UploadMsg);
                                    uiEvent.putData("uploadMsgType", 6);
                                    uiEvent.putData("uploadJob", uploadJob);
                                    UIEventManager.getInstance().broadcast(uiEvent);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Posts one file to the given action and reflects progress in the title bar. The filePath
     * parameter actually carries the target folder id, sent as pathId. Nothing is sent when the
     * network is unavailable.
     */
    private void uploadFile(String action, String filePath, File netFile) {
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(context, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        requestParams = new RequestParams();
        requestParams.put("pathId", filePath);
        // If the file cannot be opened, the exception is printed and no request is sent.
        try {
            requestParams.put("mfiles", netFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "找不到文件", Toast.LENGTH_SHORT).show();
            return;
        }
        // One event object per upload is reused by the handler: type 2 with a percentage text
        // while bytes are written, type 3 when the request finishes.
        UIEvent progressEvent = new UIEvent();
        progressEvent.setType(UIEventType.UploadProgressNotice);
        // Unlike listing and search, this uses getPortalApiHandle so the returned handle can be
        // kept for cancellation.
        uploadRequest = ApiClient.getPortalApiHandle(action, requestParams, new JsonResponseHandler() {
            @Override
            public void onStart() {
                // Turning the right button into a cancel button is what lets the title-bar
                // listener call uploadRequest.cancel.
                isUploading = true;
                titleBar.setRightLayoutText("取消");
            }

            @Override
            public void onCancel() {
                isUploading = false;
                titleBar.setTitle(currentFolderName);
                titleBar.setRightLayoutText("上传");
                titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
                ToastUtils.showToast(OnlineDiskActivity.this, "取消成功");
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                if (bytesWritten <= totalSize) {
                    // Example: 512 of 2048 bytes gives 512 * 1.0 / 2048 * 100 = 25, so the title
                    // reads "上传25%". The guard skips reports where more bytes than the total are
                    // claimed.
                    int process = (int) (bytesWritten * 1.0 / totalSize * 100);
                    titleBar.setTitle("上传" + String.valueOf(process) + "%");
                    Log.e("wm_upload", bytesWritten + "/" + totalSize);
                    progressEvent.putData("type", 2);
                    progressEvent.putData("progressMsg", "上传" + String.valueOf(process) + "%");
                    UIEventManager.getInstance().broadcast(progressEvent);
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    // errcode and errmsg are read before the upload state is reset, so a reply
                    // missing either field goes to the JSONException branch.
                    String errCode = response.getString("errcode");
                    String errMsg = response.getString("errmsg");
                    isUploading = false;
                    titleBar.setTitle(currentFolderName);
                    titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
                    titleBar.setRightLayoutEnabled(true);
                    // On success the folder is reloaded with the loading dialog, so the new file
                    // and the updated quota show in the list and title.
                    if ("0".equals(errCode)) {
                        Toast.makeText(OnlineDiskActivity.this.context, "文件上传保存成功", Toast.LENGTH_SHORT).show();
                        loadFiles(listAction, currentFolderId, true);
                    } else {
                        Toast.makeText(OnlineDiskActivity.this.context, errMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                // Failure restores the folder title and upload icon and clears isUploading so a
                // new upload can start.
                isUploading = false;
                titleBar.setTitle(currentFolderName);
                titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
                titleBar.setRightLayoutEnabled(true);
                Toast.makeText(OnlineDiskActivity.this.context, "上传文件失败", Toast.LENGTH_SHORT).show();
                Log.e("wm_upload", "/" + e);
            }

            @Override
            public void onFinish() {
                // onFinish runs after success, failure or cancel; it resets the button text and
                // sends the final type 3 progress event.
                progressEvent.putData("type", 3);
                titleBar.setRightLayoutText("上传");
                UIEventManager.getInstance().broadcast(progressEvent);
            }
        });
    }

    /**
     * Re-sorts the current display list in place after the user toggles the order. Nothing happens
     * when the list is empty or no adapter exists yet. A sortOrder other than desc or asc leaves
     * the order unchanged but still notifies the adapter.
     */
    private void sortFiles() {
        if (displayFiles.size() != 0 && adapter != null) {
            if (sortOrder.equals(OnlineDiskUtils.desc)) {
                Collections.sort(displayFiles, new UploadTimeDescComparator());
            } else if (sortOrder.equals(OnlineDiskUtils.asc)) {
                Collections.sort(displayFiles, new UploadTimeAscComparator());
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据关键字进行搜索
     */
    private void searchFiles(String action, final boolean isFile, final String keyword) {
        // Queries the server for files matching the keyword (param k) and replaces displayFiles
        // with the sorted results. isFile true shows the loading dialog; false means a
        // pull-to-refresh is pending, so both the offline path and onFinish end it.
        if (!NetworkUtils.isNetworkAvailable()) {
            if (!isFile) {
                listView.onRefreshComplete();
            }
            Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        requestParams = new RequestParams();
        requestParams.put("k", keyword);
        ApiClient.postPortalApi(action, requestParams, new JsonResponseHandler() {
            @Override
            public void onStart() {
                // The dialog shown here is dismissed in onFinish, which runs whether the request
                // succeeds or fails.
                if (isFile) {
                    loadingDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    String errCode = response.getString("errcode");
                    String errMsg = response.getString("errmsg");
                    if ("0".equals(errCode)) {
                        // Search results replace only displayFiles; selectedFiles and the quota
                        // fields keep the folder's values.
                        OnlineDiskActivity.this.response = new CategoryResponse();
                        OnlineDiskActivity.this.response.parseJson(response);
                        displayFiles.clear();
                        displayFiles.addAll(OnlineDiskActivity.this.response.getmFileVOs());
                        // Sorts newest first for desc and oldest first otherwise.
                        if (sortOrder.equals(OnlineDiskUtils.desc)) {
                            Collections.sort(displayFiles, new UploadTimeDescComparator());
                        } else {
                            Collections.sort(displayFiles, new UploadTimeAscComparator());
                        }
                        // The keyword is passed to the adapter on both paths, before the list is
                        // shown or refreshed.
                        if (adapter == null) {
                            adapter = new FileListAdapter(OnlineDiskActivity.this, displayFiles, currentFolderId, isSelectMode);
                            adapter.setSearchKeyword(keyword);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.setSearchKeyword(keyword);
                            adapter.notifyDataSetChanged();
                        }
                        // An empty result still replaces the list, so the user sees an empty list
                        // plus a toast.
                        if (null == displayFiles || displayFiles.size() == 0) {
                            ToastUtils.showToast(OnlineDiskActivity.this, "暂无要显示的数据");
                        }
                    } else {
                        ToastUtils.showToast(OnlineDiskActivity.this, errMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                Toast.makeText(OnlineDiskActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                loadingDialog.dismiss();
                // Only the pull-to-refresh path needs its spinner stopped here.
                if (!isFile) {
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * 加载待上传文件列表
     */
    public void loadUploadTasks() {
        // Reads the stored upload tasks of this user and folder, queues each in UploadManager and
        // adds it to the header adapter. loadFiles calls this on every load outside select mode,
        // so each reload repeats the enqueue and addTask for every stored task.
        String userNumber = UserConfigManager.getInstance().getUserId4();
        uploadTasks = SnapDBManager.getInstance(SnapApplication.getInstance()).getUploadTasks(userNumber, "psersonalPan", currentFolderId);
        if (uploadTasks != null && uploadAdapter != null) {
            for(UploadTaskVO vo : uploadTasks){
                UploadManager.getInstance().enqueue(vo);
                uploadAdapter.addTask(vo);
            }
        }
    }

    /**
     * Lists the folder whose id is passed as parentId. isFile true shows the loading dialog and
     * always builds a new adapter; false is the pull-to-refresh path, which reuses the adapter and
     * ends the refresh in onFinish. Upload tasks are read first, even when offline.
     */
    private void loadFiles(String action, String filePath,final boolean isFile) {
        // Select mode skips the upload header content.
        if(!isSelectMode) {
            loadUploadTasks();
        }
        // Offline, the current list stays as it was and only the refresh spinner is stopped.
        if (!NetworkUtils.isNetworkAvailable()) {
            if (!isFile) {
                listView.onRefreshComplete();
            }
            Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        requestParams = new RequestParams();
        // The folder id is sent as parentId here but as pathId by uploads.
        requestParams.put("parentId", filePath);
        ApiClient.postPortalApi(action, requestParams, new JsonResponseHandler() {
            @Override
            public void onStart() {
                // Startup, upload success and the event handlers all pass true, so each of those
                // loads shows the dialog.
                if (isFile) {
                    loadingDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    String errCode = response.getString("errcode");
                    String errMsg = response.getString("errmsg");
                    if ("0".equals(errCode)) {
                        //先解析出配额
                        selectedTime = JsonUtils.getLong(response,"sizeLimit");
                        lastLoadTime = JsonUtils.getLong(response,"totalUsed");
                        // The limit is shown in gigabytes with one decimal: 5368709120 bytes /
                        // 1024 / 1024 / 1024 = 5.0, giving "5.0G".
                        float aLong = selectedTime / 1024.0F / 1024.0F / 1024.0F;
                        DecimalFormat df = new DecimalFormat("###0.0");
                        String allSize = df.format(aLong)+"G";
                        // Example title: the folder name followed by the used size and limit in
                        // brackets, such as "(…/5.0G)" after the name.
                        titleBar.setTitle(currentFolderName+"("+CommonUtils.formatSizeShort(lastLoadTime)+"/"+allSize+")");
                        OnlineDiskActivity.this.response = new CategoryResponse();
                        OnlineDiskActivity.this.response.parseJson(response);
                        displayFiles.clear();
                        displayFiles.addAll(OnlineDiskActivity.this.response.getmFileVOs());
                        // Sorts newest first for desc and oldest first otherwise.
                        if (sortOrder.equals(OnlineDiskUtils.desc)) {
                            Collections.sort(displayFiles, new UploadTimeDescComparator());
                        } else {
                            Collections.sort(displayFiles, new UploadTimeAscComparator());
                        }

                        // The sorted listing is copied so that clearing a later search can restore
                        // it without reloading.
                        selectedFiles.clear();
                        selectedFiles.addAll(displayFiles);
                        // With isFile true a fresh adapter replaces the old one; otherwise the
                        // existing adapter is reused and its highlight cleared.
                        if (isFile) {
                            adapter = new FileListAdapter(OnlineDiskActivity.this, displayFiles, currentFolderId, isSelectMode);
                            listView.setAdapter(adapter);
                        } else if (adapter == null) {
                            adapter = new FileListAdapter(OnlineDiskActivity.this, displayFiles, currentFolderId, isSelectMode);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.setHighlight(false);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtils.showToast(OnlineDiskActivity.this, errMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                Toast.makeText(OnlineDiskActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                loadingDialog.dismiss();
                if (!isFile) {
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Each of these success events reloads the current folder with the loading dialog so the list
     * and quota reflect the change.
     */
    @UIEventHandler(UIEventType.CreateFolderSuccess)
    public void eventOnCreateFolderSuccess(UIEvent event) {
        Log.e("wm_pan", "CreateFolderSuccess");
        loadFiles(listAction, currentFolderId, true);
    }

    @UIEventHandler(UIEventType.RenameFileSuccess)
    public void eventOnRenameFileSuccess(UIEvent event) {
        Log.e("wm_pan", "RenameFolderSuccess");
        loadFiles(listAction, currentFolderId, true);
    }

    @UIEventHandler(UIEventType.DeleteFileSuccess)
    public void eventOnDeleteFileSuccess(UIEvent event) {
        loadFiles(listAction, currentFolderId, true);
    }

    @UIEventHandler(UIEventType.PanMoveSuccess)
    public void eventOnPanMoveSuccess(UIEvent event) {
        Log.e("wm_pan", "MoveSuccess");
        loadFiles(listAction, currentFolderId, true);
    }

    @UIEventHandler(UIEventType.MultiDeleteFileSuccess)
    public void eventOnMultiDeleteFileSuccess(UIEvent event) {
        Log.e("wm_pan", "MultiDeleteFileSuccess");
        loadFiles(listAction, currentFolderId, true);
    }

    @UIEventHandler(UIEventType.UploadMsg)
    public void eventOnUploadMsg(UIEvent event) {
        // Dispatches upload-task messages by uploadMsgType: 6 adds a task, 2 updates progress, 4
        // marks an error, 3 removes a finished task and reloads, 5 only refreshes the header list.
        // Other values are ignored.
        int msgType = event.getInt("uploadMsgType");
        // Type 6 is the event this activity sends itself when queueing pictures from the image
        // selector.
        if (6 == msgType) {// 添加上传任务
            UploadTaskVO uploadTaskVO = (UploadTaskVO) event.getData("uploadJob");
            if (uploadTaskVO != null && uploadAdapter != null) {
                // Tasks aimed at other folders are not shown in this folder's header list.
                if (TextUtils.equals(currentFolderId, uploadTaskVO.getUploadPathID()))
                    uploadAdapter.addTask(uploadTaskVO);
            }
        } else if (2 == msgType) {// 更新进度
            String uploadId = (String) event.getData("uploadId");
            // The progress value is cast and unboxed directly, so the event must carry
            // uploadProgress as an Integer.
            int progress = (Integer) event.getData("uploadProgress");
            if (uploadAdapter != null) {
                uploadAdapter.updateTaskState(2, uploadId, progress, "");
            }
        } else if (4 == msgType) {// 上传异常
            String uploadId = (String) event.getData("uploadId");
            String exceptionMsg = (String) event.getData("uploadMsg");
            if (uploadId != null && uploadAdapter != null) {
                uploadAdapter.updateTaskState(4, uploadId, 0, exceptionMsg);
            }
        } else if (3 == msgType) {// 上传完成
            String uploadId = (String) event.getData("uploadId");
            if (uploadAdapter != null) {
                uploadAdapter.removeTask(uploadId);
            }
            // A finished upload is dropped from both the header list and UploadManager's queue, then the
            // folder is reloaded so the new file appears.
            UploadManager.removeTask(uploadId);
            loadFiles(listAction, currentFolderId, true);
        } else if (5 == msgType) {
            if (uploadAdapter != null) {
                uploadAdapter.notifyDataSetChanged();
            }
        }
    }

    @UIEventHandler(UIEventType.UploadProgressNotice)
    public void eventOnUploadProgress(UIEvent event) {
    }

    /**
     * Orders entries with newer upload times first, using the natural compareTo of the upload-time
     * values. Every element must be a FileVO, since compare casts both arguments.
     */
    public static final class UploadTimeDescComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            return compareUploadTime((FileVO) o1, (FileVO) o2);
        }

        public int compareUploadTime(FileVO o1, FileVO o2) {
            if (o1.getUploadTime() == null || o2.getUploadTime() == null) {
                // Entries with a null upload time go first. Example: o1 null, o2 set gives 0 - 1 =
                // -1, so o1 comes first; o1 set, o2 null gives 1 - 0 = 1; both null gives 0.
                return (o2.getUploadTime() == null ? 1 : 0) - (o1.getUploadTime() == null ? 1 : 0);
            }
            return o2.getUploadTime().compareTo(o1.getUploadTime());
        }
    }

    /**
     * Same null handling as the descending comparator; only the operand order of the final
     * compareTo differs.
     */
    public static final class UploadTimeAscComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            return compareUploadTime((FileVO) o1, (FileVO) o2);
        }

        /**
         * Orders earlier upload times first. Entries without an upload time (folders) are placed
         * first and compare equal to each other.
         */
        public int compareUploadTime(FileVO o1, FileVO o2) {
            if (o1.getUploadTime() == null || o2.getUploadTime() == null) {
                return (o2.getUploadTime() == null ? 1 : 0) - (o1.getUploadTime() == null ? 1 : 0);
            }
            // With both times present, o1 before o2 in the comparison puts earlier uploads first.
            return o1.getUploadTime().compareTo(o2.getUploadTime());
        }
    }
}

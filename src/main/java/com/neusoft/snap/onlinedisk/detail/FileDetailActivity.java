/*
 * Shows one online-disk file and lets the user download it, cancel the download, open it, or save
 * it to their own files, with the work done by a FileDetailPresenter. onCreate binds the views and
 * wires the clicks, then reads the FileVO, mode string and share id from the intent that start()
 * builds. Each click is passed to the presenter, which reports back through the DetailView methods
 * here. Those methods swap the file icon, buttons and progress bar between idle, downloading,
 * downloaded and failed states. The mode string does two jobs: "third_file" sends downloads
 * through downloadThirdFile, and "shareMode" or "onlineDiskGroup" keeps the save-to-personal
 * button available.
 */
package com.neusoft.snap.onlinedisk.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.bumptech.glide.Glide;
import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.base.SnapBaseMvpActivity;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.FileVO;

/**
 * 文件详情
 */

public class FileDetailActivity extends SnapBaseMvpActivity implements View.OnClickListener, FileDetailContract.DetailView {

    /**
     * 文件
     **/
    private FileVO file;

    /**
     * 文件模式
     **/
    private String fileMode;

    /**
     * 共享id
     **/
    private String shareId = "";

    /**
     * 标题
     **/
    private SnapTitleBar titleBar;

    /**
     * 文件图标
     **/
    private ImageView fileIcon;

    /**
     * 下载中图标
     **/
    private ImageView downloadingIcon;

    /**
     * 文件名称
     **/
    private TextView nameText;

    /**
     * 创建者
     **/
    private TextView creatorText;

    /**
     * 文件大小
     **/
    private TextView sizeText;

    /**
     * 更新时间
     **/
    private TextView dateText;

    /**
     * 下载布局
     **/
    private View downloadLayout;

    /**
     * 停止下载布局
     **/
    private View cancelDownloadLayout;

    /**
     * 打开布局
     **/
    private View openLayout;

    /**
     * 保存到我的文件布局
     **/
    private View savePersonalLayout;

    /**
     * 进度条
     **/
    private ProgressBar progressBar;


    /**
     * newPresenter returns a FileDetailPresenter, which is the type every (FileDetailPresenter)
     * presenter cast in this class assumes. Returning any other presenter type would throw
     * ClassCastException in initData or on the first click.
     */
    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_disk_file_detail_act);
        // Views must be bound before listeners are set and before initData runs, because both of
        // those read the fields that initViews fills. Reversing the order would dereference null
        // views.
        initViews();
        initListeners();
        initData(savedInstanceState);
    }

    public void initData(Bundle bundle) {
        // The keys "file", "shareId" and "fileDetailMode" must match the ones start() writes. If
        // the intent has no file, every step below is skipped, and the screen keeps the state the
        // layout defines.
        file = (FileVO)getIntent().getSerializableExtra("file");
        shareId = getIntent().getStringExtra("shareId");
        fileMode = getIntent().getStringExtra("fileDetailMode");

        if (file != null) {
            showFileInfo(file);
            //判断文件是否已经下载
            ((FileDetailPresenter) presenter).checkLocalFile(file);
            // Only shared or group files are offered the save-to-personal action here. In other
            // modes its visibility is left as the layout sets it.
            if (TextUtils.equals("shareMode", fileMode) || TextUtils.equals("onlineDiskGroup", fileMode)) {
                savePersonalLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void initViews() {
        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        fileIcon = (ImageView)findViewById(R.id.file_detail_iv);
        downloadingIcon = (ImageView)findViewById(R.id.file_detail_downloading_iv);

        nameText = (TextView)findViewById(R.id.file_detail_name_tv);
        creatorText = (TextView)findViewById(R.id.file_detail_creator_tv);
        sizeText = (TextView)findViewById(R.id.file_detail_size_tv);
        dateText = (TextView)findViewById(R.id.file_detail_date_tv);

        progressBar = (ProgressBar)findViewById(R.id.file_detail_progressbar);
        downloadLayout = findViewById(R.id.file_detail_download_layout);
        cancelDownloadLayout = findViewById(R.id.file_detail_cancel_download_layout);
        openLayout = findViewById(R.id.file_detail_open_layout);
        savePersonalLayout = findViewById(R.id.file_detail_save_personal_layout);
    }

    public void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        downloadLayout.setOnClickListener(this);
        cancelDownloadLayout.setOnClickListener(this);
        openLayout.setOnClickListener(this);
        savePersonalLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Each button id maps to one presenter call. All of these calls except cancel pass the
        // FileVO read in initData, and the presenter does nothing with a null file.
        if (R.id.file_detail_download_layout == viewId) {
            // 下载
            if ("third_file".equals(fileMode)) {
                ((FileDetailPresenter) presenter).downloadThirdFile(file);
            } else {
                ((FileDetailPresenter) presenter).downloadFile(fileMode, file, shareId);
            }

        } else if (R.id.file_detail_cancel_download_layout == viewId) {
            // 停止下载
            ((FileDetailPresenter) presenter).cancel();

        } else if (R.id.file_detail_open_layout == viewId) {
            // 打开文件
            ((FileDetailPresenter) presenter).openFile(file, this);

        } else if (R.id.file_detail_save_personal_layout == viewId) {
            // 保存到个人
            ((FileDetailPresenter) presenter).saveToPersonal(file);
        }
    }

    /**
     * 创建presenter
     *
     * @return 返回presenter
     */
    public FileDetailPresenter newPresenter() {
        return new FileDetailPresenter();
    }

    @Override
    public void onLoadingShown(boolean isUserVisible) {
        // showLoading and hideLoading come from the base activity. Every presenter call to this
        // pair passes false, so each shown call is matched by one hidden call. Calls that pass
        // true are ignored.
        if (!isUserVisible) {
            showLoading();
        }
    }

    @Override
    public void onLoadingHidden(boolean isUserVisible) {
        if (!isUserVisible) {
            hideLoading();
        }
    }

    /**
     * 文件下载的启动方法
     *
     * @param fileDetailMode 文件模式
     * @param context 上下文
     * @param file    文件
     * @param shareId 共享id
     */
    public static void start(String fileDetailMode, Context context, FileVO file, String shareId) {
        // Returns without starting anything when the context or the file is null, so the caller
        // gets no error and no screen.
        if (context == null || null == file) {
            return;
        }
        Intent intent = new Intent(context, FileDetailActivity.class);
        Bundle bundle = new Bundle();
        // FileVO travels as a Serializable extra under "file", which initData reads back with
        // getSerializableExtra. The mode and share id travel as plain strings under the keys
        // initData reads.
        bundle.putSerializable("file", file);
        bundle.putString("fileDetailMode", fileDetailMode);
        bundle.putString("shareId", shareId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void showFileInfo(FileVO file) {
        if (file != null) {
            titleBar.setTitle(file.getName());
            nameText.setText(file.getName());
            fileIcon.setBackgroundResource(DiskHelper.getFileIconRes(this.file.getType()));
            creatorText.setText("创建者：" + file.getDescription());
            // The size is stored as a string of bytes. parseLongSafe turns it into a long before
            // formatSizeDetailed renders it as readable text.
            sizeText.setText("文件大小：" + CommonUtils.formatSizeDetailed(StringUtils.parseLongSafe(file.getSizeInBytes())));
            dateText.setText("最后修改时间：" + file.getUploadTime());
        }
    }

    @Override
    public void showDownloading() {
        // Glide plays the downloading drawable in a separate ImageView while the real file icon is
        // hidden. The download and save buttons become invisible, so they cannot be pressed while
        // a download runs. Cancel and the progress bar take their place.
        Glide.with(this).load(R.drawable.downloading).into(downloadingIcon);
        fileIcon.setVisibility(View.INVISIBLE);
        downloadingIcon.setVisibility(View.VISIBLE);

        downloadLayout.setVisibility(View.INVISIBLE);
        savePersonalLayout.setVisibility(View.INVISIBLE);
        cancelDownloadLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateProgress(long progress, long max) {
        // 按文件总大小换算成百分比
        int downloadProgress = (int)(progress * 1.0 / StringUtils.parseLongSafe(file.getSizeInBytes()) * 100);
        progressBar.setProgress(downloadProgress);
    }

    @Override
    public void onDownloadSuccess(String path) {
        // Restores the real icon and shows the open button in place of the download button. The
        // save button, hidden by showDownloading, comes back only in shareMode or onlineDiskGroup,
        // so in other modes it stays hidden.
        fileIcon.setVisibility(View.VISIBLE);
        downloadingIcon.setVisibility(View.INVISIBLE);
        ToastUtils.showToast(FileDetailActivity.this, "文件下载成功");
        downloadLayout.setVisibility(View.INVISIBLE);
        cancelDownloadLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        if (TextUtils.equals("shareMode", fileMode) || TextUtils.equals("onlineDiskGroup", fileMode)) {
            savePersonalLayout.setVisibility(View.VISIBLE);
        }
        openLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDownloadFailed(String reason) {
        // Returns to a retry state. The download button comes back, and the bar is zeroed and
        // hidden, so the next attempt starts from an empty bar.
        ToastUtils.showToast(FileDetailActivity.this, reason);
        fileIcon.setVisibility(View.VISIBLE);
        downloadingIcon.setVisibility(View.INVISIBLE);
        downloadLayout.setVisibility(View.VISIBLE);
        cancelDownloadLayout.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        if (TextUtils.equals("shareMode", fileMode) || TextUtils.equals("onlineDiskGroup", fileMode)) {
            savePersonalLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDownloadCancelled() {
        // Uses the same retry-state reset as a failed download, with a fixed toast text.
        ToastUtils.showToast(FileDetailActivity.this, "已取消");
        fileIcon.setVisibility(View.VISIBLE);
        downloadingIcon.setVisibility(View.INVISIBLE);
        downloadLayout.setVisibility(View.VISIBLE);
        cancelDownloadLayout.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        if (TextUtils.equals("shareMode", fileMode) || TextUtils.equals("onlineDiskGroup", fileMode)) {
            savePersonalLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showOpenButton() {
        // checkLocalFile calls this method when a complete local copy exists, and calls
        // showDownloadButton otherwise. Only the download and open buttons are touched.
        downloadLayout.setVisibility(View.INVISIBLE);
        openLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDownloadButton() {
        downloadLayout.setVisibility(View.VISIBLE);
        openLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showToast(String msg) {

    }

    @Override
    public void showMessage(String msg) {
        // showMessage and showError both toast the text unchanged. The presenter uses them to
        // report save-to-personal success and failure.
        ToastUtils.showToast(this, msg);
    }


    @Override
    public void showError(String msg) {
        ToastUtils.showToast(this, msg);
    }

    @Override
    public void onShowNetworkError() {
        // Resets the same controls as a failed download, then opens the storage permission dialog
        // from PermissionUtils.
        fileIcon.setVisibility(View.VISIBLE);
        downloadingIcon.setVisibility(View.INVISIBLE);
        downloadLayout.setVisibility(View.VISIBLE);
        cancelDownloadLayout.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        if (TextUtils.equals("shareMode", fileMode) || TextUtils.equals("onlineDiskGroup", fileMode)) {
            savePersonalLayout.setVisibility(View.VISIBLE);
        }
        PermissionUtils.showStoragePermissionDialog(this);
    }
}

/*
 * Shows a file known only from separate intent extras (id, unit, size and name) and offers
 * download, cancel, open and save-to-personal through FileDetailPresenter. initData builds a
 * minimal FileVO from those extras, shows the name and size, and checks for a local copy. It then
 * asks the presenter to fetch the full details. When the details arrive, showFileInfo replaces the
 * working FileVO with the fetched one, reveals the creator and date, and re-runs the local check.
 * The download lifecycle callbacks switch the same icon, button and progress views as the other
 * detail screen. Save-to-personal is visible whenever no download is running.
 */
package com.neusoft.snap.onlinedisk.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
 * 网络文件详情
 */

public class NetFileDetailActivity extends SnapBaseMvpActivity
        implements View.OnClickListener, FileDetailContract.DetailView {

    /**文件**/
    private FileVO file;

    /**标题**/
    private SnapTitleBar titleBar;

    /**文件图标**/
    private ImageView fileIcon;

    /**下载中图标**/
    private ImageView downloadingIcon;

    /**文件名称**/
    private TextView nameText;

    /**创建者**/
    private TextView creatorText;

    /**文件大小**/
    private TextView sizeText;

    /**更新时间**/
    private TextView dateText;

    /**下载布局**/
    private View downloadLayout;

    /**停止下载布局**/
    private View cancelDownloadLayout;

    /**打开布局**/
    private View openLayout;

    /**保存到我的文件布局**/
    private View savePersonalLayout;

    /**进度条**/
    private ProgressBar progressBar;

    /**
     * 当前用户工号
     **/
    private String currentUserId;

    /**
     * 用户工号
     **/
    private String targetUserId;

    /**
     * 聊天类型
     **/
    private String chatType;

    /**
     * 文件所在单位
     **/
    private String fileUid;

    /**
     * 文件ID
     **/
    private String fileId;

    /**
     * 文件名
     **/
    private String fileName;

    /**
     * 文件大小
     **/
    private String fileSize;

    /**
     * newPresenter supplies the FileDetailPresenter that every presenter cast in this class
     * assumes.
     */
    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_disk_file_detail_act);
        // Views are bound first because initListeners and initData both use them. initData also
        // calls the presenter, so it runs last.
        initViews();
        initListeners();
        initData(savedInstanceState);
    }

    /**
     * 创建presenter
     *
     * @return 返回presenter
     */
    public FileDetailPresenter newPresenter() {
        return new FileDetailPresenter();
    }

    public void initData(Bundle bundle) {
        // Extras are read under the keys that start() writes, and any key that was not put yields
        // null.
        chatType = getIntent().getStringExtra("chatType");
        currentUserId = getIntent().getStringExtra("currentUserId");
        targetUserId = getIntent().getStringExtra("targetUserId");
        fileUid = getIntent().getStringExtra("fileUid");
        fileId = getIntent().getStringExtra("fileId");
        fileSize = getIntent().getStringExtra("fileSize");
        fileName = (getIntent().getStringExtra("fileName"));

        // Only the id, uid, size and name are set here. Type, description and upload time stay
        // unset until showFileInfo swaps in the fetched record.
        file = new FileVO();
        file.setId(fileId);
        file.setUid(fileUid);
        file.setSizeInBytes(fileSize);
        file.setName(fileName);

        // resetViews runs before the texts are filled, so the screen opens idle with the creator
        // and date hidden. The local check then runs against this minimal record, before the
        // details request is sent.
        resetViews();
        titleBar.setTitle(fileName);
        nameText.setText(fileName);
        // The suffix is everything after the last dot, so "report.pdf" gives "pdf". When there is
        // no dot, lastIndexOf returns -1 and the +1 makes it 0, so the whole name is passed to
        // getFileIconRes.
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        fileIcon.setBackgroundResource(DiskHelper.getFileIconRes(suffix));
        sizeText.setText("文件大小：" + CommonUtils.formatSizeDetailed(StringUtils.parseLongSafe(fileSize)));

        //判断文件是否已经下载
        ((FileDetailPresenter) presenter).checkLocalFile(file);
        //加载文件详情
        ((FileDetailPresenter) presenter).loadFileDetail(fileUid, chatType, currentUserId, targetUserId);
    }

    /**
     * 还原视图初始状态
     */
    public void resetViews() {
        // Download and open both start hidden, and checkLocalFile then reveals one of them.
        // Save-to-personal is shown from the start, before any details load.
        fileIcon.setVisibility(View.VISIBLE);
        downloadingIcon.setVisibility(View.INVISIBLE);
        nameText.setVisibility(View.VISIBLE);
        sizeText.setVisibility(View.VISIBLE);
        creatorText.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        downloadLayout.setVisibility(View.INVISIBLE);
        cancelDownloadLayout.setVisibility(View.INVISIBLE);
        openLayout.setVisibility(View.INVISIBLE);
        savePersonalLayout.setVisibility(View.VISIBLE);
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        fileIcon = (ImageView) findViewById(R.id.file_detail_iv);
        downloadingIcon = (ImageView) findViewById(R.id.file_detail_downloading_iv);

        nameText = (TextView) findViewById(R.id.file_detail_name_tv);
        creatorText = (TextView) findViewById(R.id.file_detail_creator_tv);
        sizeText = (TextView) findViewById(R.id.file_detail_size_tv);
        dateText = (TextView) findViewById(R.id.file_detail_date_tv);

        progressBar = (ProgressBar) findViewById(R.id.file_detail_progressbar);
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
    public void showFileInfo(FileVO file) {
        if (file != null) {
            // Adopting the fetched FileVO means later downloads, opens, saves and progress
            // percentages use the server's metadata instead of the extras. The local check is
            // re-run against it so that the open/download choice matches the fetched name and
            // size.
            this.file = file;
            titleBar.setTitle(file.getName());
            nameText.setText(file.getName());
            fileIcon.setBackgroundResource(DiskHelper.getFileIconRes(file.getType()));
            creatorText.setText("创建者：" + file.getDescription());
            sizeText.setText("文件大小：" + CommonUtils.formatSizeDetailed(StringUtils.parseLongSafe(file.getSizeInBytes())));
            dateText.setText("最后修改时间：" + file.getUploadTime());
            creatorText.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.VISIBLE);
            savePersonalLayout.setVisibility(View.VISIBLE);
            ((FileDetailPresenter) presenter).checkLocalFile(this.file);
        }
    }

    @Override
    public void showDownloading() {
        // Swaps in the animated downloading icon and shows cancel and the progress bar. Download
        // and save become invisible so they cannot be pressed during the transfer.
        Glide.with(this).load(R.drawable.downloading).into(downloadingIcon);
        fileIcon.setVisibility(View.INVISIBLE);
        downloadingIcon.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        downloadLayout.setVisibility(View.INVISIBLE);
        cancelDownloadLayout.setVisibility(View.VISIBLE);
        savePersonalLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void updateProgress(long progress, long max) {
        // 按文件总大小换算成百分比
        int downloadProgress = (int)(progress * 1.0 / StringUtils.parseLongSafe(file.getSizeInBytes()) * 100);
        progressBar.setProgress(downloadProgress);
    }

    @Override
    public void onDownloadSuccess(String path) {
        // Returns to the real icon, hides the download controls and shows both open and
        // save-to-personal. Unlike the other detail screen, this one has no mode check.
        fileIcon.setVisibility(View.VISIBLE);
        downloadingIcon.setVisibility(View.INVISIBLE);
        ToastUtils.showToast(NetFileDetailActivity.this, "文件下载成功");
        downloadLayout.setVisibility(View.INVISIBLE);
        cancelDownloadLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        savePersonalLayout.setVisibility(View.VISIBLE);
        openLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(String msg) {
        ToastUtils.showToast(this, msg);
    }

    @Override
    public void showError(String msg) {
        ToastUtils.showToast(this, msg);
    }

    @Override
    public void onDownloadFailed(String reason) {
        // Puts the screen back into the retry state and zeroes the bar, so the next download
        // starts empty. Save-to-personal is offered again.
        ToastUtils.showToast(NetFileDetailActivity.this, reason);
        fileIcon.setVisibility(View.VISIBLE);
        downloadingIcon.setVisibility(View.INVISIBLE);
        downloadLayout.setVisibility(View.VISIBLE);
        cancelDownloadLayout.setVisibility(View.INVISIBLE);
        savePersonalLayout.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onDownloadCancelled() {
        // Uses the same retry-state reset as a failure, with a fixed toast text.
        ToastUtils.showToast(NetFileDetailActivity.this, "已取消");
        fileIcon.setVisibility(View.VISIBLE);
        downloadingIcon.setVisibility(View.INVISIBLE);
        downloadLayout.setVisibility(View.VISIBLE);
        cancelDownloadLayout.setVisibility(View.INVISIBLE);
        savePersonalLayout.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showOpenButton() {
        // checkLocalFile picks this method or showDownloadButton, and it may call them twice: once
        // for the extras and once after the details load.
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
        // Here the error from a failed details load is shown as a toast.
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
        savePersonalLayout.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        PermissionUtils.showStoragePermissionDialog(this);
    }

    @Override
    public void onLoadingShown(boolean isUserVisible) {
        // Only false triggers the base activity's loading indicator. loadFileDetail and
        // saveToPersonal both pass false when they show and when they hide it.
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

    @Override
    public void onClick(View v) {
        // Download always uses the mode "onlineDiskGroup" and an empty share id, whatever chat
        // type or user ids the screen was opened with.
        int viewId = v.getId();
        if (R.id.file_detail_download_layout == viewId) {
            // 下载
            ((FileDetailPresenter) presenter).downloadFile("onlineDiskGroup", file, "");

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
     * 文件下载的启动方法
     *
     * @param context   上下文
     */
    public static void start(Context context, String fileUid, String fileId, String fileSize, String fileName, String chatType, String currentUserId, String targetUserId) {
        // Only a null context stops the launch, so null ids, size or name are still sent. A null
        // fileName reaches initData, where the suffix lookup throws NullPointerException.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, NetFileDetailActivity.class);
        intent.putExtra("fileUid",fileUid);
        intent.putExtra("fileSize",fileSize);
        intent.putExtra("fileId",fileId);
        intent.putExtra("fileName",fileName);
        intent.putExtra("chatType",chatType);
        intent.putExtra("currentUserId",currentUserId);
        intent.putExtra("targetUserId",targetUserId);
        context.startActivity(intent);
    }






}

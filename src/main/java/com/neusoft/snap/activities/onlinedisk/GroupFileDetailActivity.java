/*
 * Shows the details of one file shared in a group or one-to-one chat. From here the user can
 * download it, open a local copy, preview it or save it into their own files. onCreate reads the
 * file and chat identifiers from the launching Intent and builds the views. It then posts a
 * fileInfo request; the reply fills the creator, size and date labels and shows the bottom button
 * bar. Download or Open is shown first depending on whether a same-named file already exists in
 * getFileDirectory(), and a finished download swaps them. fileName, fileId, fileSize, userId,
 * diskType, downloadAction and progressDialog are inherited from BaseFileDetailActivity and shared
 * with its helpers.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.LoadingDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.network.http.FileResponseHandler;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 群共享文件详情页面
 */

public class GroupFileDetailActivity extends BaseFileDetailActivity implements View.OnClickListener {

    /**
     * Filled from the fileInfo reply; progressText instead shows the received-bytes count while a
     * download runs.
     */
    private TextView creatorText, sizeText, dateText, progressText;//创建人,文件大小,最后修改时间
    private TextView previewText;//文件预览
    private RelativeLayout headerLayout, previewLayout;
    /**
     * Download and Open share one slot: initViews shows one and hides the other depending on
     * whether the local copy exists, and a successful download swaps them.
     */
    private Button downloadButton, saveButton, openButton;//下载按钮,打开按钮
    private TextView nameText;
    /**
     * bottomTab holds the action buttons and is made visible when fileInfo succeeds;
     * downloadLayout holds the progress area and replaces bottomTab while a download runs.
     */
    private LinearLayout bottomTab, downloadLayout;
    /**
     * Activity context used by the asynchronous callbacks for toasts and for opening the
     * downloaded file.
     */
    private Context context;


    /**
     * Sent as pathId by saveToMyFiles, so the saved copy goes into the folder with this id.
     */
    private String rootPathId = "0";
    /**
     * Portal action that saveToMyFiles posts to.
     */
    private String uploadFileAction = "uploadfile";
    /**
     * Action passed to openPreview when the preview row is tapped.
     */
    private String obtainFilePagesAction = "obtainfilepages";
    private boolean enabled = true;

    /**
     * fileType2 comes from the fileInfo reply and decides whether the preview row appears;
     * chatType decides which identifiers fileInfo sends.
     */
    private String fileType2, chatType, targetUserId, currentUserId, groupId;
    private SnapTitleBar titleBar;
    private ProgressBar progressBar;
    /**
     * Shared by loadFileInfo and downloadFile, each of which replaces it with a fresh instance
     * before posting.
     */
    private RequestParams requestParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);
        // Marks this screen as a group-disk view for the inherited logic that reads diskType.
        diskType = OnlineDiskUtils.groupPan;
        chatType = getIntent().getStringExtra("chatType");
        currentUserId = getIntent().getStringExtra("currentUserId");
        targetUserId = getIntent().getStringExtra("targetUserId");
        groupId = getIntent().getStringExtra("groupId");
        fileName = getIntent().getStringExtra("fileName");
        fileId = getIntent().getStringExtra("fileId");
        fileSize = getIntent().getStringExtra("totalSize");
        // The fileuId extra is the id sent to the file API; a successful fileInfo reply overwrites
        // it with the server's uid, and downloadFile later sends that value.
        userId = getIntent().getStringExtra("fileuId");
        // Views must exist before loadFileInfo starts, because its callbacks write into them.
        initViews();
        loadFileInfo();
        context = this;
    }

    public void loadFileInfo() {
        requestParams = new RequestParams();
        requestParams.put("id", userId);
        // chatType must be present in the Intent, since equals is called on it; any value other
        // than "user" is treated as a group and sends groupId.
        if (chatType.equals("user")) {
            requestParams.put("user1", currentUserId);
            requestParams.put("user2", targetUserId);
        } else {
            requestParams.put("groupId", groupId);
        }
        ApiClient.postFileApi("fileInfo", requestParams, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int i, JSONObject jsonObject) {
                // A missing key or parse error falls to the catch below and is only logged,
                // leaving the labels unfilled.
                try {
                    int errcode = jsonObject.getInt("errcode");
                    // A nonzero errcode shows nothing to the user; the labels stay as they were
                    // and bottomTab keeps its previous visibility.
                    if (errcode == 0) {
                        bottomTab.setVisibility(View.VISIBLE);
                        JSONObject fileJson = jsonObject.getJSONObject("file");
                        fileType2 = fileJson.getString("type");
                        // Replaces userId so a later download requests the server's uid for this
                        // file.
                        userId = fileJson.getString("uid");

                        creatorText.setText("创建者：" + fileJson.getString("description"));
                        // sizeInBytes arrives as a string; parseLongSafe converts it to a long
                        // before it is formatted for display.
                        String sizeDetail = CommonUtils.formatSizeDetailed(StringUtils.parseLongSafe(fileJson.getString("sizeInBytes")));
                        sizeText.setText("文件大小：" + sizeDetail);
                        String date = fileJson.getString("uploadTime");
                        dateText.setText("最后修改时间：" + date);
                        // Only document types get the tappable preview row; for other types the
                        // row stays hidden and previewText is shown instead.
                        if (OnlineDiskUtils.isDocument(fileType2)) {
                            previewLayout.setVisibility(View.VISIBLE);
                        } else {
                            previewLayout.setVisibility(View.INVISIBLE);
                            previewText.setVisibility(View.VISIBLE);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                Log.d("wm", s);
                Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Clears the loading indicator that onStart showed.
                hideLoading();
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        //标题栏
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(fileName);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        creatorText = (TextView) findViewById(R.id.file_detail_creator);
        sizeText = (TextView) findViewById(R.id.file_detail_size);
        dateText = (TextView) findViewById(R.id.file_detail_date);
        previewText = (TextView) findViewById(R.id.file_detail_preview);
        previewLayout = (RelativeLayout) findViewById(R.id.file_detail_priview);
        previewLayout.setOnClickListener(this);

        nameText = (TextView) findViewById(R.id.file_detail_name);
        nameText.setText(fileName);

        headerLayout = (RelativeLayout) findViewById(R.id.file_detail_header);
        downloadButton = (Button) findViewById(R.id.btn_download);
        openButton = (Button) findViewById(R.id.btn_open);
        openButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        progressText = (TextView) findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) findViewById(R.id.down_progress);

        bottomTab = (LinearLayout) findViewById(R.id.file_detail_bottom_tab);
        downloadLayout = (LinearLayout) findViewById(R.id.file_detail_download);
        progressDialog = new LoadingDialog(this);
        // A same-named file in the download folder counts as already downloaded. The name alone
        // decides; size and content are not checked.
        File file = new File(getFileDirectory(), fileName);
        if (file.exists()) {
            downloadButton.setVisibility(View.INVISIBLE);
            openButton.setVisibility(View.VISIBLE);

        } else {
            downloadButton.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.INVISIBLE);
        }
        // The preview row starts hidden and is revealed only by a successful fileInfo reply for a
        // document type.
        previewLayout.setVisibility(View.INVISIBLE);

    }

    private void closeActivity() {
        finish();
    }

    /**
     * 保存到我的文件
     */
    private void saveToMyFiles() {
        RequestParams params = new RequestParams();
        params.put("id", fileId);
        // The file name is URL-encoded before it is added to the request.
        params.put("filename", URLEncoder.encode(fileName));
        params.put("pathId", rootPathId);
        // fileSize is the totalSize extra from the Intent, not the size returned by fileInfo.
        params.put("sizeInBytes", fileSize);
        params.put("isImage", 0);
        ApiClient.postPortalApi(uploadFileAction, params,
                new JsonResponseHandler() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int i, JSONObject jsonObject) {
                        int errcode;

                        String errmsg;
                        try {
                            errcode = jsonObject.getInt("errcode");
                            errmsg = jsonObject.getString("errmsg");
                            // When errcode is nonzero, the server's errmsg is shown in the toast.
                            if (errcode == 0) {
                                ToastUtils.showToast(GroupFileDetailActivity.this, "成功保存到我的文件");
                            } else
                                ToastUtils.showToast(GroupFileDetailActivity.this, "保存失败原因：" + errmsg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        ToastUtils.showToast(GroupFileDetailActivity.this, "保存到我的文件失败");
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }



    @Override
    public void onClick(View v) {

        // The download and preview cases end with break inside finally. The break therefore runs
        // even if the call throws, and no case falls through to the next.
        switch (v.getId()) {
            case R.id.btn_save:
                saveToMyFiles();
                break;
            case R.id.btn_download:
                // The buttons give way to the progress area before the request starts; both
                // download callbacks restore them.
                bottomTab.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
                try {
                    downloadFile(downloadAction);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    break;
                }
            case R.id.file_detail_priview:
                try {
                    openPreview(obtainFilePagesAction);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    break;
                }

            case R.id.btn_open:
                // Opens the copy at the same path that downloadFile writes to.
                File file = new File(getFileDirectory(), fileName);
                IntentHelper.openFile(context, file);
                break;

        }
    }

    /**
     * url is the action name posted to the file API. The id parameter is userId, which a
     * successful fileInfo may already have replaced.
     */
    public void downloadFile(String url) {
        String extFilter[] = {".*"};
        requestParams = new RequestParams();
        requestParams.put("id", userId);
        final File destFile = new File(getFileDirectory(), fileName);
        // Any existing copy is deleted and an empty file is created, so the handler writes into a
        // fresh file. An IOException is only logged, and the request is still sent.
        try {
            if (destFile.exists())
                destFile.delete();
            destFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ApiClient.postFileApi(url, requestParams, new FileResponseHandler(destFile, false, false) {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                // Deletes the partial or empty file so initViews will not later treat it as a
                // finished download.
                destFile.delete();
                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
                bottomTab.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int i, Header[] headers, File file) {
                bottomTab.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.INVISIBLE);
                Toast.makeText(context, "已下载到\n" + getFileDirectory().getAbsolutePath(), Toast.LENGTH_LONG).show();
                downloadButton.setVisibility(View.INVISIBLE);
                openButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(long l, long l2) {
                super.onProgress(l, l2);
                // Shows the first progress value against the raw totalSize string from the Intent,
                // e.g. 1024/2048 when totalSize was "2048".
                progressText.setText(l + "/" + fileSize);
            }

            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
            }
        });

    }
}

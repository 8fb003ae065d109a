/*
 * Detail screen for one personal-disk file, built from a FileVO passed in the intent. It shows the
 * file's metadata and offers page-image preview for document types through the inherited
 * openPreview. It downloads the file into the shared download folder with a progress display, and
 * opens a downloaded copy in another app through a FileProvider URI. In share mode it can also
 * save the shared file into the user's own files. Whether Download or Open is shown depends on
 * whether a local copy exists, and each local file lookup goes through getLocalFile, which refuses
 * names that would resolve outside the download folder.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.util.FileProviderUtils;
import com.neusoft.libuicustom.LoadingDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.utils.MimeTypeUtils;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.FileResponseHandler;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.FileSaveParamsVO;
import com.neusoft.snap.vo.FileVO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class FileDetailActivity extends BaseFileDetailActivity implements View.OnClickListener {
    private TextView nameView;
    private TextView creatorView;
    private TextView sizeView;
    private TextView dateView;
    /**
     * Rebuilt on each download with the file's uid as id, plus shareId in share mode.
     */
    private RequestParams requestParams;
    private LinearLayout bottomTab;
    private RelativeLayout previewLayout;
    private TextView previewView;
    private RelativeLayout headerLayout;
    private RelativeLayout saveContainer;
    private FileVO fileVO;
    private Button downloadButton;
    private Button openButton;
    private Button saveButton;
    private LinearLayout downloadLayout;
    private TextView progressText;
    private ProgressBar progressBar;
    private Context context;
    private SnapTitleBar titleBar;
    /**
     * Relative page-count endpoint handed to openPreview.
     */
    private String pagesPath = "obtainfilepages";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);
        // Fixed to the personal disk, so openPreview and its image URLs use the pfile base URL.
        diskType = OnlineDiskUtils.personalPan;
        // The fileVO extra is required: its id, name, uid, size, upload time and type fill the
        // inherited fields, while ownerName, share_mode and shareId are optional extras.
        fileVO = (FileVO) getIntent().getSerializableExtra("fileVO");
        fileId = fileVO.getId();
        fileName = fileVO.getName();
        userId = fileVO.getUid();
        fileSize = fileVO.getSizeInBytes();
        ownerName = getIntent().getStringExtra("ownerName");
        uploadTime = fileVO.getUploadTime();
        fileType = fileVO.getType();
        context = FileDetailActivity.this;
        // Defaults to false, which hides the save button; true also adds shareId to download and
        // preview requests.
        shareMode = getIntent().getBooleanExtra("share_mode", false);
        shareId = getIntent().getStringExtra("shareId");
        initViews();
    }

    private void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(fileName);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        creatorView = (TextView) findViewById(R.id.file_detail_creator);
        sizeView = (TextView) findViewById(R.id.file_detail_size);
        dateView = (TextView) findViewById(R.id.file_detail_date);
        previewView = (TextView) findViewById(R.id.file_detail_preview);
        creatorView.setText("创建者：" + ownerName);
        // fileSize holds a byte count as a string and is converted to a long before formatting.
        sizeView.setText("文件大小：" + CommonUtils.formatSizeDetailed(StringUtils.parseLongSafe(fileSize)));
        dateView.setText("最后修改时间：" + uploadTime);
        previewLayout = (RelativeLayout) findViewById(R.id.file_detail_priview);
        previewLayout.setOnClickListener(this);
        nameView = (TextView) findViewById(R.id.file_detail_name);
        nameView.setText(fileName);
        headerLayout = (RelativeLayout) findViewById(R.id.file_detail_header);
        saveContainer = (RelativeLayout) findViewById(R.id.btn_container_save);
        if(shareMode){
            saveContainer.setVisibility(View.VISIBLE);
        }else{
            saveContainer.setVisibility(View.GONE);
        }
        downloadButton = (Button) findViewById(R.id.btn_download);
        openButton = (Button) findViewById(R.id.btn_open);
        openButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        progressText = (TextView) findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) findViewById(R.id.down_progress);
        bottomTab = (LinearLayout) findViewById(R.id.file_detail_bottom_tab);
        bottomTab.setVisibility(View.VISIBLE);
        downloadLayout = (LinearLayout) findViewById(R.id.file_detail_download);
        progressDialog = new LoadingDialog(this);
        // An existing local copy switches the action to Open; otherwise Download is shown.
        File file = getLocalFile();
        if(file != null && file.exists()){
            downloadButton.setVisibility(View.INVISIBLE);
            openButton.setVisibility(View.VISIBLE);
        }else{
            downloadButton.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.INVISIBLE);
        }
        // Only document types get the preview entry; for others the preview row is hidden and
        // previewView is shown instead.
        boolean isDocument = OnlineDiskUtils.isDocument(fileType);
        if(isDocument){
            previewLayout.setVisibility(View.VISIBLE);
        }else{
            previewLayout.setVisibility(View.INVISIBLE);
            previewView.setVisibility(View.VISIBLE);
        }
    }

    private void closeActivity() {
        this.finish();
    }

    private File getLocalFile() {
        File dir = getFileDirectory();
        File file = new File(dir, fileName);
        try {
            // The trailing separator keeps a sibling folder from passing the prefix test. With dir
            // <root>/snap_im/file, the name ../file2/x resolves to <root>/snap_im/file2/x, which
            // starts with .../file but not .../file/. A name such as ../a.txt fails the same way,
            // and any IOException also yields null.
            String base = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_detail_priview: {
                // Exceptions from starting the request are printed and swallowed, leaving the
                // screen unchanged.
                try {
                    openPreview(pagesPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.btn_download: {
                // Swaps the action bar for the progress area; the download callbacks swap it back
                // on success or failure.
                bottomTab.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
                try {
                    downloadFile(downloadAction);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.btn_open: {
                File file = getLocalFile();
                // A null means the name falls outside the download folder, so nothing is opened.
                if (file == null) {
                    break;
                }
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.setAction(android.content.Intent.ACTION_VIEW);

                String type = MimeTypeUtils.getMimeType(file.getName());
                // The file is exposed through a content URI from FileProviderUtils, with a MIME
                // type guessed from the file name; the grant flags let the receiving app read and
                // write through that URI.
                intent.setDataAndType(FileProviderUtils.getUriForFile(getActivity(), file), type);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.startActivity(intent);
                break;
            }
            case R.id.btn_save:
                saveToMyFiles();
                break;
        }
    }

    private void saveToMyFiles(){
        if(!NetworkUtils.isNetworkAvailable()){
            ToastUtils.showToast(getActivity(),getResources().getString(R.string.network_error));
        }else {
            List<FileSaveParamsVO> params = new ArrayList<FileSaveParamsVO>();
            RequestParams requestParams = new RequestParams();
            // Sends a one-element list describing this file, serialized to JSON under "params", to
            // the batch upload URL.
            params.add(new FileSaveParamsVO(fileVO.getId(),fileVO.getName(),"0",fileVO.getSizeInBytes(),"0"));
            requestParams.put("params",JsonUtils.toJson(params));
            String url = ApiUrls.getBatchUploadUrl();
            ApiClient.postWithTenant(url, requestParams, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        // A missing errcode reads as -1 and so falls to the generic failure
                        // message; 4017 gets its own disk-limit message.
                        int errorcode = JsonUtils.getIntOrDefault(response, "errcode", -1);
                        String msg = JsonUtils.getString(response, "errmsg");
                        if (errorcode == 0) {
                            ToastUtils.showToast(getActivity(), "成功保存到我的文件");
                        } else if (OnlineDiskUtils.ErrorCode.errorCode4017 == errorcode) {
                            ToastUtils.showToast(getActivity(), "超出网盘限制");
                        } else {
                            ToastUtils.showToast(getActivity(), "保存到我的文件失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    ToastUtils.showToast(getActivity(), "保存到我的文件失败");
                }
            });
        }
    }

    public void downloadFile(String action) {
        String[] allowedTypes = new String[]{".*"};
        requestParams = new RequestParams();
        requestParams.put("id", userId);
        if (shareMode) {
            requestParams.put("shareId", shareId);
        }
        File file = getLocalFile();
        // The name falls outside the download folder, so failure is reported and the buttons
        // restored before any request is made.
        if (file == null) {
            Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
            bottomTab.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.INVISIBLE);
            return;
        }
        try {
            // Any earlier copy is replaced by a fresh empty file that FileResponseHandler writes
            // into.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ApiClient.postPortalApi(action, requestParams, new FileResponseHandler(file, false, false) {
            @SuppressWarnings("deprecation")
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                // Deletes the partial file so that getLocalFile's existence check does not offer
                // Open for an incomplete download next time.
                file.delete();
                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
                bottomTab.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.INVISIBLE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                bottomTab.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.INVISIBLE);
                // The message names the folder, not the file.
                Toast.makeText(context, "已下载到\n" + getFileDirectory().getAbsolutePath(), Toast.LENGTH_LONG)
                        .show();
                downloadButton.setVisibility(View.INVISIBLE);
                openButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Shows received bytes against the stored size string, e.g. 1024/4096 for a 4 KB
                // file.
                progressText.setText(bytesWritten + "/" + fileSize);
            }

            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
            }
        });
    }
}

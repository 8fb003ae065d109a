/*
 * Lets the user rename one online-disk entry, passed in the intent as a FileVO. Whether the entry
 * is a folder or a file decides the input hint, whether the extension is hidden, and which
 * endpoint and parameters are used. Every UI step goes through RenameFileHandler by message code.
 * An edit sends 2, which reveals the finish button. Finish with non-empty text sends 0, which
 * opens the confirm dialog. Confirming posts the rename, and a server errcode of "0" sends 1,
 * which notifies listeners and closes the page. The handler holds the activity weakly, so messages
 * arriving after the activity is gone are ignored.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.FileVO;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 重命名文件Activity
 */
public class RenameFileActivity extends NmafFragmentActivity {
    /**
     * Entry being renamed, read from the "fileVO" extra. Its fileType ("dir" or "file") picks both
     * the UI setup and the request shape.
     */
    private FileVO fileVO;
    private EditText nameInput;
    private String fileType;
    private Button clearButton;
    private String action;
    private TextView titleView;
    private TextView backButton;
    private TextView finishButton;
    private ConfirmDialog confirmDialog;

    private String renameAction = "rename";
    private String renameDirAction = "renamedir";
    /**
     * Extension that is kept out of the edit box and appended again on confirm. For example, with
     * type "pdf" and the edited text "summary", the request sends "summary.pdf". It stays empty
     * for folders and for file names that do not end with the extension.
     */
    private String fileSuffix = "";
    /**
     * Bound to the creating thread's looper, which is the main thread here. Message 0 opens the
     * dialog, 1 closes the page after success, and 2 shows the finish button.
     */
    Handler handler = new RenameFileHandler(RenameFileActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_folder);
        // The caller must supply the "fileVO" extra, because fileType is read from it on the next
        // line.
        fileVO = (FileVO) getIntent().getSerializableExtra("fileVO");
        fileType = fileVO.getFileType();
        // Must equal personalPan or groupPan. For any other value, confirming only dismisses the
        // dialog and sends nothing.
        action = getIntent().getStringExtra(OnlineDiskUtils.panType);
        initViews();
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.edit_info_title);
        titleView.setText(getString(R.string.rename_file));
        backButton = (TextView) findViewById(R.id.goBack);
        nameInput = (EditText) findViewById(R.id.foldername);
        String oldName = fileVO.getName();
        // Entries whose type is neither "dir" nor "file" get no hint and no prefilled text.
        if (fileType.equals("dir")) {
            nameInput.setHint(R.string.input_folder_name);
            nameInput.setText(oldName);
        } else if (fileType.equals("file")) {
            nameInput.setHint(R.string.input_file_name);
            fileSuffix = "." + fileVO.getType();
            if (oldName != null) {
                // Cuts off the suffix when the name ends with it. For example, "report.pdf" gives
                // "report". Otherwise the full name is shown and no suffix is appended on confirm.
                String newName = oldName;
                if (oldName.endsWith(fileSuffix)) {
                    newName = oldName.substring(0,
                            oldName.length() - fileSuffix.length());
                } else {
                    fileSuffix = "";
                }
                nameInput.setText(newName);
            }
        }
        // The listener is attached after the prefill setText calls, so the prefilled name does not
        // trigger it. Only a user edit, including the clear button, reveals the finish button.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                handler.sendEmptyMessage(2);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        finishButton = (TextView) findViewById(R.id.finishbtn);
        clearButton = (Button) findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nameInput.setText("");
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String newDirName = nameInput.getText().toString();
                // toString() on the editable text is never null, so only an empty string is
                // rejected. A name made only of spaces goes on to the confirm step.
                if(newDirName==null||newDirName.isEmpty()){
                    ToastUtils.showToast(RenameFileActivity.this,"请输入名称");
                }else {
                    // Routed through the handler as message 0 rather than calling
                    // showConfirmDialog directly.
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * 显示确定对话框
     *
     * @param tips
     * @param isDeleteAccount
     */
    private void showConfirmDialog(String tips, final boolean isDeleteAccount) {
        // A new dialog is built on each confirm request and replaces the previous reference.
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage(tips);
        confirmDialog.setTitle(R.string.confirm_tip);
        confirmDialog.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                String url="";
                RequestParams urlParams=new RequestParams();
                // The personal and group branches build identical parameters. They differ only in
                // the API used: postPortalApi versus postFileApi.
                if(action.equals(OnlineDiskUtils.personalPan)){
                    if(fileType.equals("dir")){
                        String newDirName = nameInput.getText().toString();
                        // Folders are renamed by pathId (getId) using the text as typed. Files are
                        // renamed by id (getUid) with fileSuffix appended.
                        // URLEncoder.encode(String) uses the platform default charset.
                        url=renameDirAction;
                        urlParams.put("pathId",fileVO.getId());
                        urlParams.put("dirName", URLEncoder.encode(newDirName));
                    }else if(fileType.equals("file")){
                        String newDirName = nameInput.getText().toString()+fileSuffix;
                        url = renameAction;
                        urlParams.put("id", fileVO.getUid());
                        urlParams.put("filename", URLEncoder.encode(newDirName));
                    }
                    ApiClient.postPortalApi(url,urlParams,new JsonResponseHandler(){
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            String errcode = JsonUtils.getString(response, "errcode");
                            String errmsg = JsonUtils.getString(response, "errmsg");
                            // Only errcode "0" closes the page. Any other code shows the server's
                            // errmsg and leaves the page open so the user can retry.
                            if (errcode.equals("0")) {
                                handler.sendEmptyMessage(1);
                            } else {
                                ToastUtils.showToast(getActivity(), errmsg);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            // Transport or HTTP failure. The page stays open.
                            ToastUtils.showToast(RenameFileActivity.this, "操作失败");
                        }
                    });

                }else if(action.equals(OnlineDiskUtils.groupPan)){
                    if(fileType.equals("dir")){
                        String newDirName = nameInput.getText().toString();
                        url=renameDirAction;
                        urlParams.put("pathId",fileVO.getId());
                        urlParams.put("dirName", URLEncoder.encode(newDirName));
                    }else if(fileType.equals("file")){
                        String newDirName = nameInput.getText().toString()+fileSuffix;
                        url = renameAction;
                        urlParams.put("id", fileVO.getUid());
                        urlParams.put("filename", URLEncoder.encode(newDirName));
                    }
                    ApiClient.postFileApi(url,urlParams,new JsonResponseHandler(){
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            String errcode = JsonUtils.getString(response, "errcode");
                            String errmsg = JsonUtils.getString(response, "errmsg");
                            if (errcode.equals("0")) {
                                handler.sendEmptyMessage(1);
                            } else {
                                ToastUtils.showToast(getActivity(), errmsg);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            ToastUtils.showToast(RenameFileActivity.this, "操作失败");
                        }
                    });
                }
            }
        });
        confirmDialog.show();

    }


    /**
     * 创建处理文件夹重命名的handler
     */
    static class RenameFileHandler extends Handler {
        WeakReference<RenameFileActivity> wrf;

        public RenameFileHandler(RenameFileActivity fileActivity) {
            wrf = new WeakReference<RenameFileActivity>(fileActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been garbage-collected, in which case the message is
            // dropped.
            final RenameFileActivity fileActivity = wrf.get();
            if (fileActivity != null) {
                switch (msg.what) {
                    case 0:
                        fileActivity.showConfirmDialog(fileActivity.getString(R.string.confirm_rename_file), true);
                        break;
                    case 1:
                        // Listeners are notified before finish so the previous screen can refresh
                        // the renamed entry.
                        OnlineDiskUtils.notifyRenameSuccess();
                        fileActivity.finish();
                        break;
                    case 2:
                        // Makes the finish button visible after any edit.
                        fileActivity.finishButton.setVisibility(View.VISIBLE);
                    default:
                        break;
                }
            }
        }
    }
}

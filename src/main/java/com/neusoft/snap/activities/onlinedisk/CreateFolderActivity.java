/*
 * Screen for naming and creating a new folder in either the personal disk or a group/chat disk,
 * under the parent folder id passed in the intent. UI events and network results are routed
 * through a Handler by message code. Code 2, sent on any text change, shows the finish button.
 * Code 0, sent after a non-empty name is submitted, opens a confirmation dialog. Code 1, sent
 * after the server answers errcode "0", announces success and closes the screen. The confirm
 * action picks the endpoint and parameters from the disk type and sub-type extras.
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

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CreateFolderActivity extends NmafFragmentActivity {
    private TextView backButton;
    private Button clearButton;
    private TextView finishButton;
    private EditText folderNameInput;
    private ConfirmDialog confirmDialog;
    /**
     * dirType, subType, groupId and the two user ids come from intent extras in onCreate and
     * decide which API and parameters the create request uses.
     */
    private String dirType;
    private String subType;
    private String groupId;
    private String user1Id;
    private String user2Id;

    /**
     * Relative endpoint posted to either the portal or the file API.
     */
    private String createDirPath = "createdir";
    private String parentId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_folder);
        // Overwrites the "0" default with whatever the caller passed; getStringExtra yields null
        // if no such extra exists.
        parentId = getIntent().getStringExtra(OnlineDiskUtils.currentPathId);
        dirType = getIntent().getStringExtra(OnlineDiskUtils.panType);
        subType = getIntent().getStringExtra(OnlineDiskUtils.msgType);
        groupId = getIntent().getStringExtra(OnlineDiskUtils.groupId);
        user1Id = getIntent().getStringExtra(OnlineDiskUtils.personalId);
        user2Id = getIntent().getStringExtra(OnlineDiskUtils.targetUserId);
        initViews();
    }

    /**
     * Created as a field, so it exists before initViews wires listeners that post to it; it holds
     * the activity only weakly.
     */
    Handler handler = new CreateFolderHandler(this);

    public void initViews() {
        backButton = (TextView) findViewById(R.id.goBack);
        folderNameInput = (EditText) findViewById(R.id.foldername);
        folderNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, including clearing, so the finish button becomes visible
                // even for an empty name; the click handler's empty check rejects that case.
                handler.sendEmptyMessage(2);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        finishButton = (TextView) findViewById(R.id.finishbtn);
        clearButton = (Button) findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                folderNameInput.setText("");
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String folderName = folderNameInput.getText().toString();
                // getText().toString() gives "" rather than null for an empty field, so isEmpty is
                // what stops a blank submission; whitespace-only names pass.
                if (folderName == null || folderName.isEmpty()) {
                    ToastUtils.showToast(CreateFolderActivity.this, "请输入文件夹名称");
                    return;
                }
                handler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * The request is built only when confirm is tapped, and the folder name is read from the input
     * at that moment.
     */
    private void showConfirmDialog(String message, boolean isCreate) {
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage(message);
        confirmDialog.setTitle(R.string.confirm_tip);
        confirmDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                String folderName = folderNameInput.getText().toString();
                RequestParams paramsDirName = new RequestParams();
                // Personal disk: only the encoded name and parent id are sent, posted through the
                // portal API.
                if (dirType.equals(OnlineDiskUtils.personalPan)) {
                    // URL-encoded before sending, so names with spaces or non-ASCII characters
                    // reach the server escaped; for example, a space becomes +.
                    paramsDirName.put("dirName", URLEncoder.encode(folderName));
                    paramsDirName.put("parentId", parentId);
                    ApiClient.postPortalApi(createDirPath, paramsDirName, new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            String errorcode = JsonUtils.getString(response, "errcode");
                            String msg = JsonUtils.getString(response, "errmsg");
                            // Success posts code 1 rather than finishing here, so closing runs
                            // through the handler; any other errcode shows the server's errmsg.
                            if (errorcode.equals("0")) {
                                handler.sendEmptyMessage(1);
                            } else {
                                ToastUtils.showToast(CreateFolderActivity.this, msg);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            ToastUtils.showToast(CreateFolderActivity.this, "创建失败");
                        }
                    });
                } else if (dirType.equals(OnlineDiskUtils.groupPan)) {
                    // subType chooses the owner parameters: groupId for "group", the two user ids
                    // for "user". Both also send the encoded name and parent id, and the request
                    // goes to the file API.
                    if (subType.equals("group")) {
                        paramsDirName.put("dirName", URLEncoder.encode(folderName));
                        paramsDirName.put("parentId", parentId);
                        paramsDirName.put("groupId", groupId);
                    } else if (subType.equals("user")) {
                        paramsDirName.put("dirName", URLEncoder.encode(folderName));
                        paramsDirName.put("parentId", parentId);
                        paramsDirName.put("user1", user1Id);
                        paramsDirName.put("user2", user2Id);
                    }

                    ApiClient.postFileApi(createDirPath, paramsDirName, new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            String errorcode = JsonUtils.getString(response, "errcode");
                            String msg = JsonUtils.getString(response, "errmsg");
                            if (errorcode.equals("0")) {
                                handler.sendEmptyMessage(1);
                            } else {
                                ToastUtils.showToast(CreateFolderActivity.this, msg);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            ToastUtils.showToast(CreateFolderActivity.this, "创建失败");
                        }
                    });
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Static with a WeakReference, so pending messages do not keep a finished activity alive;
     * messages arriving after it has been collected are dropped by the null check.
     */
    static class CreateFolderHandler extends Handler {
        WeakReference<CreateFolderActivity> activityRef = null;

        public CreateFolderHandler(CreateFolderActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateFolderActivity activity = activityRef.get();

            if (activity != null) {
                switch (msg.what) {
                    case 0: {
                        activity.showConfirmDialog(
                                activity.getString(R.string.confirm_create_folder), true);
                        break;
                    }
                    case 1: {
                        // Announces the new folder through OnlineDiskUtils, then closes this
                        // screen.
                        OnlineDiskUtils.notifyCreateFolderSuccess();
                        activity.finish();
                        break;
                    }
                    case 2: {
                        activity.finishButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}

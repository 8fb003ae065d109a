/*
 * Lets the user rename one online-disk file or folder. start() packs the FileVO and disk type into
 * the launching Intent, and initFileInfo() reads them back to prefill the name box. The right
 * title-bar button checks for a non-empty name and then asks for confirmation. On confirm,
 * RenamePresenter does the rename and reports back through close() or showMessage(). The activity
 * and its presenter share the file and diskType fields, which are set once during onCreate.
 */
package com.neusoft.snap.onlinedisk.rename;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.snap.base.SnapBaseMvpActivity;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.FileVO;

public class ReNameActivity extends SnapBaseMvpActivity<RenameContract.RenameView, RenamePresenter> implements RenameContract.RenameView {
    private ConfirmDialog dialog;
    private EditText nameEdit;
    private Button clearButton;
    private SnapTitleBar titleBar;
    private String fileType,fileSuffix;//文件类型，后缀名
    private String diskType;
    /**
     * Source item read from the "file" extra. It stays null when that extra is absent, and then
     * the name box is left empty.
     */
    private FileVO file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_disk_rename_create_act);
        findViews();
        setListeners();
        // Runs after findViews(), because initFileInfo() writes into nameEdit and would fail on a
        // null view.
        initFileInfo(savedInstanceState);
    }

    /**
     * 初始化源文件信息
     */
    public void initFileInfo(Bundle savedInstanceState) {
        // These extra keys must match the ones written in start(); a mismatch leaves diskType or
        // file null.
        diskType = getIntent().getStringExtra("onlineDiskType");
        file = (FileVO) getIntent().getSerializableExtra("file");
        if (file != null) {
            fileType = file.getFileType();
            /** 显示文件名*/
            if (TextUtils.equals("dir", fileType)) {
                nameEdit.setHint(R.string.input_folder_name);
                nameEdit.setText(file.getName());
            } else if (TextUtils.equals("file", fileType)) {
                nameEdit.setHint(R.string.input_file_name);
                // The suffix is rebuilt from the file's type, so a type of "pdf" gives ".pdf".
                fileSuffix = "." + file.getType();
                try {
                    // Cuts as many characters as the suffix is long, without checking the name
                    // ends with it. For "report.pdf" with suffix ".pdf", 10 - 4 = 6 gives
                    // "report".
                    String name = file.getName().substring(0, file.getName().length() - fileSuffix.length());
                    nameEdit.setText(name);
                } catch (Exception e) {
                    e.printStackTrace();
                    nameEdit.setText(file.getName());
                }
            }
        }
    }

    public void findViews() {
        nameEdit = (EditText) findViewById(R.id.online_disk_name_edt);
        clearButton = (Button) findViewById(R.id.online_disk_name_clear_btn);
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
    }


    public void setListeners() {


        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEmpty only rejects zero-length text, so a name made only of spaces still
                // reaches the dialog.
                if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    ToastUtils.showToast(getActivity(), "请输入名称");
                } else {
                    showRenameDialog();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });
    }

    private void showRenameDialog() {
        // Each click builds a new dialog, and the field keeps only the latest one so the confirm
        // listener can dismiss it.
        dialog = new ConfirmDialog(getActivity());
        dialog.setMessage(getString(R.string.confirm_rename_file));
        dialog.setTitle(R.string.confirm_tip);
        /** 点击确认后执行重命名 */
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The name is read at confirm time, not when the dialog opened. The presenter gets
                // the edit-box text as it stands, together with the original FileVO.
                presenter.renameFile(diskType, file, nameEdit.getText().toString());
            }
        });
        dialog.show();
    }

    @Override
    public RenamePresenter createPresenter() {
        return new RenamePresenter();
    }

    @Override
    public void handleResult(boolean result) {
        if (!result) {
            showLoading();
        }
    }

    @Override
    public void showLoading(boolean isShow) {
    }

    /**
     * 以activity方式打开文件重命名
     */
    public static void start(Context activity, FileVO file, String onlineDiskType) {
        // With a null context or file the call does nothing and reports no error.
        if (activity != null && file != null) {
            Intent intent = new Intent(activity, ReNameActivity.class);
            /**将文件信息，用Bundle传递过来*/
            Bundle bundle = new Bundle();
            bundle.putSerializable("file", file);
            intent.putExtras(bundle);
            intent.putExtra("onlineDiskType", onlineDiskType);
            activity.startActivity(intent);
        }
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showMessage(String message) {
        ToastUtils.showToast(getActivity(), message);
    }
}

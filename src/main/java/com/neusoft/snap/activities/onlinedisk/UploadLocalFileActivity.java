/*
 * Lets the user walk local folders one level per screen and returns the path of the file they tap.
 * onCreate reads the folder path, titles, root flag and a path list from the intent, then
 * loadFiles lists that folder with hidden entries dropped and folders ahead of files. Tapping a
 * file ends the screen with its path. Tapping a folder starts a new instance of this activity with
 * request code 1, and onActivityResult passes any returned path back up, so a pick made deep in
 * the tree unwinds level by level to the first caller.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.snap.adapter.FileListAdapter2;
import com.neusoft.snap.utils.PinyinUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 浏览本地目录，选中文件后返回其路径
 */
public class UploadLocalFileActivity extends NmafFragmentActivity {

    /**
     * Folder listed on this screen, taken from the intent and passed to new File in onCreate.
     */
    String currentPath;

    /**
     * Heading for the title bar, also handed to a child screen as its parent title.
     */
    String title;

    String parentTitle;

    private FileListAdapter2 adapter;

    private ListView listView;

    private LinearLayout progressLayout;

    private TextView progressText;

    private TextView titleText;

    private ImageView leftImage;

    File externalRoot = Environment.getExternalStorageDirectory();

    /**
     * Read from the intent with true as the default; every child screen is started with false.
     */
    boolean isRootLevel = true;

    private String uploadMode = "simpleupload";

    /**
     * List received from the intent and passed on unchanged to each child screen, so every level
     * carries the same list.
     */
    private ArrayList<String> extraPaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_local_file);
        OnlineDiskUtils.pushActivity(this);
        currentPath = getIntent().getStringExtra(OnlineDiskUtils.filePath);
        title = getIntent().getStringExtra(OnlineDiskUtils.fileName);
        parentTitle = getIntent().getStringExtra(OnlineDiskUtils.parentFileName);
        isRootLevel = getIntent().getBooleanExtra(OnlineDiskUtils.isRoot, true);
        extraPaths = getIntent().getStringArrayListExtra(OnlineDiskUtils.selectedFilePathList);
        initViews();
        // Runs after initViews because loadFiles sets its adapter on listView, which initViews
        // looks up.
        loadFiles(new File(currentPath));
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.list_local_file);
        progressLayout = (LinearLayout) findViewById(R.id.upload_progress_layout);
        progressText = (TextView) findViewById(R.id.tv_progress);
        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(title);
        leftImage = (ImageView) findViewById(R.id.left_image);
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result, so the caller gets RESULT_CANCELED and a
                // parent level stays open for another pick.
                finish();
            }
        });
    }

    /**
     * Each call builds a fresh list and adapter; the click listener reads the same local list, so
     * a tapped position maps to the sorted entry shown there.
     */
    public void loadFiles(File parent) {
        final ArrayList<File> items = new ArrayList<File>();
        // listFiles gives null when the path is not a readable folder; the check below then leaves
        // the list empty.
        File[] listFiles = parent.listFiles();
        ArrayList<File> validFiles = new ArrayList<File>();
        if (listFiles != null && listFiles.length > 0) {
            for (File f : listFiles) {
                // 过滤隐藏文件、文件夹
                if (f.getName().startsWith(".")) {
                    continue;
                }
                validFiles.add(f);
            }
        }
        // Sorting before the list reaches the adapter keeps adapter positions equal to indexes in
        // items.
        sortFiles(validFiles);
        items.addAll(validFiles);
        adapter = new FileListAdapter2(this, items, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position,
                                    long id) {
                File clickFile = items.get(position);
                // Anything that is not a regular file, folders included, opens a new level instead
                // of being returned.
                if (clickFile.isFile()) {
                    Intent intent = new Intent();
                    intent.putExtra(OnlineDiskUtils.filePath, clickFile.getPath());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UploadLocalFileActivity.class);
                    intent.putExtra(OnlineDiskUtils.filePath, clickFile.getPath());
                    intent.putExtra(OnlineDiskUtils.fileName, clickFile.getName());
                    intent.putExtra(OnlineDiskUtils.parentFileName, title);
                    intent.putExtra(OnlineDiskUtils.isRoot, false);
                    intent.putStringArrayListExtra(OnlineDiskUtils.selectedFilePathList, extraPaths);
                    // Request code 1 is the only case onActivityResult acts on.
                    startActivityForResult(intent, 1);
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child closed with its back arrow returns RESULT_CANCELED, so this level stays open and
        // the user can choose again.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                if (data == null) {
                    break;
                }
                String removeFilePath = data.getStringExtra(OnlineDiskUtils.filePath);
                // Re-sends the child's path under the same key. Example: a file picked three
                // levels down finishes level 3, then level 2 and level 1 each receive it here and
                // finish, and the first caller gets that path.
                Intent intent2 = new Intent();
                intent2.putExtra(OnlineDiskUtils.filePath, removeFilePath);
                setResult(RESULT_OK, intent2);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sorts in place: folders before files, otherwise by the uppercased first letter of the
     * PinyinUtils.toPinyin result. Example: folder "b", file "c.txt" and folder "Apple" sort to
     * Apple, b, c.txt.
     */
    public void sortFiles(List<File> fileSet) {
        Collections.sort(fileSet, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareFiles((File) o1, (File) o2);
            }

            public int compareFiles(File lhs, File rhs) {
                // The starting 1 is replaced in every branch below.
                int result = 1;
                if (lhs.isDirectory() && rhs.isFile()) {
                    result = -1;
                } else if (lhs.isFile() && rhs.isDirectory()) {
                    result = 1;
                } else {
                    String lhsName = lhs.getName();
                    String rhsName = rhs.getName();
                    String lhsP = PinyinUtils.toPinyin(lhsName);
                    String rhsP = PinyinUtils.toPinyin(rhsName);
                    // Only the first letter is compared, so "Apple" and "avocado" compare as 0
                    // and, since Collections.sort is stable, keep the order listFiles gave them.
                    String left = lhsP.substring(0, 1).toUpperCase();
                    String right = rhsP.substring(0, 1).toUpperCase();
                    result = left.compareTo(right);
                }
                return result;
            }
        });
    }
}

/*
 * Multi-select screen for a folder's files. Each row shows a check mark, the title-bar button
 * toggles select all, and the bottom bar offers delete and move for the checked files. The file
 * list comes from the intent and is handed to MultiSelectPresenter, which owns both the list and
 * the selection. Every change comes back through updateSelection, enableActions or disableActions,
 * and the select label. Delete asks for confirmation and closes the page on success. Move opens
 * MoveFileActivity at the disk root with the checked files and registers this page with
 * DiskHelper, so a successful move closes it too.
 */
package com.neusoft.snap.onlinedisk.multiselect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.onlinedisk.base.BaseOnlineDiskActivity;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.onlinedisk.file.FileConstants;
import com.neusoft.snap.onlinedisk.move.MoveFileActivity;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.Md5Utils;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectActivity extends BaseOnlineDiskActivity
    implements View.OnClickListener, MultiSelectContract.MultiSelectView {
    private SnapTitleBar titleBar;
    private ImageView sortImageView;
    private PullToRefreshListViewGai fileListView;

    private MultiSelectAdapter adapter;
    private TextView deleteTextView;
    private TextView moveTextView;
    private ConfirmDialog confirmDialog;

    private List<FileVO> fileList = new ArrayList<>();

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_disk_multi_act);

        initView();
        initListener();
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from DiskHelper. This page is registered only once move has been tapped.
        DiskHelper.removeActivity(getActivity());
    }

    public void initData(Bundle savedInstanceState) {
        mode = getIntent().getStringExtra("mCurrentPathId");
        shareId = getIntent().getStringExtra("mCurrentPathName");
        fileName = getIntent().getStringExtra("onlineDiskType");
        chatType=getIntent().getStringExtra("chatType");
        fileId=getIntent().getStringExtra("groupId");
        fileUid=getIntent().getStringExtra("creatorId");
        currentUserId=getIntent().getStringExtra("currentUserId");
        targetUserId=getIntent().getStringExtra("targetUserId");
        // When the extra is present, the presenter takes this same list object, so its sorting
        // reorders what the adapter shows. Otherwise the activity uses the presenter's own list,
        // which stays empty until a pull to refresh loads one.
        fileList = (ArrayList) getIntent().getSerializableExtra("fileList");
        if (fileList != null) {
            ((MultiSelectPresenter) presenter).setFileList(fileList);
        } else {
            fileList = ((MultiSelectPresenter) presenter).getFileList();
        }

        titleBar.setTitle(shareId);
        // The adapter starts with an empty selection of its own. The first updateSelection swaps
        // in the presenter's selection list.
        adapter = new MultiSelectAdapter(fileList, new ArrayList<FileVO>(0), itemListener);
        fileListView.setAdapter(adapter);
    }

    public void initView() {
        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        sortImageView = (ImageView)findViewById(R.id.online_disk_sort_iv);
        fileListView = (PullToRefreshListViewGai) findViewById(R.id.online_disk_file_list);
        fileListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        deleteTextView = (TextView) findViewById(R.id.online_disk_multi_delete_tv);
        moveTextView = (TextView) findViewById(R.id.online_disk_multi_move_tv);

    }

    public void initListener() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The right title-bar button flips between selecting every file and selecting none, and
        // the presenter updates the button label to match.
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MultiSelectPresenter) presenter).toggleSelectAll();
            }
        });

        sortImageView.setOnClickListener(this);
        deleteTextView.setOnClickListener(this);
        moveTextView.setOnClickListener(this);
        // Only pull to refresh loads from the server here; the first list comes from the intent.
        fileListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MultiSelectPresenter) presenter).loadFiles(fileName, mode, chatType, fileId,
                        currentUserId, targetUserId, true);
            }
        });
    }

    // 全选/全不选按钮
    @Override
    public void showSelectAll() {
        // Shown after the presenter has cleared the selection, offering to select every file on
        // the next tap.
        titleBar.setRightLayoutText("全选");
    }

    @Override
    public void showSelectNone() {
        // Shown after every file has been selected, offering to clear the selection on the next
        // tap.
        titleBar.setRightLayoutText("全不选");
    }

    @Override
    public void disableActions() {
        // Grays out and disables move and delete while the selection is empty, so neither can be
        // tapped with nothing checked.
        moveTextView.setTextColor(getResources().getColor(R.color.pan_unenable_gray));
        deleteTextView.setTextColor(getResources().getColor(R.color.pan_unenable_gray));
        moveTextView.setEnabled(false);
        deleteTextView.setEnabled(false);
    }

    @Override
    public void enableActions() {
        moveTextView.setTextColor(getResources().getColor(R.color.white));
        deleteTextView.setTextColor(getResources().getColor(R.color.white));
        moveTextView.setEnabled(true);
        deleteTextView.setEnabled(true);
    }

    @Override
    public void updateSelection(List<FileVO> fileList, List<FileVO> checkedList) {
        // The adapter keeps both lists by reference. A null for either list leaves the adapter
        // showing its previous data.
        adapter.updateData(fileList, checkedList);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The sort uses the current defaultDirectory and only then flips it, so taps alternate
        // between the two orders. Example: with sortAsc the presenter sorts in its sortAsc branch
        // and the field becomes sortDesc. A value that is neither constant causes no sort and
        // becomes sortAsc.
        if (R.id.online_disk_sort_iv == id) { // 排序按钮
            ((MultiSelectPresenter) presenter).sortFiles(((MultiSelectPresenter) presenter).getFileList(),
                    defaultDirectory);
            defaultDirectory = TextUtils.equals(FileConstants.sortAsc,
                    defaultDirectory) ? FileConstants.sortDesc : FileConstants.sortAsc;
        }  else if (R.id.online_disk_multi_delete_tv == id) {
            showDeleteConfirm();
        } else if (R.id.online_disk_multi_move_tv == id) {
            // The picker opens at folder id "0" and receives the presenter's selection list
            // itself; start's cast works because the presenter keeps that list as an ArrayList.
            String moveTitle;
            // The picker's root title depends on the disk type: "onlineDiskPersonal" gets its own
            // title, and any other type gets the group-files title.
            if (TextUtils.equals("onlineDiskPersonal", fileName)) {
                moveTitle = StringResources.getString(R.string.my_online_disk);
            } else{
                moveTitle = StringResources.getString(R.string.share_group_file);
            }
            // 开始移动文件
            MoveFileActivity.start(getActivity(),
                    ((MultiSelectPresenter) presenter).getSelectedList(),
                    "0",
                    moveTitle,
                    fileName,
                    chatType,
                    fileId,
                    fileUid,
                    currentUserId,
                    targetUserId
            );
            // Registered here rather than in onCreate, so this page is finished along with the
            // folder screens after a successful move. Each tap on move calls addActivity again.
            DiskHelper.addActivity(getActivity());
        }
    }

    private void showDeleteConfirm(){
        // The dialog is built once and then reused. Its confirm action reads the presenter's
        // selection at the moment of confirming, not when the dialog was built.
        if(confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setMessage(R.string.confirm_multi_delete_dir_from_pan);
            confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 确认删除
                    ((MultiSelectPresenter) presenter).deleteFiles(fileName);
                }
            });
        }

        confirmDialog.show();
    }

    public MultiSelectPresenter newPresenter() {
        return new MultiSelectPresenter();
    }

    @Override
    public void setLoadingState(boolean loading) {
        // Same pairing as the move screen: a pull to refresh relies on the list's spinner, so only
        // other loads show the loading indicator.
        if(!loading) {
            showLoading();
        }
    }

    @Override
    public void onRefreshDone(boolean refresh) {
        // Ends the indicator that setLoadingState chose for the same flag.
        if(!refresh) {
            hideLoading();
        } else {
            fileListView.onRefreshComplete();
        }
    }

    public static void start(Context context,
                             List<FileVO> fileList,String currentPathId,
                             String currentPathName,
                             String onlineDiskType,
                             String chatType,
                             String fileId,
                             String fileUid,
                             String currentUserId,
                             String targetUserId){
        // A null context starts nothing. The cast requires an ArrayList, and the keys must match
        // the ones read in initData.
        if(context != null) {
            Intent intent = new Intent(context, MultiSelectActivity.class);
            intent.putExtra("fileList", (ArrayList) fileList);
            intent.putExtra("onlineDiskType",onlineDiskType);
            intent.putExtra("mCurrentPathId", currentPathId);
            intent.putExtra("mCurrentPathName", currentPathName);
            intent.putExtra("chatType",chatType);
            intent.putExtra("groupId",fileId);
            intent.putExtra("creatorId",fileUid);
            intent.putExtra("currentUserId",currentUserId);
            intent.putExtra("targetUserId",targetUserId);
            context.startActivity(intent);
        }
    }

    @Override
    public void closePage() {
        // Called by the presenter after a successful delete.
        finish();
    }

    @Override
    public void showToast(String message) {
        ToastUtils.showToast(getActivity(), message);
    }

    /**
     * Each row tap toggles that file in the presenter, which pushes the new selection back through
     * updateSelection.
     */
    ItemCheckListener itemListener = new ItemCheckListener() {
        @Override
        public void onItemCheck(FileVO file) {
            ((MultiSelectPresenter) presenter).toggleSelection(file);
        }
    };

    public interface ItemCheckListener {

        void onItemCheck(FileVO file);

    }

    /**
     * Draws each file row with a check image that is green when the file is in selectedList. It
     * holds the presenter's lists by reference rather than copies.
     */
    private static class MultiSelectAdapter extends BaseAdapter {
        private List<FileVO> fileList;
        private List<FileVO> selectedList;
        private ItemCheckListener itemListener;

        public MultiSelectAdapter(List<FileVO> fileList, List<FileVO> selectedList, ItemCheckListener listener) {
            this.setData(fileList, selectedList);
            this.itemListener = listener;
        }

        private void setData(List<FileVO> fileList, List<FileVO> selectedList) {
            // A call with either list null is ignored, so the rows keep showing the previous
            // lists.
            if(fileList != null && selectedList != null) {
                this.fileList = fileList;
                this.selectedList = selectedList;
            }
        }

        private void updateData(List<FileVO> fileList, List<FileVO> selectedList) {
            setData(fileList, selectedList);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Requires fileList to be set; initData always hands the constructor a non-null list.
            return fileList.size();
        }

        public FileVO getItemAt(int position) {
            return fileList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return this.getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; no stable ids are used.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FileVO file = getItemAt(position);
            ViewHolder holder;

            // Rows are recycled. A new row is inflated and its views cached in a ViewHolder tag
            // only when convertView is null, so every bind below must set each visible state
            // again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_disk_file_item,
                        parent, false);
                holder.selectImageView = (ImageView) convertView.findViewById(R.id.online_disk_file_select_iv);
                holder.iconImageView = (ImageView) convertView.findViewById(R.id.online_disk_file_iv);
                holder.folderNameView = (TextView) convertView.findViewById(R.id.online_disk_folder_name_tv);
                holder.fileNameView = (TextView) convertView.findViewById(R.id.online_disk_file_name_tv);
                holder.dateView = (TextView) convertView.findViewById(R.id.online_disk_file_date_tv);
                holder.sizeView = (TextView) convertView.findViewById(R.id.online_disk_file_size_tv);
                holder.moreImageView = (ImageView) convertView.findViewById(R.id.online_disk_file_more_iv);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 具体的内容
            holder.folderNameView.setText(file.getName());
            // Both name views get the name. The type check below decides which one is visible, and
            // folders use the folder-name view.
            holder.fileNameView.setText(file.getName());
            holder.dateView.setText(file.getUploadTime());
            try {
                // A null or non-numeric size is caught and logged, and the size text is cleared.
                String fileLength = Md5Utils.formatSizeBytes(Long.parseLong(file.getSizeInBytes()));
                holder.sizeView.setText(fileLength);
            } catch (Exception e) {
                e.printStackTrace();
                holder.sizeView.setText("");
            }

            // Membership uses FileVO.equals, so a row is checked when an equal object is in the
            // selection, not only the same instance.
            if(selectedList != null && selectedList.contains(file)) {
                holder.selectImageView.setBackgroundResource(R.drawable.addmem_green);
            } else {
                holder.selectImageView.setBackgroundResource(R.drawable.addmem_dark);
            }
            holder.selectImageView.setVisibility(View.VISIBLE);
            holder.moreImageView.setVisibility(View.GONE);
            // Folders show only the folder icon and name. Files show name, date and size, and
            // image files get a thumbnail fetched by uid instead of a type icon.
            if(TextUtils.equals("dir", file.getFileType())){
                holder.iconImageView.setImageResource(R.drawable.pan_dir_icon);
                holder.folderNameView.setVisibility(View.VISIBLE);
                holder.fileNameView.setVisibility(View.GONE);
                holder.sizeView.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.GONE);
            } else if(TextUtils.equals("file", file.getFileType())) {
                holder.folderNameView.setVisibility(View.GONE);
                holder.fileNameView.setVisibility(View.VISIBLE);
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                if (ImageUtils2.isImageFile(file.getType())){
                    ClickUtils.loadImage(ApiUrls.getThumbnailFileUrl(file.getUid()), holder.iconImageView);
                }else {
                    holder.iconImageView.setImageResource(DiskHelper.getFileIconRes(file.getType()));
                }
            }

            // 调用监听
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is replaced on every bind, so a recycled row reports the file
                    // at its current position.
                    if(itemListener != null) {
                        itemListener.onItemCheck(getItemAt(position));
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches the row's views so findViewById runs only once per inflated row.
         */
        private final class ViewHolder {
            ImageView selectImageView;
            ImageView iconImageView;
            TextView folderNameView;
            TextView fileNameView;
            TextView dateView;
            TextView sizeView;
            ImageView moreImageView;
        }
    }
}

/*
 * Shows the contents of one folder inside a share, identified by the shareId and dirId extras, in
 * a pull-to-refresh list. Users can open subfolders, which starts a new instance of this activity,
 * preview images or other files, or switch to selection mode and copy the chosen files into their
 * own disk. onCreate runs initViews, initListeners and then loadIntentData, which calls loadFiles.
 * loadFiles refills fileList in place, and the adapter holds that same list object. selectedList
 * is shared by the row listeners, the operation bar and saveToPan. The title bar's right action
 * enters selection mode; cancel and a successful save leave it.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.reponse.CategoryResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FileSaveParamsVO;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 共享文件夹展示页面
 */
public class ShareFolderActivity extends NmafFragmentActivity implements View.OnClickListener {

    private SnapTitleBar titleBar;
    private PullToRefreshListViewGai listView;
    private FileListAdapter adapter;

    // 文件列表
    private List<FileVO> fileList = new ArrayList<FileVO>();
    //  选中的文件或者文件夹
    private List<FileVO> selectedList = new ArrayList<FileVO>();
    // 选中的布局
    private LinearLayout operationLayout;
    // 保存按钮
    private TextView saveButton;
    // 取消按钮
    private TextView cancelButton;
    //网盘类型
    private String mode = OnlineDiskUtils.personalPan;

    //共享文件的id
    private String shareId;
    //当前文件夹的id
    private String dirId;
    //当前文件夹名称
    private String dirName;
    //共享文件夹的拥有者
    private String owner;
    //拥有者名称
    private String ownerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_folder);
        // Views and listeners must exist before loadIntentData, because it sets the title and
        // starts the first load.
        initViews();
        initListeners();
        loadIntentData();
    }

    /**
     * 初始化view
     */
    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        listView = (PullToRefreshListViewGai) findViewById(R.id.mListView);
        operationLayout = (LinearLayout) findViewById(R.id.layout_share_folder_operation);
        saveButton = (TextView) findViewById(R.id.share_folder_save_pan);
        cancelButton = (TextView) findViewById(R.id.share_folder_cancle);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * 初始化事件监听器
     */
    public void initListeners() {
        //为标题左侧layout添加事件监听器
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //为标题右侧layout添加事件监听器
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//进入文件管理
                // Passing false switches the adapter into selection mode, showing checkboxes on
                // file rows. Before the first successful load, adapter is null and the click does
                // nothing.
                if (adapter != null) adapter.setSelectMode(false);
            }
        });
        //关闭过度滚动效果
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //下拉刷新展示文件
                loadFiles(dirId, false);
            }
        });
    }

    /**
     * 加载从上一个页面传递来的数据
     */
    public void loadIntentData() {
        shareId = getIntent().getStringExtra("shareId");
        dirId = getIntent().getStringExtra("dirId");
        dirName = getIntent().getStringExtra("dirName");
        owner = getIntent().getStringExtra("owner");
        ownerName = getIntent().getStringExtra("ownerName");
        // dirId is also a field, so later refreshes reload this same folder.
        titleBar.setTitle(dirName);

        loadFiles(dirId, true);
    }


    /**
     * 刷新展示文件夹中的文件
     *
     * @param dirId       当前文件夹的id
     * @param isInitFrame 是否为首次加载
     */
    private void loadFiles(String dirId, final boolean isInitFrame) {
        // Without a network no request is made. The refresh spinner is stopped here only when a
        // pull, not the first load, started it.
        if (!NetworkUtils.isNetworkAvailable()) {
            if (!isInitFrame)
                listView.onRefreshComplete();
            Toast.makeText(getActivity(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams();
            params.put("shareId", shareId);
            params.put("dirId", dirId);
            ApiClient.getWithTenant(ApiUrls.getPfileRootUrl() + "fileDirShare/getShare", params, new JsonResponseHandler() {
                @Override
                public void onStart() {
                    // The loading overlay is shown only on the first load. Pull-to-refresh has its
                    // own spinner.
                    if (isInitFrame) {
                        showLoading();
                    }
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    try {
                        String errcode = JsonUtils.getString(response, "errcode");
                        String errmsg = JsonUtils.getString(response, "errmsg");
                        if (TextUtils.equals("0", errcode)) {
                            // The parsed entries replace fileList's contents in place.
                            // Collections.sort below needs FileVO to implement Comparable.
                            CategoryResponse structure = new CategoryResponse();
                            structure.parseJson(response);
                            fileList.clear();
                            fileList.addAll(structure.getmFileVOs());

                            //list 排序
                            Collections.sort(fileList);
                            // The first load always creates and attaches an adapter. A refresh
                            // reuses the existing one, creating it only if the first load never
                            // produced one, for example after an error response.
                            if (isInitFrame) {
                                adapter = new FileListAdapter(getActivity(), fileList);
                                listView.setAdapter(adapter);
                            } else {
                                if (adapter == null) {
                                    adapter = new FileListAdapter(getActivity(), fileList);
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // A non-zero errcode shows errmsg and leaves the current list
                            // unchanged.
                            ToastUtils.showToast(getActivity(), errmsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Toast.makeText(getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    // Runs after both success and failure, so the overlay and spinner are always
                    // cleared.
                    hideLoading();
                    if (!isInitFrame) {
                        listView.onRefreshComplete();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_folder_cancle:
                // Cancel drops every selection, hides the save/cancel bar and returns the rows to
                // browse mode.
                selectedList.clear();
                operationLayout.setVisibility(View.GONE);
                if (adapter != null) adapter.setSelectMode(true);
                break;
            case R.id.share_folder_save_pan:
                saveToPan();
                break;
        }
    }

    /**
     * 保存文件到我的文件，即将自己的网盘中复制了一个相同的文件
     */
    private void saveToPan() {
        if (selectedList != null) {
            // Empty selection only shows a prompt. No request is sent.
            if (selectedList.size() == 0) {
                ToastUtils.showToast(getActivity(), "请选择文件");
            } else if (!NetworkUtils.isNetworkAvailable()) {
                ToastUtils.showToast(getActivity(), getResources().getString(R.string.network_error));
            } else {

                List<FileSaveParamsVO> fileParams = new ArrayList<FileSaveParamsVO>();
                RequestParams params = new RequestParams();

                for (FileVO file : selectedList) {
                    // Each selected file becomes one FileSaveParamsVO built from its id, name, the
                    // literal "0", its size and its image flag. The whole list goes as one JSON
                    // string under "params".
                    FileSaveParamsVO vo = new FileSaveParamsVO(file.getId(), file.getName(), "0", file.getSizeInBytes(), file.getIsImage());
                    fileParams.add(vo);
                }
                params.put("params", JsonUtils.toJson(fileParams));
                //保存到我的文件服务器
                ApiClient.postWithTenant(ApiUrls.getBatchUploadUrl(), params, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            // A missing errcode reads as -1 and is treated as failure.
                            int errcode = JsonUtils.getIntOrDefault(response, "errcode", -1);
                            JsonUtils.getString(response, "errmsg");
                            if (errcode == 0) {
                                int failuresize = 0;
                                // The top-level errcode only says the batch was accepted. Each
                                // element of "data" carries its own errcode, and these are
                                // tallied. For example, three items with errcodes 0, 0 and 4017
                                // give successsize 2 and failuresize 1, and the second toast
                                // message.
                                JSONArray dataArray = JsonUtils.getJSONArray(response, "data");
                                int successsize = 0;
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject data = JsonUtils.getJSONObjectAt(dataArray, i);
                                    errcode = JsonUtils.getIntOrDefault(data, "errcode", -1);
                                    if (errcode != 0) {
                                        failuresize += 1;
                                    } else {
                                        successsize += 1;
                                    }
                                }
                                if (failuresize == 0) {
                                    ToastUtils.showToast(getActivity(), String.format("转存成功%d个文件!", successsize));
                                } else {
                                    ToastUtils.showToast(getActivity(), String.format("转存成功%d个文件!其中%d个失败", successsize, failuresize));
                                }
                                // After any accepted batch, even a partly failed one, the
                                // selection is cleared and the list returns to browse mode.
                                selectedList.clear();
                                operationLayout.setVisibility(View.GONE);
                                if (adapter != null) adapter.setSelectMode(true);
                            } else {
                                // This one top-level code gets the disk-limit message. Every other
                                // code gets the generic save-failed message.
                                if (OnlineDiskUtils.ErrorCode.errorCode4017 == errcode) {
                                    ToastUtils.showToast(getActivity(), "超出网盘限制");
                                } else {
                                    ToastUtils.showToast(getActivity(), "保存到我的文件失败");
                                }
                            }
                        } catch (Exception e) {
                            // A malformed response, for example a missing "data" array, ends here
                            // with the generic failure message.
                            ToastUtils.showToast(getActivity(), "保存到我的文件失败");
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
    }


    /**
     * Renders FileVO rows. selectMode true is browse mode, where tapping a row opens it and
     * checkboxes are hidden. false is selection mode, where file rows toggle membership in
     * selectedList.
     */
    class FileListAdapter extends BaseAdapter {
        private List<FileVO> items = new ArrayList<FileVO>();
        ItemClickListener itemClickListener;
        SelectClickListener selectListener;
        private boolean selectMode = true;
        private Context context;

        public FileListAdapter(Context context, List<FileVO> objects) {
            this.context = context;
            // Keeps the caller's list reference, which is fileList, rather than a copy.
            this.items = objects;
        }

        public void setSelectMode(boolean isSelectMode) {
            this.selectMode = isSelectMode;
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position serves as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder = null;
            FileVO category = items.get(position);

            // Rows are recycled through ViewHolder. That is why every bind below resets text,
            // visibility and listeners instead of relying on the inflated defaults.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_category,
                        null);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_file_select);
                holder.fileIcon = (ImageView) convertView
                        .findViewById(R.id.iv_fileimage);
                holder.folderNameView = (TextView) convertView
                        .findViewById(R.id.tv_foldername);
                holder.fileNameView = (TextView) convertView
                        .findViewById(R.id.tv_filename);
                holder.dateView = (TextView) convertView
                        .findViewById(R.id.tv_filedate);
                holder.sizeView = (TextView) convertView
                        .findViewById(R.id.tv_filesize);
                holder.moreIcon = (ImageView) convertView
                        .findViewById(R.id.iv_filemore);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.folderNameView.setText(category.getName());
            holder.fileNameView.setText(category.getName());
            holder.dateView.setText(category.getUploadTime());
            holder.moreIcon.setVisibility(View.INVISIBLE);
            // sizeInBytes is a decimal string. It is parsed to long and formatted for display; a
            // null size leaves the size text empty.
            if (category.getSizeInBytes() != null) {
                long size = Long.parseLong(category.getSizeInBytes());
                String formatSize = CommonUtils.formatSizeDetailed(size);
                holder.sizeView.setText(formatSize);
            } else {
                holder.sizeView.setText("");
            }
            // Folders show only the folder-name view. Files show the name, size and date views.
            if ("dir".equals(category.getFileType())) {
                holder.fileIcon.setImageResource(R.drawable.pan_dir_icon);
                holder.folderNameView.setVisibility(View.VISIBLE);
                holder.fileNameView.setVisibility(View.GONE);
                holder.sizeView.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.GONE);
            }
            if ("file".equals(category.getFileType())) {
                holder.folderNameView.setVisibility(View.GONE);
                holder.fileNameView.setVisibility(View.VISIBLE);
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                // Image files load a thumbnail built from the file's uid and the shareId. Other
                // files get a static icon chosen by type through DiskHelper.
                if (ImageUtils2.isImageFile(category.getType())) {
                    String uri = "";
                    if (mode.equals(OnlineDiskUtils.personalPan)) {
                        uri = ApiUrls.getThumbnailShareUrl(items.get(position).getUid(), shareId);
                    } else if (mode.equals(OnlineDiskUtils.groupPan)) {
                        uri = ApiUrls.getStaticThumbnailUrl(items.get(position).getUid());
                    }
                    if (uri != "") {
                        ClickUtils.loadImage(uri, holder.fileIcon);
                    }
                } else {
                    holder.fileIcon.setImageResource(DiskHelper.getFileIconRes(category.getType()));
                }
            }

            // The FileVO is tagged on both the row and the checkbox under R.id.tag_msg. The shared
            // listeners can then recover the item from whichever view was clicked.
            holder.selectIcon.setTag(R.id.tag_msg, category);
            convertView.setTag(R.id.tag_msg, category);

            if (selectMode) {
                // Browse mode: a row tap opens the item, and the checkbox is hidden.
                convertView.setOnClickListener(getItemClickListener());
                holder.selectIcon.setVisibility(View.GONE);
            } else {
                // 选中模式显示选择框
                if ("dir".equals(category.getFileType())) {
                    // In selection mode a folder's checkbox is INVISIBLE rather than GONE, so row
                    // layout stays aligned. Both click handlers are removed, making folder rows
                    // inert.
                    holder.selectIcon.setVisibility(View.INVISIBLE);
                    holder.selectIcon.setOnClickListener(null);
                    convertView.setOnClickListener(null);
                } else {
                    holder.selectIcon.setVisibility(View.VISIBLE);
                    holder.selectIcon.setOnClickListener(getSelectListener());
                    convertView.setOnClickListener(getSelectListener());
                }
                // The tick state is recomputed from selectedList on every bind, so recycled rows
                // show the correct state. contains relies on FileVO.equals.
                if (selectedList.contains(category)) {
                    holder.selectIcon
                            .setBackgroundResource(R.drawable.addmem_green);
                } else {
                    holder.selectIcon
                            .setBackgroundResource(R.drawable.addmem_dark);
                }
            }
            return convertView;
        }

        /**
         * One lazily created listener instance is shared by every row and checkbox.
         */
        SelectClickListener getSelectListener() {
            if (selectListener == null) {
                selectListener = new SelectClickListener();
            }
            return selectListener;
        }

        /**
         * Also lazily created once and shared by all rows in browse mode.
         */
        ItemClickListener getItemClickListener() {
            if (itemClickListener == null) {
                itemClickListener = new ItemClickListener();
            }
            return itemClickListener;
        }


        /**
         * item的点击监听器
         */
        private class ItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                FileVO category = (FileVO) v.getTag(R.id.tag_msg);

                if (category != null) {
                    if ("dir".equals(category.getFileType())) {
                        // 进入下一级
                        Intent intent = new Intent(context, ShareFolderActivity.class);
                        intent.putExtra("shareId", shareId);
                        intent.putExtra("dirId", category.getId());
                        intent.putExtra("dirName", category.getName());
                        intent.putExtra("owner", owner);
                        intent.putExtra("ownerName", ownerName);
                        context.startActivity(intent);
                    } else {
                        if (ImageUtils2.isImageFile(category.getType())) {
                            // Only the tapped image goes into the pager, so its index is always 0.
                            int index = 0;  //当前选中的图片在图片集中的位置
                            List<String> picUrlList = new ArrayList<String>();
                            //获取图片的url地址
                            picUrlList.add(ApiUrls.getShareDownloadUrl(category.getUid(), shareId).toString());

                            String[] urls = picUrlList.toArray(new
                                    String[picUrlList.size()]);
                            //使用ImagePagerActivity对图片进行预览
                            Intent intent = new Intent(context, ImagePagerActivity.class);
                            intent.putExtra("image_urls", urls);
                            intent.putExtra("position", index);
                            context.startActivity(intent);
                        } else {
                            //预览非图片文件
                            category.setDescription(ownerName);
                            com.neusoft.snap.onlinedisk.detail.FileDetailActivity.start("shareMode", context, category, shareId);
                        }
                    }
                }
            }
        }

        /**
         * 选择框的点击监听器
         */
        private class SelectClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                FileVO category = (FileVO) v.getTag(R.id.tag_msg);
                ImageView imageView;
                // The click may come from the checkbox itself or from the whole row. In the row
                // case, the checkbox is looked up inside it.
                if (v.getId() == R.id.iv_file_select)
                    imageView = (ImageView) v;
                else
                    imageView = (ImageView) v.findViewById(R.id.iv_file_select);
                // Toggles membership. contains and remove both rely on FileVO.equals.
                if (selectedList.contains(category)) {
                    selectedList.remove(category);
                } else {
                    selectedList.add(category);
                }

                // Shows the save/cancel bar as soon as at least one file is selected, and hides it
                // when the last one is removed.
                updateOperationVisibility();

                // Re-reads membership after the toggle to set the tick icon.
                if (selectedList.contains(category)) {
                    imageView
                            .setBackgroundResource(R.drawable.addmem_green);
                } else {
                    imageView
                            .setBackgroundResource(R.drawable.addmem_dark);
                }
            }
        }

        class ViewHolder {
            ImageView selectIcon;
            ImageView fileIcon;
            TextView folderNameView;
            TextView fileNameView;
            TextView dateView;
            TextView sizeView;
            ImageView moreIcon;
        }
    }

    /**
     * 根据是否有选中项显示或隐藏操作栏
     */
    private void updateOperationVisibility() {
        if (selectedList != null) {
            // Runs after each toggle. Zero selected hides the bar; one or more shows it.
            if (selectedList.size() == 0) {
                operationLayout.setVisibility(View.GONE);
            } else {
                operationLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}

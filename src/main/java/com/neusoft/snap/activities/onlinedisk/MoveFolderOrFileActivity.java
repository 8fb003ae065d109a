/*
 * Shows the folders and files of one directory in a personal or group online disk so the user can
 * pick a destination, then moves the items passed in the launching Intent into that directory.
 * onCreate reads the target directory, the selection, the disk type, the chat identity and the
 * batch flag from the Intent, and loadFileList fetches and sorts the listing into the adapter.
 * Tapping a folder row starts another instance of this activity for that folder with the same
 * extras, so each navigation level is a stacked screen registered through
 * OnlineDiskUtils.pushActivity. After confirmation, moveFilesBatch or moveFilesOneByOne posts to
 * the portal API for a personal disk or the file API for a group disk. On success the registered
 * screens are passed to finishActivities and notifyPanMoveSuccess is called.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.LoadingDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.reponse.CategoryResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择目标文件夹，将选中的文件或者文件夹移动到其中
 */
public class MoveFolderOrFileActivity extends NmafFragmentActivity {

    /**
     * 标题栏
     */
    private SnapTitleBar titleBar = null;

    /**
     * loading的进度条
     */
    private Dialog loadingDialog = null;

    /**
     * 文件列表
     */
    private PullToRefreshListViewGai listView = null;

    /**
     * 搬移操作
     */
    private TextView moveButton = null;

    /**
     * 创建操作
     */
    private TextView createButton = null;

    /**
     * 文件列表Adapter
     */
    private FileListAdapter adapter = null;

    /**
     * 查询文件列表接口
     */
    private String fileListAction = "filelist";

    /**
     * 单个文件移动接口
     */
    private String moveFileAction = "move";

    /**
     * 单个目录移动接口
     */
    private String moveDirAction = "movedir";

    /**
     * 多文件批量移动接口
     * */
    private String batchMoveFileAction = "mmove";

    /**
     * 多目录批量移动接口
     * */
    private String batchMoveDirAction = "mmovedir";

    /**
     * 当前文件夹或者文件的所有列表
     */
    private List<FileVO> fileItems = new ArrayList<FileVO>();

    /**
     * 类别的请求结果
     */
    private CategoryResponse categoryResponse = null;

    /**
     * 当前父目录id
     */
    private String parentId;

    /**
     * 当前父目录名称
     */
    private String folderName;

    /**
     * 文件类型
     */
    private String fileType;

    /**
     * 待移动的文件列表
     */
    private ArrayList<FileVO> selectedFiles = new ArrayList<FileVO>();

    /**
     * 网盘类型（个人或群组）
     */
    private String diskType;

    /**
     * 会话类型（群聊或单聊）
     */
    private String chatType;

    /**
     * 单聊的第一个用户
     */
    private String userId1;

    /**
     * 单聊的第二个用户
     */
    private String userId2;

    /**
     * 群组id
     */
    private String groupId;

    /**
     * 提示确认框
     */
    private ConfirmDialog confirmDialog;

    /**
     * 是否是批量操作
     * */
    private boolean isBatch = false;

    /**
     * All the extras read here come from the launcher, and a deeper folder screen gets the same
     * set again. diskType must be present, because later code calls equals on it. For a group
     * disk, chatType must be present too.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_pan);

        // Adds this screen to the shared activity list that the move handlers later pass to
        // finishActivities; onDestroy undoes it.
        OnlineDiskUtils.pushActivity(this);

        parentId = getIntent().getStringExtra(OnlineDiskUtils.currentPathId);
        folderName = getIntent().getStringExtra(OnlineDiskUtils.currentPathName);
        // Raw cast of the serializable extra; this same list object is forwarded unchanged to
        // every deeper folder screen, so all levels move the same selection.
        selectedFiles = (ArrayList) getIntent().getSerializableExtra(OnlineDiskUtils.moveFileList);

        diskType = getIntent().getStringExtra(OnlineDiskUtils.panType);

        chatType = getIntent().getStringExtra(OnlineDiskUtils.msgType);
        userId1 = getIntent().getStringExtra(OnlineDiskUtils.personalId);
        userId2 = getIntent().getStringExtra(OnlineDiskUtils.targetUserId);
        groupId = getIntent().getStringExtra(OnlineDiskUtils.groupId);

        // Defaults to false, so a caller that leaves out the extra gets the one-request-per-item
        // path.
        isBatch = getIntent().getBooleanExtra(OnlineDiskUtils.multiMode,false);
        initViews();

        // The first load passes true, which shows the loading dialog and always installs a fresh
        // adapter instead of ending a pull-to-refresh.
        loadFileList(fileListAction, parentId, true);

    }

    @Override
    protected void onDestroy() {
        // Undoes the pushActivity registration from onCreate before the activity is torn down.
        OnlineDiskUtils.removeActivity(this);
        super.onDestroy();
    }

    /**
     * 初始化布局
     */
    private void initViews() {

        loadingDialog = new LoadingDialog(this);

        listView = (PullToRefreshListViewGai) this.findViewById(R.id.mListView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the same parentId with showDialog false, so no loading
                // dialog appears and onFinish ends the refresh indicator through
                // onRefreshComplete.
                loadFileList(fileListAction, parentId, false);
            }
        });

        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(folderName);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Finishes only this level, which uncovers the screen of the parent folder if one
                // was stacked beneath it.
                finishActivity();
            }
        });


        moveButton = (TextView) this.findViewById(R.id.tvMove);
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does not move anything itself; the confirm listener of the dialog
                // chooses the batch or single path, and the destination is this screen's parentId.
                showConfirmDialog(getString(R.string.confirm_move_to_current_file));
            }
        });

        createButton = (TextView) this.findViewById(R.id.tvCreate);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * 确认Dialog
     */
    private void showConfirmDialog(String message) {
        // A new dialog is built on each click and stored in the field, so the dismiss call in the
        // listener acts on the dialog that was just shown.
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage(message);
        confirmDialog.setTitle(R.string.confirm_tip);

        confirmDialog.setOnConfirmListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDialog.dismiss();

                // isBatch came from the Intent and stays fixed for the whole chain of folder
                // screens.
                if (isBatch){
                    moveFilesBatch();
                }else {
                    moveFilesOneByOne();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * 多个文件的批量移动，移入到指定目录：先移动目录，成功后再移动文件
     * */
    private void moveFilesBatch(){
        // Both id lists are final because the nested response handlers read them after this method
        // has returned.
        final ArrayList<String> folderIds = new ArrayList<>();
        final ArrayList<String> fileIds = new ArrayList<String>();
        // When offline only a toast is shown and no request is sent.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }else {

            final RequestParams folderParams = new RequestParams();
            final RequestParams fileParams = new RequestParams();

            // Folders are identified by getId and files by getUid. An item whose type is neither
            // "dir" nor "file" goes into neither list and is not moved.
            for (FileVO vo : selectedFiles){
                if (vo.getFileType().equals("dir")){
                    folderIds.add(vo.getId());
                }else if (vo.getFileType().equals("file")){
                    fileIds.add(vo.getUid());
                }
            }

            // A diskType that matches neither constant sends nothing.
            if (diskType.equals(OnlineDiskUtils.personalPan)) {

                // The folder ids are joined into one value with a comma separator; the destination
                // goes under parentId.
                folderParams.put("pathIds", StringUtils.joinWithSeparator(folderIds,",",""));
                folderParams.put("parentId",parentId);
                // The file move is started only from inside this handler's onSuccess, which fixes
                // the order: folders are moved first, files after. The folder request is posted
                // even when folderIds is empty.
                ApiClient.postPortalApi(batchMoveDirAction, folderParams, new JsonResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int i, JSONObject object) {
                        super.onSuccess(i, object);

                        try {
                            // A missing errcode throws JSONException, which the catch below only
                            // logs, so the user sees no message and the file request is never
                            // sent.
                            String errorCode = object.getString("errcode");
                            // With only files selected the folder request carries no ids, so its answer is not read.
                            if (folderIds.size() > 0 && !"0".equals(errorCode)) {
                                Toast.makeText(getActivity(), object.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // When no plain files were selected, the screens close and the main
                            // list refreshes with no second request.
                            if (fileIds != null && fileIds.size() > 0){
                                // fileParams was created outside the handler; it is filled only
                                // now, after the folder step has passed.
                                fileParams.put("ids", StringUtils.joinWithSeparator(fileIds,",",""));
                                fileParams.put("pathId", parentId);
                                // In this handler errcode is not read; any response delivered to
                                // onSuccess is treated as a completed move.
                                ApiClient.postPortalApi(batchMoveFileAction, fileParams, new JsonResponseHandler() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onSuccess(int i, JSONObject response) {
                                        super.onSuccess(i, response);
                                        //刷新主界面
                                        OnlineDiskUtils.finishActivities(OnlineDiskUtils.getActivities());
                                        // Called after the registered screens are handed to
                                        // finishActivities, so the main list is told to refresh
                                        // once the chain of move screens is being closed.
                                        OnlineDiskUtils.notifyPanMoveSuccess();
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable, String errorMsg) {
                                        // No request undoes a folder move that has already
                                        // succeeded, so the folders stay at the destination while
                                        // the files stay where they were.
                                        Toast.makeText(getActivity(), "移动失败", Toast.LENGTH_SHORT).show();
                                    }

                                    // Runs after either success or failure of the file request.
                                    @Override
                                    public void onFinish() {
                                    }
                                });
                            } else {
                                //刷新主界面
                                OnlineDiskUtils.finishActivities(OnlineDiskUtils.getActivities());
                                // Same closing and refresh as the file-success path, used when the
                                // selection held only folders.
                                OnlineDiskUtils.notifyPanMoveSuccess();
                            }
                        } catch (Exception e) {
                            // Any exception, including a JSON error, is only logged; the user gets
                            // no feedback and the screens stay open.
                            e.printStackTrace();
                        }
                    }

                    // A failed folder request shows an error, and the files are then never sent.
                    @Override
                    public void onFailure(Throwable throwable, String errorMsg) {
                        Toast.makeText(getActivity(), "移动失败", Toast.LENGTH_SHORT).show();
                    }
                });

            } else if (diskType.equals(OnlineDiskUtils.groupPan)) {

                // The group branch builds the same parameters but posts through the file API
                // instead of the portal API.
                folderParams.put("pathIds", StringUtils.joinWithSeparator(folderIds,",",""));
                folderParams.put("parentId",parentId);
                ApiClient.postFileApi(batchMoveDirAction, folderParams, new JsonResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int i, JSONObject object) {
                        super.onSuccess(i, object);

                        try {
                            // Here errcode of the folder response is not read, and the file
                            // request is always sent after a folder onSuccess, even when fileIds
                            // is empty and the joined value has no ids.
                            fileParams.put("ids", StringUtils.joinWithSeparator(fileIds,",",""));
                            fileParams.put("pathId", parentId);
                            ApiClient.postFileApi(batchMoveFileAction, fileParams, new JsonResponseHandler() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(int i, JSONObject response) {
                                    super.onSuccess(i, response);
                                    //刷新主界面
                                    OnlineDiskUtils.finishActivities(OnlineDiskUtils.getActivities());
                                    // Same closing and refresh as the personal branch.
                                    OnlineDiskUtils.notifyPanMoveSuccess();
                                }

                                @Override
                                public void onFailure(Throwable throwable, String errorMsg) {
                                    Toast.makeText(getActivity(), "移动失败", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFinish() {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorMsg) {
                        // A folder request failure shows the toast, and the file request is then
                        // never sent.
                        Toast.makeText(getActivity(), "移动失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * 对于选择的文件目录进行逐个移动
     */
    private void moveFilesOneByOne() {
        // One request per selected item, all started in this loop without waiting for replies.
        // Each success handler acts on its own: for example, with three items, each "0" reply
        // shows the toast and again calls finishActivities and notifyPanMoveSuccess.
        for (FileVO vo : selectedFiles) {
            if (diskType.equals(OnlineDiskUtils.personalPan)) {
                final RequestParams params = new RequestParams();

                String address = "";
                // The shared fileType field is overwritten on each pass; only the current item's
                // type matters here.
                fileType = vo.getFileType();
                // A file sends the destination as pathId and its uid as id. A folder sends its own
                // id as pathId and the destination as parentId. pathId therefore means different
                // things in the two requests.
                if (fileType.equals("file")) {
                    address = moveFileAction;
                    params.put("pathId", parentId);
                    params.put("id", vo.getUid());
                } else if (fileType.equals("dir")) {
                    address = moveDirAction;
                    params.put("pathId", vo.getId());
                    params.put("parentId", parentId);
                }
                // The response handler captures nothing from vo, so a reply cannot be matched to
                // the item it was sent for.
                ApiClient.postPortalApi(address, params, new JsonResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int i, JSONObject response) {
                        super.onSuccess(i, response);

                        try {
                            String errorCode = response.getString("errcode");
                            String message = response.getString("errmsg");
                            // Both fields are read before the check, so a reply without errmsg
                            // throws even on success and is only logged. Otherwise "0" means
                            // moved, and any other code shows the server's message.
                            if ("0".equals(errorCode)) {
                                //移动成功
                                Toast.makeText(getActivity(), "移动成功", Toast.LENGTH_SHORT).show();

                                //关闭移动相关界面
                                OnlineDiskUtils.finishActivities(OnlineDiskUtils.getActivities());

                                //刷新主界面
                                OnlineDiskUtils.notifyPanMoveSuccess();

                            } else {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorMsg) {
                        Toast.makeText(getActivity(), "移动失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } else if (diskType.equals(OnlineDiskUtils.groupPan)) {
                // Identical parameters to the personal branch; only the transport differs, through
                // postFileApi.
                final RequestParams params = new RequestParams();

                String address = "";
                fileType = vo.getFileType();
                if (fileType.equals("file")) {
                    address = moveFileAction;
                    params.put("pathId", parentId);
                    params.put("id", vo.getUid());
                } else if (fileType.equals("dir")) {
                    address = moveDirAction;
                    params.put("pathId", vo.getId());
                    params.put("parentId", parentId);
                }
                ApiClient.postFileApi(address, params, new JsonResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int i, JSONObject response) {
                        super.onSuccess(i, response);

                        try {
                            String errorCode = response.getString("errcode");
                            String message = response.getString("errmsg");
                            // Same rule as the personal branch: "0" closes the screens and
                            // triggers the refresh, and any other code shows errmsg.
                            if ("0".equals(errorCode)) {
                                //移动成功
                                Toast.makeText(getActivity(), "移动成功", Toast.LENGTH_SHORT).show();

                                //关闭移动相关界面
                                OnlineDiskUtils.finishActivities(OnlineDiskUtils.getActivities());

                                //刷新主界面
                                OnlineDiskUtils.notifyPanMoveSuccess();
                            } else {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorMsg) {
                        Toast.makeText(getActivity(), "移动失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        }
    }

    /**
     * 加载网盘文件列表
     *
     * @param subAction 需要请求接口的URL地址，相对路径
     */
    private void loadFileList(String subAction, String pathId, final boolean showDialog) {

        // Offline means no request is made and onFinish never runs, so a pull-to-refresh has to be
        // ended here or its indicator would keep spinning.
        if (!NetworkUtils.isNetworkAvailable()) {
            if (!showDialog) {
                listView.onRefreshComplete();
            }
            Toast.makeText(getActivity(), this.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams();
        String url = "";
        // Personal disk: portal URL with parentId only. Group disk: file URL plus either groupId
        // or the user1/user2 pair.
        if (diskType.equals(OnlineDiskUtils.personalPan)) {
            params.put("parentId", pathId);
            url = ApiClient.toPortalUrl(subAction);
        } else if (diskType.equals(OnlineDiskUtils.groupPan)) {
            url = ApiClient.toFileUrl(subAction);
            params.put("parentId", pathId);
            // Only chatType "group" sends groupId; any other value is treated as a single chat and
            // sends both user ids.
            if (chatType.equals("group")) {
                params.put("groupId", groupId);
            } else {
                params.put("user1", userId1);
                params.put("user2", userId2);
            }
        }

        // Unlike the move calls, which pass an action name, the listing call passes a full URL
        // built above.
        ApiClient.getWithTenant(url, params, new JsonResponseHandler() {

            public void onStart() {
                // The dialog is shown only for the first load; a refresh relies on the list's own
                // indicator.
                if (showDialog) {
                    loadingDialog.show();
                }

            }

            public void onSuccess(int i, JSONObject response) {
                super.onSuccess(i, response);

                try {
                    String errorCode = response.getString("errcode");
                    String message = response.getString("errmsg");

                    if ("0".equals(errorCode)) {
                        // A new CategoryResponse is parsed for each reply and kept in the field;
                        // the list below is filled from it.
                        categoryResponse = new CategoryResponse();
                        categoryResponse.parseJson(response);

                        // fileItems is cleared and refilled in place rather than replaced, because
                        // the adapter holds a reference to this same list and only needs
                        // notifyDataSetChanged to show the new rows.
                        fileItems.clear();
                        fileItems.addAll(categoryResponse.getmFileVOs());

                        // Ordering comes from FileVO's natural order (its Comparable
                        // implementation).
                        Collections.sort(fileItems);

                        // The first load always installs a new adapter. A refresh only notifies
                        // the existing one, and creates one only when no load has succeeded yet.
                        if (showDialog) {
                            adapter = new FileListAdapter(fileItems);
                            listView.setAdapter(adapter);
                        } else {
                            if (adapter == null) {
                                adapter = new FileListAdapter(fileItems);
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // A non-zero errcode shows the server message and leaves the previous rows
                        // in place.
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            public void onFailure(Throwable throwable, String errorMsg) {
                Toast.makeText(getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
            }

            public void onFinish() {
                // Dismissed after every request, including refreshes where it was never shown.
                loadingDialog.dismiss();
                if (!showDialog) {
                    listView.onRefreshComplete();
                }
            }
        });
    }


    /**
     * finish当前的Activity
     */
    private void finishActivity() {
        finish();
    }

    /**
     * 列表项的view holder.
     */
    class ViewHolder {
        /**
         * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        ImageView icon;
        TextView nameText;
        TextView folderNameText;
        TextView dateText;
        TextView sizeText;
        ImageView moreIcon;
        TextView creatorText;
    }

    /**
     * 文件列表项的适配器
     */
    class FileListAdapter extends BaseAdapter {
        private List<FileVO> fileList = null;

        /**
         * Keeps a reference to the activity's fileItems list rather than a copy, which is what
         * lets the in-place refresh work.
         */
        public FileListAdapter(List<FileVO> fileList) {
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return fileList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The row position doubles as the item id.
            return arg0;
        }

        @Override
        public View getView(final int arg0, View view, ViewGroup arg2) {

            final FileVO fileVO = fileList.get(arg0);

            ViewHolder holder = null;
            // A null view means a new row: inflate it and cache its children. Otherwise the holder
            // is taken back from the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(getActivity(), R.layout.item_category, null);

                holder.icon = (ImageView) view.findViewById(R.id.iv_fileimage);
                holder.nameText = (TextView) view.findViewById(R.id.tv_filename);
                holder.dateText = (TextView) view.findViewById(R.id.tv_filedate);
                holder.folderNameText = (TextView) view.findViewById(R.id.tv_foldername);
                holder.sizeText = (TextView) view.findViewById(R.id.tv_filesize);
                holder.moreIcon = (ImageView) view.findViewById(R.id.iv_filemore);
                holder.creatorText = (TextView) view.findViewById(R.id.tv_filecreator);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();

            }

            // The name goes into both text views; which of them is visible depends on the item
            // type and the disk type below.
            holder.nameText.setText(fileVO.getName());
            holder.folderNameText.setText(fileVO.getName());
            holder.dateText.setText(fileVO.getUploadTime());
            holder.creatorText.setText(fileVO.getCreatorName());

            // The overflow icon is hidden because rows here only serve for choosing a destination.
            holder.moreIcon.setVisibility(View.INVISIBLE);

            // The size comes as a string of bytes and is parsed into a long before formatting.
            // With no size the text is cleared, so a recycled row shows no old value.
            if (fileVO.getSizeInBytes() != null) {
                String detailedSize = CommonUtils.formatSizeDetailed(Long.parseLong(fileVO.getSizeInBytes()));
                holder.sizeText.setText(detailedSize);
            } else {
                holder.sizeText.setText("");
            }

            // Folder rows get the folder icon and hide size and date.
            if ("dir".equals(fileVO.getFileType())) { //如果是目录
                holder.icon.setImageResource(R.drawable.pan_dir_icon);

                // Personal-disk folders show folderNameText and no creator. Group-disk folders
                // show nameText and the creator.
                if (TextUtils.equals(diskType, OnlineDiskUtils.personalPan)) {
                    holder.folderNameText.setVisibility(View.VISIBLE);
                    holder.nameText.setVisibility(View.INVISIBLE);

                    holder.creatorText.setVisibility(View.GONE);
                } else {
                    holder.folderNameText.setVisibility(View.INVISIBLE);
                    holder.nameText.setVisibility(View.VISIBLE);

                    holder.creatorText.setVisibility(View.VISIBLE);
                }

                holder.sizeText.setVisibility(View.INVISIBLE);
                holder.dateText.setVisibility(View.INVISIBLE);

                // Tapping a folder opens a new instance of this screen for that folder, forwarding
                // every extra from onCreate, so the stack grows one screen per level and a move
                // always targets the folder being viewed.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), MoveFolderOrFileActivity.class);
                        // The folder id and name are read again from the list by position when the
                        // click happens, not taken from the fileVO captured when the row was
                        // bound.
                        intent.putExtra(OnlineDiskUtils.currentPathId, fileList.get(arg0).getId());
                        intent.putExtra(OnlineDiskUtils.currentPathName, fileList.get(arg0).getName());
                        intent.putExtra(OnlineDiskUtils.moveFileList, selectedFiles);
                        intent.putExtra(OnlineDiskUtils.panType, diskType);

                        intent.putExtra(OnlineDiskUtils.msgType, chatType);
                        intent.putExtra(OnlineDiskUtils.groupId, groupId);
                        intent.putExtra(OnlineDiskUtils.personalId, userId1);
                        intent.putExtra(OnlineDiskUtils.targetUserId, userId2);
                        intent.putExtra(OnlineDiskUtils.multiMode, isBatch);

                        startActivity(intent);
                    }
                });
            }

            // File rows show name, size and date, and hide folderNameText and the creator.
            if ("file".equals(fileVO.getFileType())) {  //如果是文件
                holder.folderNameText.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.sizeText.setVisibility(View.VISIBLE);
                holder.dateText.setVisibility(View.VISIBLE);
                holder.creatorText.setVisibility(View.GONE);

                // Image files get a thumbnail URL whose form depends on the disk type, loaded into
                // the icon by ClickUtils.loadImage. Other files get a static icon chosen by
                // DiskHelper from the file type.
                if (ImageUtils2.isImageFile(fileVO.getType())) { //如果是图片文件直接显示缩略图
                    String url = "";
                    if (diskType.equals(OnlineDiskUtils.personalPan)) {
                        url = com.neusoft.nmaf.im.avatar.ApiUrls.getThumbnailFileUrl(fileList.get(arg0).getUid());
                    } else if (diskType.equals(OnlineDiskUtils.groupPan)) {
                        url = com.neusoft.nmaf.im.avatar.ApiUrls.getStaticThumbnailUrl(fileList.get(arg0).getUid());
                    }
                    if (url != "") {
                        ClickUtils.loadImage(url, holder.icon);
                    }
                } else {
                    holder.icon.setImageResource(DiskHelper.getFileIconRes(fileVO.getType()));
                }

                // File rows are marked not clickable, since a file cannot be a move destination.
                view.setClickable(false);
            }

            return view;
        }
    }
}

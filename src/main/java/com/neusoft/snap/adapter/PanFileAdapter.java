/*
 * Shows online-disk folders and files as list rows and offers actions on each entry: open a
 * folder, view an image, open file details, and, for permitted users, a dialog to send, rename,
 * move or delete it. getView binds a recycled row through a view holder, can highlight a search
 * keyword, and picks the icon, visible fields and click target from the entry's type string, "dir"
 * or "file". Tapping a row's more button stores its index in selectedPosition. The dialogs, the
 * shared confirm dialog and the delete request all read the entry through that index, so it must
 * be set first. A successful delete removes the entry from the list and refreshes the rows.
 */
package com.neusoft.snap.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.onlinedisk.GroupFileActivity;
import com.neusoft.snap.activities.onlinedisk.MoveFolderOrFileActivity;
import com.neusoft.snap.activities.onlinedisk.RenameFileActivity;
import com.neusoft.snap.onlinedisk.detail.FileDetailActivity;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.vo.FileVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PanFileAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds the same list object the caller passed in, so a successful delete here also removes
     * the entry from the caller's list. It must not be null, because getCount and getItem use it
     * without a check.
     */
    private List<FileVO> fileList = null;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Created on first use by getConfirmDialog and then reused for every later delete
     * confirmation.
     */
    private ConfirmDialog confirmDialog = null;
    /**
     * Action names passed to ApiClient.postFileApi; deleteSelectedFile picks the file or folder
     * one by the entry's type.
     */
    private String deleteFileAction = "delete?";
    private String deleteDirAction = "deletedir?";
    private String fileListAction = "filelist";
    private int pageIndex = 0;
    /**
     * Index of the row whose more button was tapped last; getSelectedFile, the operation dialogs
     * and the delete flow all read the entry at this index.
     */
    private int selectedPosition = 0;
    private String sourceType;
    private String ownerId;
    private String ownerName;
    private String groupName;
    private String groupId;
    /**
     * Ids of group administrators; a user whose id is in this list sees the more button on every
     * row.
     */
    private List<String>  adminIds = new ArrayList<String>();
    /**
     * When true, getView highlights searchKeyword inside each name. setSearchKeyword turns it on
     * and setSearchMode can turn it off again.
     */
    private boolean searchMode = false;
    private String searchKeyword;

    public PanFileAdapter(Context context, List<FileVO> details, String sourceType, String ownerId,String ownerName,String groupName,String groupId,List<String>  adminIds) {
        this.context = context;
        this.fileList = details;
        this.sourceType = sourceType;
        this.groupId = groupId;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.groupName = groupName;
        this.adminIds =  adminIds;
        // Thumbnails use the snap_pop drawable for empty URIs and failed loads. They are cached on
        // disk, scaled exactly to the view and decoded as RGB_565, which uses two bytes per pixel
        // instead of four.
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(0)
                .showImageForEmptyUri(R.drawable.snap_pop)
                .showImageOnFail(R.drawable.snap_pop)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Sets the keyword and enables highlighting in one call; the list must be refreshed with
     * notifyDataSetChanged for rows already shown to change.
     */
    public void setSearchKeyword(String keyword){
        searchMode = true;
        searchKeyword = keyword;
    }

    public void setSearchMode(boolean enabled){
        searchMode = enabled;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or recycles a row, fills its texts, then sets the icon, field visibility and row
     * click by type, then shows or hides the more button by permission. Each listener looks up
     * fileList.get(position) when clicked, not when bound.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PanFileViewHolder holder = null;
        final FileVO vo;
        vo = fileList.get(position);
        // A new row is inflated only when no recycled view is offered; otherwise the holder saved
        // in the tag gives the child views without further findViewById calls.
        if (convertView == null) {
            holder = new PanFileViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_category, parent, false);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.iv_fileimage);
            holder.folderNameText = (TextView) convertView
                    .findViewById(R.id.tv_foldername);
            holder.fileNameText = (TextView) convertView
                    .findViewById(R.id.tv_filename);
            holder.fileDateText = (TextView) convertView
                    .findViewById(R.id.tv_filedate);
            holder.fileSizeText = (TextView) convertView
                    .findViewById(R.id.tv_filesize);
            holder.fileCreatorText = (TextView) convertView
                    .findViewById(R.id.tv_filecreator);
            holder.moreButton = (ImageView) convertView
                    .findViewById(R.id.iv_filemore);
            convertView.setTag(holder);

        } else {
            holder = (PanFileViewHolder) convertView.getTag();
        }
        holder.folderNameText.setText(vo.getName());

        // Highlights the first case-insensitive match in green. Example: name "Report.pdf" with
        // keyword "port" gives index 2, so the span covers characters 2 to 6, which is "port".
        if (searchMode) {
            try {
                int index = vo.getName().toLowerCase().indexOf(
                        searchKeyword.toLowerCase());
                if (index > -1) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(
                            vo.getName());
                    ForegroundColorSpan blueColor = new ForegroundColorSpan(
                            Color.GREEN);
                    builder.setSpan(blueColor, index, index
                            + searchKeyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.fileNameText.setText(builder);

                } else {
                    holder.fileNameText.setText(vo.getName());
                }
            } catch (Exception e) {
                holder.fileNameText.setText(vo.getName());
                e.printStackTrace();
            }

        } else {
            holder.fileNameText.setText(vo.getName());

        }

        holder.fileDateText.setText(vo.getUploadTime());
        holder.fileCreatorText.setText(vo.getCreatorName());
        // The size string is parsed as a decimal byte count for CommonUtils.formatSizeDetailed; a
        // null size clears the text so a recycled row does not keep an old value.
        if (vo.getSizeInBytes() != null) {
            String size = CommonUtils.formatSizeDetailed(Long.parseLong(vo
                    .getSizeInBytes()));
            holder.fileSizeText.setText(size);
        } else {
            holder.fileSizeText.setText("");
        }

        // Folder rows hide size and date with INVISIBLE, which keeps their layout space, and show
        // the creator instead. Tapping the row opens the folder's contents in GroupFileActivity.
        if ("dir".equals(vo.getFileType())) {
            holder.icon.setImageResource(R.drawable.pan_dir_icon);
            holder.folderNameText.setVisibility(View.GONE);
            holder.fileNameText.setVisibility(View.VISIBLE);
            holder.fileSizeText.setVisibility(View.INVISIBLE);
            holder.fileDateText.setVisibility(View.INVISIBLE);
            holder.fileCreatorText.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(context, GroupFileActivity.class);
                    intent.putExtra(OnlineDiskUtils.creatorId, groupId);
                    intent.putExtra(OnlineDiskUtils.currentPathId, fileList.get(position).getId());
                    intent.putExtra(OnlineDiskUtils.currentPathName, fileList.get(position).getName());
                    intent.putExtra(OnlineDiskUtils.msgType, sourceType);

                    // sourceType is compared with equals, so it must not be null when a folder row
                    // is tapped; values other than "group" and "user" add neither set of extras.
                    if (sourceType.equals("group")) {
                        intent.putExtra(OnlineDiskUtils.groupId, groupName);
                    } else if (sourceType.equals("user")) {
                        intent.putExtra(OnlineDiskUtils.personalId, ownerId);
                        intent.putExtra(OnlineDiskUtils.targetUserId, ownerName);
                    }
                    context.startActivity(intent);
                }
            });
        }

        // File rows show size and date and hide the creator. Image files get a loaded thumbnail;
        // other files get a type icon from DiskHelper.
        if ("file".equals(vo.getFileType())) {
            holder.folderNameText.setVisibility(View.GONE);
            holder.fileNameText.setVisibility(View.VISIBLE);
            holder.fileSizeText.setVisibility(View.VISIBLE);
            holder.fileDateText.setVisibility(View.VISIBLE);
            holder.fileCreatorText.setVisibility(View.GONE);
            if (ImageUtils2.isImageFile(vo.getType())) {
                String imageUrl = ApiUrls.getStaticThumbnailUrl(fileList.get(position).getUid());
                imageLoader.displayImage(imageUrl, holder.icon, displayOptions);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        List<String> list = new ArrayList<String>();

                        // The pager is opened with a one-element array holding the full download
                        // URL, not the thumbnail URL, starting at index 0.
                        list.add(ApiUrls.getStaticDownloadUrl(fileList.get(position).getUid()).toString());

                        String[] urls = list.toArray(new String[list.size()]);

                        Intent intent = new Intent(context, ImagePagerActivity.class);
                        intent.putExtra("image_urls", urls);
                        intent.putExtra("position", 0);
                        context.startActivity(intent);
                    }
                });
            } else {
                holder.icon.setImageResource(DiskHelper.getFileIconRes(vo
                        .getType()));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FileVO fvo = fileList.get(position);

                        // Non-image files open the detail screen with the fixed source tag
                        // "onlineDiskGroup" and an empty last argument.
                        FileDetailActivity.start(
                                "onlineDiskGroup",
                                context, fvo, "");

                    }
                });
            }

        }

        // The current user's id is compared with the entry's creator, publisher name and owner,
        // with groupId, and with the admin list; any single match shows the more button.
        String currentUserId = UserConfigManager.getInstance().getUserId4();
        // 创建者、发布者、所有者、群主和管理员才能操作
        if (StringUtils.isEqual(vo.getCreator(), currentUserId) ||
                StringUtils.isEqual(vo.getPublisherName(), currentUserId) ||
                StringUtils.isEqual(vo.getOwner(), currentUserId) ||
                StringUtils.isEqual(groupId, currentUserId) ||
                (adminIds != null && adminIds.size() > 0 && adminIds.contains(currentUserId))) {
            holder.moreButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the row, and an invisible view does not
            // receive taps, so the listener below only acts for permitted users.
            holder.moreButton.setVisibility(View.INVISIBLE);
        }
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be stored before either dialog opens, because the dialogs, getSelectedFile
                // and the confirm dialog all read the entry through this index.
                selectedPosition = position;
                if (fileList.get(selectedPosition).getFileType().equals("file"))
                    showFileOperateDialog();
                else if (fileList.get(selectedPosition).getFileType().equals("dir")) {
                    showDirOperateDialog();
                }
            }
        });
        return convertView;
    }

    /**
     * Opens the operation sheet for a folder. Send and mail are hidden, so only delete, rename,
     * move and cancel remain, and each choice closes the sheet before it acts.
     */
    private void showDirOperateDialog() {

        final Dialog dialog = new Dialog(context, R.style.TipDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pan_file_operate);// //自定义布局
        TextView operateTitleText = (TextView) dialog
                .findViewById(R.id.pan_operate_title);
        RelativeLayout deleteLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_delete);
        RelativeLayout sendLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_send);
        RelativeLayout mailLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_mail);
        RelativeLayout renameLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_rename);
        RelativeLayout moveLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_move);

        RelativeLayout cancleButton = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_cancle);
        sendLayout.setVisibility(View.GONE);
        mailLayout.setVisibility(View.GONE);
        operateTitleText.setText(fileList.get(selectedPosition).getName());
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Delete does not run at once; it goes through the shared confirm dialog, whose
                // confirm button calls deleteSelectedFile.
                getConfirmDialog().show();

            }
        });
        renameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent mIntent = new Intent(context,
                        RenameFileActivity.class);
                Bundle mBundle = new Bundle();
                // Passes the selected FileVO as a Serializable extra under the key "fileVO", with
                // the pan type set to the group pan.
                mBundle.putSerializable("fileVO", getSelectedFile());
                mIntent.putExtras(mBundle);
                mIntent.putExtra(OnlineDiskUtils.panType, OnlineDiskUtils.groupPan);

                context.startActivity(mIntent);

            }
        });
        moveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                ArrayList<FileVO> fileVOs = new ArrayList<FileVO>();
                fileVOs.add(getSelectedFile());
                Intent mIntent = new Intent(context,
                        MoveFolderOrFileActivity.class);
                // The move picker starts at path id "0", shown with the share_group_file title,
                // and gets a one-item list with multiMode off so only this entry is moved.
                mIntent.putExtra(OnlineDiskUtils.currentPathId, "0");
                mIntent.putExtra(OnlineDiskUtils.currentPathName, context.getString(R.string.share_group_file));
                mIntent.putExtra(OnlineDiskUtils.panType,
                        OnlineDiskUtils.groupPan);
                mIntent.putExtra(OnlineDiskUtils.moveFileList, fileVOs);
                mIntent.putExtra(OnlineDiskUtils.msgType, sourceType);
                mIntent.putExtra(OnlineDiskUtils.groupId, groupName);
                mIntent.putExtra(OnlineDiskUtils.personalId, ownerId);
                mIntent.putExtra(OnlineDiskUtils.targetUserId, ownerName);
                mIntent.putExtra(OnlineDiskUtils.multiMode, false);
                context.startActivity(mIntent);
            }
        });

        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the same operation sheet for a file, but with the send row visible; delete, rename,
     * move and cancel act exactly as in the folder version.
     */
    private void showFileOperateDialog() {

        final Dialog dialog = new Dialog(context, R.style.TipDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pan_file_operate);// //自定义布局
        TextView operateTitleText = (TextView) dialog
                .findViewById(R.id.pan_operate_title);
        RelativeLayout deleteLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_delete);
        RelativeLayout cancleButton = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_cancle);
        RelativeLayout sendLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_send);
        RelativeLayout mailLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_mail);
        RelativeLayout renameLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_rename);
        RelativeLayout moveLayout = (RelativeLayout) dialog
                .findViewById(R.id.pan_operate_move);

        sendLayout.setVisibility(View.VISIBLE);
        mailLayout.setVisibility(View.GONE);
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                FileVO selectedVO = fileList.get(selectedPosition);
                if (selectedVO != null) {

                    // Builds a file message for the selected entry with ownerName as its first
                    // argument, then lets the user choose contacts to forward it to.
                    ReceivedMessageBodyBean b = ImMessageHelper.getInstance().createFileMessage(ownerName,"","",selectedVO);
                    ContactHelper.forwardMessageToContacts(context,null,null,b);

                }
            }
        });

        operateTitleText.setText(fileList.get(selectedPosition).getName());
        deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                getConfirmDialog().show();

            }
        });
        renameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent mIntent = new Intent(context,
                        RenameFileActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("fileVO", getSelectedFile());
                mIntent.putExtras(mBundle);
                mIntent.putExtra(OnlineDiskUtils.panType, OnlineDiskUtils.groupPan);

                context.startActivity(mIntent);

            }
        });
        moveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                ArrayList<FileVO> fileVOs = new ArrayList<FileVO>();
                fileVOs.add(getSelectedFile());
                Intent mIntent = new Intent(context,
                        MoveFolderOrFileActivity.class);
                mIntent.putExtra(OnlineDiskUtils.currentPathId, "0");
                mIntent.putExtra(OnlineDiskUtils.currentPathName, context.getString(R.string.share_group_file));
                mIntent.putExtra(OnlineDiskUtils.panType,
                        OnlineDiskUtils.groupPan);
                mIntent.putExtra(OnlineDiskUtils.moveFileList, fileVOs);
                mIntent.putExtra(OnlineDiskUtils.msgType, sourceType);
                mIntent.putExtra(OnlineDiskUtils.groupId, groupName);
                mIntent.putExtra(OnlineDiskUtils.personalId, ownerId);
                mIntent.putExtra(OnlineDiskUtils.targetUserId, ownerName);
                mIntent.putExtra(OnlineDiskUtils.multiMode, false);
                context.startActivity(mIntent);
            }
        });

        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends the delete request for the entry at selectedPosition. The entry is captured once, so
     * the reply removes that exact object even if the selection changes while the request is
     * pending.
     */
    private void deleteSelectedFile() {
        final FileVO vo = getSelectedFile();
        if (vo != null) {
            // Without a network connection only the network_error toast is shown and no request is
            // sent.
            if (!NetworkUtils.isNetworkAvailable()) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            } else {
                String action = null;
                RequestParams params = new RequestParams();
                // Files are deleted by their uid under "id" and folders by their id under
                // "pathId". For any other type, action stays null and params stay empty.
                if (vo.getFileType().equals("file")) {
                    action = deleteFileAction;
                    params.put("id", vo.getUid());
                } else if (vo.getFileType().equals("dir")) {
                    action = deleteDirAction;
                    params.put("pathId", vo.getId());
                }

                ApiClient.postFileApi(action, params, new JsonResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        try {
                            // getString throws JSONException when a key is missing, and the catch
                            // only logs it. A reply lacking errmsg therefore leaves the list
                            // unchanged even when errcode is "0".
                            String errcode = response.getString("errcode");
                            String errmsg = response.getString("errmsg");
                            if ("0".equals(errcode)) {
                                // The removal uses the entry captured when the request was sent,
                                // so later selection or list changes do not affect it.
                                fileList.remove(vo);
                                PanFileAdapter.this.notifyDataSetChanged();
                            } else {
                                Toast.makeText(context, errmsg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }
    }

    /**
     * Returns the single cached confirm dialog, creating it on first call. On every call its
     * message is set again from the current selection's type, so it matches the entry being
     * deleted.
     */
    public ConfirmDialog getConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(context);
            if (getSelectedFile().getFileType().equals("file"))
                confirmDialog
                        .setMessage(R.string.confirm_delete_from_group_pan);
            else if (getSelectedFile().getFileType().equals("dir")) {
                confirmDialog.setMessage(R.string.confirm_delete_dir_from_pan);
            }
            confirmDialog.setTitle("提示");
            // Registered once when the dialog is created. Because deleteSelectedFile reads
            // selectedPosition when confirm is tapped, the same listener serves every later
            // selection.
            confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteSelectedFile();
                }
            });
        } else {
            if (getSelectedFile().getFileType().equals("file"))
                confirmDialog
                        .setMessage(R.string.confirm_delete_from_group_pan);
            else if (getSelectedFile().getFileType().equals("dir")) {
                confirmDialog.setMessage(R.string.confirm_delete_dir_from_pan);
            }

        }
        return confirmDialog;
    }

    /**
     * Returns a new empty FileVO when the list has no entries; otherwise returns the entry at
     * selectedPosition, which must still be within the list's size.
     */
    public FileVO getSelectedFile() {
        FileVO vo = new FileVO();
        return (fileList.size() == 0 || fileList == null) ? vo : fileList
                .get(selectedPosition);
    }

    private final class PanFileViewHolder {
        ImageView icon;
        TextView folderNameText;
        TextView fileNameText;
        TextView fileSizeText;
        TextView fileDateText;
        TextView fileCreatorText;
        ImageView moreButton;
    }
}

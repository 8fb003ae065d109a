/*
 * Lists online-disk entries, folders ("dir") and files ("file"), each row with an icon, name,
 * upload date, size, creator and a "more" button. getView fills the texts and icon, then sets
 * visibility in three passes: by scene and then type, by type alone, and by scene again. Later
 * passes override earlier ones, so the last pass to touch a view decides it. In the group scene
 * the more button shows only when the logged-in user id matches the file's creator, publisher name
 * or owner, the adapter's ownerName, or an entry in sharers. Taps on a row and on its more button
 * go to FileActionListener with the file at that position.
 */
package com.neusoft.snap.onlinedisk;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.Md5Utils;
import com.neusoft.snap.vo.FileVO;

import java.util.List;

public class FileListAdapter extends BaseAdapter {

    /**
     * Held by reference as passed in; replaced only with a non-null list through refresh.
     */
    private List<FileVO> files;
    private FileActionListener fileActionListener;
    /* 判断当前在那个业务场景 */
    private String scene;
    /**
     * Compared with the logged-in user id in the group scene's permission check.
     */
    private String ownerName;
    /**
     * User ids that also earn the more button in the group scene; a null argument to the setter
     * keeps the previous list.
     */
    private List<String> sharers;

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    public FileListAdapter(List<FileVO> files, String scene) {
        this.files = files;
        this.scene = scene;
    }

    /**
     * A null argument keeps the current list.
     */
    private void setFiles(List<FileVO> fs) {
        if (fs != null) {
            this.files = fs;
        }
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setSharers(List<String> sharers) {
        if (sharers != null) {
            this.sharers = sharers;
        }
    }

    /**
     * A null list is ignored entirely, including the redraw.
     */
    public void refresh(List<FileVO> fs) {
        if (fs != null) {
            setFiles(fs);
            notifyDataSetChanged();
        }
    }

    public void setFileActionListener(FileActionListener fileActionListener) {
        this.fileActionListener = fileActionListener;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    public FileVO getFile(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cached in the row's tag so recycled rows skip the findViewById lookups.
     */
    private final class ViewHolder {
        ImageView icon;
        TextView folderName;
        TextView fileName;
        TextView creator;
        TextView date;
        TextView size;
        ImageView moreIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        FileVO file = getFile(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_disk_file_item, parent, false);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.online_disk_file_iv);
            viewHolder.folderName = (TextView) convertView.findViewById(R.id.online_disk_folder_name_tv);
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.online_disk_file_name_tv);
            viewHolder.date = (TextView) convertView.findViewById(R.id.online_disk_file_date_tv);
            viewHolder.size = (TextView) convertView.findViewById(R.id.online_disk_file_size_tv);
            viewHolder.creator = (TextView) convertView.findViewById(R.id.online_disk_file_creator_tv);
            viewHolder.moreIcon = (ImageView) convertView.findViewById(R.id.online_disk_file_more_iv);

            // The else branch relies on every row this adapter inflates carrying a ViewHolder in
            // its tag.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both name views get the same text; the visibility passes decide which one shows,
        // folderName for folders and fileName for files.
        viewHolder.folderName.setText(file.getName());
        viewHolder.fileName.setText(file.getName());
        viewHolder.date.setText(file.getUploadTime());
        try {
            // The size arrives as a string of bytes: "2048" is parsed and formatted. A null or
            // non-numeric value throws, and the size is left blank.
            String fileSize = Md5Utils.formatSizeBytes(Long.parseLong(file.getSizeInBytes()));
            viewHolder.size.setText(fileSize);
        } catch (Exception e) {
            e.printStackTrace();
            viewHolder.size.setText("");
        }

        // Clears any background icon left on a recycled row, since non-image files are drawn as a
        // background in this first pass.
        viewHolder.icon.setBackgroundResource(0);
        if (TextUtils.equals("dir", file.getFileType())) {
            viewHolder.icon.setImageResource(R.drawable.pan_dir_icon);
        } else if (TextUtils.equals("file", file.getFileType())) {
            if (ImageUtils2.isImageFile(file.getType())) {
                // Image files show a thumbnail loaded from a URL built from the file's uid.
                ClickUtils.loadImage(ApiUrls.getThumbnailFileUrl(file.getUid()), viewHolder.icon);
            } else {
                viewHolder.icon.setBackgroundResource(DiskHelper.getFileIconRes(file.getType()));
            }
        }

        // First pass: visibility by scene, and within the group and move scenes by type.
        if (TextUtils.equals("onlineDiskPersonal", scene)) {
            // 组织员工网盘
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.moreIcon.setVisibility(View.VISIBLE);
            viewHolder.folderName.setVisibility(View.INVISIBLE);
            viewHolder.fileName.setVisibility(View.VISIBLE);
            viewHolder.size.setVisibility(View.VISIBLE);
            viewHolder.date.setVisibility(View.VISIBLE);
            viewHolder.creator.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals("onlineDiskGroup", scene)) {
            // 群组网盘
            if (TextUtils.equals("dir", file.getFileType())) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.folderName.setVisibility(View.INVISIBLE);
                viewHolder.fileName.setVisibility(View.VISIBLE);
                viewHolder.size.setVisibility(View.INVISIBLE);
                viewHolder.date.setVisibility(View.INVISIBLE);
                viewHolder.creator.setVisibility(View.VISIBLE);
            } else if (TextUtils.equals("file", file.getFileType())) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.folderName.setVisibility(View.INVISIBLE);
                viewHolder.fileName.setVisibility(View.VISIBLE);
                viewHolder.size.setVisibility(View.VISIBLE);
                viewHolder.date.setVisibility(View.VISIBLE);
                viewHolder.creator.setVisibility(View.INVISIBLE);
            }

            // Logged-in user id used by the permission check below.
            String loginUserId = UserConfigManager.getInstance().getUserId4();

            // Any single match is enough to show the more button; a null ownerName or an empty or
            // null sharers list simply does not match.
            if (TextUtils.equals(file.getCreator(), loginUserId)
                    || TextUtils.equals(file.getPublisherName(), loginUserId)
                    || TextUtils.equals(file.getOwner(), loginUserId)
                    || TextUtils.equals(ownerName, loginUserId)
                    || (sharers != null && sharers.size() > 0 && sharers.contains(loginUserId))) {
                // 显示点
                viewHolder.moreIcon.setVisibility(View.VISIBLE);
            } else {
                // 隐藏点
                viewHolder.moreIcon.setVisibility(View.INVISIBLE);
            }
        }else if (TextUtils.equals("onlineDiskMove", scene)) {
            // 移动到
            viewHolder.moreIcon.setVisibility(View.INVISIBLE);
            if (TextUtils.equals("dir", file.getFileType())) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.folderName.setVisibility(View.INVISIBLE);
                viewHolder.fileName.setVisibility(View.VISIBLE);
                viewHolder.size.setVisibility(View.INVISIBLE);
                viewHolder.date.setVisibility(View.INVISIBLE);
                viewHolder.creator.setVisibility(View.VISIBLE);
            } else if (TextUtils.equals("file", file.getFileType())) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.folderName.setVisibility(View.INVISIBLE);
                viewHolder.fileName.setVisibility(View.VISIBLE);
                viewHolder.size.setVisibility(View.VISIBLE);
                viewHolder.date.setVisibility(View.VISIBLE);
                viewHolder.creator.setVisibility(View.INVISIBLE);
            }
        }

        // Second pass, by type only. It forces the more button visible and switches the name, size
        // and date views to GONE or VISIBLE, overriding the first pass.
        if ("dir".equals(file.getFileType())) {
            viewHolder.moreIcon.setVisibility(View.VISIBLE);
            // The folder icon is set again so this pass is complete for folders whatever the first
            // pass did.
            viewHolder.icon.setImageResource(R.drawable.pan_dir_icon);
            viewHolder.folderName.setVisibility(View.VISIBLE);
            viewHolder.fileName.setVisibility(View.GONE);
            viewHolder.size.setVisibility(View.GONE);
            viewHolder.date.setVisibility(View.GONE);
        } else if ("file".equals(file.getFileType())) {
            viewHolder.moreIcon.setVisibility(View.VISIBLE);
            viewHolder.folderName.setVisibility(View.GONE);
            viewHolder.fileName.setVisibility(View.VISIBLE);
            viewHolder.size.setVisibility(View.VISIBLE);
            viewHolder.date.setVisibility(View.VISIBLE);
            if (ImageUtils2.isImageFile(file.getType())) {
                ClickUtils.loadImage(ApiUrls.getThumbnailFileUrl(file.getUid()), viewHolder.icon);
            } else {
                // Non-image files get their type icon here as the image, on top of the background
                // set in the first pass.
                viewHolder.icon.setImageResource(DiskHelper.getFileIconRes(file.getType()));
            }
        }

        // Third pass, by scene. It settles the creator view and redoes the group permission check,
        // which the second pass undid by forcing the more button visible. Example: a folder in the
        // group scene for a user who matches no one ends with the more button INVISIBLE, with
        // folderName and creator shown.
        if (TextUtils.equals("onlineDiskPersonal", scene)) {
            // 组织员工网盘
            viewHolder.creator.setVisibility(View.GONE);
        } else if (TextUtils.equals("onlineDiskGroup", scene)) {
            // 群组网盘
            viewHolder.creator.setVisibility(View.VISIBLE);
            String loginUserId = UserConfigManager.getInstance().getUserId4();

            if (TextUtils.equals(file.getCreator(), loginUserId)
                    || TextUtils.equals(file.getPublisherName(), loginUserId)
                    || TextUtils.equals(file.getOwner(), loginUserId)
                    || TextUtils.equals(ownerName, loginUserId)
                    || (sharers != null && sharers.size() > 0 && sharers.contains(loginUserId))) {
                // 显示点
                viewHolder.moreIcon.setVisibility(View.VISIBLE);
            } else {
                // 隐藏点
                viewHolder.moreIcon.setVisibility(View.INVISIBLE);
            }
        }else if (TextUtils.equals("onlineDiskMove", scene)) {
            // 移动到
            viewHolder.creator.setVisibility(View.GONE);
            // In the move scene the more button is finally GONE, whatever the earlier passes set.
            viewHolder.moreIcon.setVisibility(View.GONE);
        }

        // Set on every bind so a recycled row reports its current position. getFile reads the list
        // at click time, so after a refresh it returns whatever entry now sits at that index.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileActionListener != null) {
                    fileActionListener.onFileClick(v, getFile(position), position);
                }
            }
        });
        // Same per-bind reasoning as the row click, for the more button.
        viewHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileActionListener != null) {
                    fileActionListener.onMoreClick(v, getFile(position), position);
                }
            }
        });
        return convertView;
    }

    /**
     * 网盘文件操作事件监听
     */
    public interface FileActionListener {
        /**
         * Called when a row is tapped, with the tapped row view, its file and its position.
         */
        void onFileClick(View v, FileVO file, int position);

        /**
         * Called when a row's more button is tapped, with the button view, the file and its
         * position.
         */
        void onMoreClick(View v, FileVO file, int position);
    }
}

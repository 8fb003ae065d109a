/*
 * Binds a list of java.io.File objects to list rows. A directory shows as a folder icon with only
 * its name. A regular file shows as a file icon with its name, formatted size and last-modified
 * time. Rows are inflated once and then reused through a holder kept in the view's tag. Because a
 * recycled row may last have shown the other kind of entry, getView sets each widget's visibility
 * again for every item. The list is kept by reference, so the caller's later edits appear once the
 * list view refreshes.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.utils.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class FileListAdapter2 extends BaseAdapter {

    /**
     * Held by reference from the constructor. getCount, getItem and getView read it directly, so
     * it must not be null.
     */
    private List<File> files = null;
    private boolean folderMode = true;
    private Context context;

    public FileListAdapter2(Context context, List<File> files, boolean folderMode) {
        this.context = context;
        this.files = files;
        this.folderMode = folderMode;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        FileItemHolder holder = null;
        // A row is inflated only when the list view has none to recycle. The holder caches the six
        // child lookups so later binds skip findViewById.
        if (convertView == null) {

            holder = new FileItemHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_category, null);

            holder.icon = (ImageView) convertView.findViewById(R.id.iv_fileimage);
            holder.folderName = (TextView) convertView.findViewById(R.id.tv_foldername);
            holder.fileName = (TextView) convertView.findViewById(R.id.tv_filename);
            holder.fileDate = (TextView) convertView.findViewById(R.id.tv_filedate);
            holder.fileSize = (TextView) convertView.findViewById(R.id.tv_filesize);
            holder.moreIcon = (ImageView) convertView.findViewById(R.id.iv_filemore);
            convertView.setTag(holder);
        } else {
            holder = (FileItemHolder) convertView.getTag();
        }
        final File file = files.get(position);
        if (file != null) {
            holder.folderName.setText(file.getName());
            holder.fileName.setText(file.getName());
            holder.fileDate.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(file.lastModified()));

            String fileName = file.getName();
            holder.fileName.setText(fileName);

            // A directory shows only the folder-name text. Name, size and date are set to GONE so
            // they take no space, while the more icon is INVISIBLE and keeps its space.
            if (file.isDirectory()) {
                holder.icon.setImageResource(R.drawable.pan_dir_icon);
                holder.folderName.setVisibility(View.VISIBLE);
                holder.fileName.setVisibility(View.GONE);
                holder.fileSize.setVisibility(View.GONE);
                holder.fileDate.setVisibility(View.GONE);
                holder.moreIcon.setVisibility(View.INVISIBLE);
            }
            // A file switches the name, size and date views back on, which matters when this row
            // was last used for a directory.
            if (file.isFile()) {
                holder.icon.setImageResource(R.drawable.pan_file_icon);
                holder.folderName.setVisibility(View.GONE);
                holder.fileName.setVisibility(View.VISIBLE);
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileDate.setVisibility(View.VISIBLE);
                holder.moreIcon.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.fileName.getLayoutParams();
                holder.fileName.setLayoutParams(rl);
                // length() gives the size in bytes, which is passed to CommonUtils for display
                // formatting.
                long fileSize = file.length();
                holder.fileSize.setText(CommonUtils.formatSizeDetailed(fileSize));
                int ind = fileName.indexOf('.');
                if (ind > -1 && ind < fileName.length() - 1) {
                }
                holder.fileDate.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(file.lastModified()));
            }
        }

        return convertView;
    }

    /**
     * Per-row cache of child views, attached to the inflated row with setTag and read back with
     * getTag when the row is recycled.
     */
    private final class FileItemHolder {

        ImageView icon, moreIcon;
        TextView folderName, fileName, fileDate, fileSize;
    }
}

/*
 * Shows mail attachments as rows in two layouts, chosen by each MailFileVo's type. Type 1 is a
 * file row showing its title, and type 2 is a photo row whose image is loaded from a local path. A
 * delete tap on either kind calls the OnDeleteListener with the row's position, so
 * setOnDeleteListener must be called before any row is tapped. getView keeps the views of the row
 * being bound in the fileHolder or photoHolder field and reads them right after.
 */
package com.neusoft.snap.pingan.mail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.pingan.mail.vo.MailFileVo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MailFileAdapter extends BaseAdapter {
    // 布局填充器
    private LayoutInflater inflater;
    // 内容源
    List<MailFileVo> files;
    private Context context;
    /**
     * A value of 0 shows the delete button on file rows. The value is fixed by the constructor.
     */
    private int deleteMode = 1;

    private FileViewHolder fileHolder = null;
    private PhotoViewHolder photoHolder = null;

    private OnDeleteListener listener;

    private ImageLoader imageLoader;

    public MailFileAdapter(Context context, ArrayList<MailFileVo> files, int deleteMode) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.files = files;
        this.deleteMode = deleteMode;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The MailFileVo's own type picks the layout. getViewTypeCount allows the values 0 to 2.
        return files.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(final int position,  View convertView, ViewGroup parent) {
        // 绑定视图
        final int itemViewType = this.getItemViewType(position);
        // A new row inflates the layout for its type and tags it with a matching holder. A reused
        // row gets its holder back from the tag, and the cast matches because the list only hands
        // back views of the same view type.
        if (convertView == null) {
            switch (itemViewType) {
                case 1:
                    convertView = inflater.inflate(R.layout.item_mail_file, null);
                    fileHolder = new FileViewHolder();
                    fileHolder.titleView = (TextView) convertView.findViewById(R.id.item_mail_file_tittle);
                    fileHolder.deleteButton = (ImageView) convertView.findViewById(R.id.item_mail_file_delete);
                    convertView.setTag(fileHolder);
                    break;
                case 2:
                    convertView = inflater.inflate(R.layout.item_mail_photo, null);
                    photoHolder = new PhotoViewHolder();
                    photoHolder.photo = (ImageView) convertView.findViewById(R.id.item_mail_photo_img);
                    photoHolder.deleteButton = (ImageView) convertView.findViewById(R.id.item_mail_photo_delete);
                    convertView.setTag(photoHolder);
                    break;
            }
        } else {
            switch (itemViewType) {
                case 1:
                    fileHolder = (FileViewHolder) convertView.getTag();
                    break;
                case 2:
                    photoHolder = (PhotoViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (itemViewType) {
            case 1:
                fileHolder.titleView.setText(files.get(position).getTitle());
                // For any other deleteMode the button's visibility is left as the layout sets it.
                if(deleteMode == 0) {
                    fileHolder.deleteButton.setVisibility(View.VISIBLE);
                    // A fresh listener is set on every bind, so a reused row reports its current
                    // position.
                    fileHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onDelete(position);
                        }
                    });
                }
                break;
            case 2:
                imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage("file://" + files.get(position).getUrl(), photoHolder.photo);
                // Photo rows always get a delete action, whatever deleteMode is.
                photoHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDelete(position);
                    }
                });
                break;
        }
        return convertView;
    }

    public class FileViewHolder {
        public TextView titleView;
        public ImageView deleteButton;
    }

    public class PhotoViewHolder {
        public ImageView photo;
        public ImageView deleteButton;
    }

    /**
     * Receives the adapter position of the row whose delete button was tapped. This adapter does
     * not remove the item or refresh the list itself.
     */
    public interface OnDeleteListener {
        void onDelete(int position);
    }
}

/*
 * Shows local image paths in a RecyclerView, each with a checkbox, and lets the user pick up to
 * nine of them. onCreateViewHolder and onBindViewHolder hand off to createPhotoHolder and
 * bindPhoto, which load the image through Universal Image Loader and attach a click handler to
 * each row. Selection lives in two maps keyed by position: checkedStates for redrawing checkboxes,
 * and the public selectedPaths for the chosen paths. Each click passes selectedPaths to the
 * registered listener.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.artnchina.njwl.R;
import com.neusoft.snap.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter
{
    /**
     * 选择图片回调
     */
    public interface OnPhotoSelectListener
    {
        void onSelectionChanged(HashMap<Integer, String> selectedPaths);
    }

    private Context context;

    private List<String> paths;

    private LayoutInflater inflater;

    private DisplayImageOptions displayOptions;

    private OnPhotoSelectListener selectionListener;

    // 图片加载工具
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Holds each row's checkbox state by position, so a recycled holder is restored when bound
     * again; positions never clicked have no entry and show unchecked.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    /**
     * Maps position to path for the chosen photos; its size enforces the nine-photo limit.
     */
    public HashMap<Integer, String> selectedPaths = new HashMap<Integer, String>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindPhoto((PhotoViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createPhotoHolder(parent, viewType);
    }

    public PhotoAdapter(Context context, List<String> paths)
    {
        this.context = context;
        this.paths = paths;
        inflater = LayoutInflater.from(context);
        // Empty or failing loads fall back to the launcher icon. RGB_565 uses two bytes per pixel
        // instead of four, halving the memory of each decoded thumbnail, and results are cached in
        // memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void setSelectionListener(OnPhotoSelectListener listener)
    {
        this.selectionListener = listener;
    }

    public PhotoViewHolder createPhotoHolder(ViewGroup parent, int viewType)
    {
        View view = inflater.inflate(R.layout.item_chat_photo, parent, false);
        PhotoViewHolder holder = new PhotoViewHolder(view);
        holder.imageView = (ImageView)view.findViewById(R.id.item_chat_photo_image);
        holder.checkBox = (CheckBox)view.findViewById(R.id.item_chat_photo_checkbox);
        return holder;
    }

    public void bindPhoto(final PhotoAdapter.PhotoViewHolder holder, final int position)
    {
        String sourcePath = paths.get(position);
        final String imageUri = sourcePath.startsWith("file://")
                ? sourcePath
                : "file://" + paths.get(position);
        imageLoader.displayImage(imageUri, holder.imageView, displayOptions);

        // 设置选中状态，设置checkBox的状态
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the holder's layout position at click time rather than the position
                // captured when the row was bound.
                int pos = holder.getLayoutPosition();
                if (holder.checkBox.isChecked())
                {
                    checkedStates.put(pos, false);
                    holder.checkBox.setChecked(false);
                    selectedPaths.remove(pos);
                }
                else
                {
                    // With eight selected, a ninth is accepted; once the size reaches nine,
                    // further picks only show a toast and leave both maps unchanged.
                    if (selectedPaths.size() < 9)
                    {
                        holder.checkBox.setChecked(true);
                        checkedStates.put(pos, true);
                        selectedPaths.put(pos, paths.get(pos));
                    }
                    else
                    {
                        ToastUtils.showToast(context, "你最多可以选择9张图片");
                    }
                }

                // The listener is told after every click, including a refused one, and receives
                // the adapter's own selectedPaths map.
                if (selectionListener != null)
                {
                    selectionListener.onSelectionChanged(selectedPaths);
                }
            }
        });
        // Restores the stored state because a recycled holder may still show the check of a
        // previous row.
        holder.checkBox.setChecked(checkedStates.containsKey(position) ? checkedStates.get(position)
                : false);
    }

    @Override
    public int getItemCount()
    {
        return paths.size();
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder
    {
        ImageView imageView;

        CheckBox checkBox;

        public PhotoViewHolder(View itemView)
        {
            super(itemView);
        }
    }

}

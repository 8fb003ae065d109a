/*
 * Shows locally stored photos in a RecyclerView, one row per ImageVO, each with a preview image
 * and a delete icon. setImages supplies the list, and bindHolder loads each path through the
 * shared ImageLoader and tags both icons with the row position. A single onClick serves every row.
 * Tapping the image opens ImagePagerActivity on that one photo. Tapping the delete icon hands the
 * position to the registered OnDeleteListener, which does the actual removal.
 */
package com.neusoft.snap.certify.MemCertifyInfo;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.artnchina.njwl.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.vo.ImageVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AddPhotoAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private List<ImageVO> images;
    /**
     * Optional; when it is null, delete taps are ignored.
     */
    private OnDeleteListener deleteListener;

    public AddPhotoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder uHolder, int i) {
        bindHolder((PhotoViewHolder) uHolder, i);
    }

    public PhotoViewHolder createHolder(ViewGroup viewGroup, int i) {
        PhotoViewHolder viewHolder = new PhotoViewHolder(LayoutInflater.from(context).inflate(
                R.layout.add_photo_img_layout, viewGroup, false));
        // The adapter itself handles both clicks for every holder, and onClick tells them apart by
        // view id.
        viewHolder.sendImageIv.setOnClickListener(this);
        viewHolder.deleteIv.setOnClickListener(this);
        return viewHolder;
    }


    public void setOnDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Keeps the caller's list reference and redraws every row. Changes the caller later makes to
     * that list show only after another notify call.
     */
    public void setImages(List<ImageVO> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void bindHolder(PhotoViewHolder viewHolder, final int position) {
        imageLoader.displayImage("file://" + images.get(position).getUrl(), viewHolder.sendImageIv);
        viewHolder.sendImageIv.setTag(position);
        viewHolder.deleteIv.setTag(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setImages is called.
        return images == null ? 0 : images.size();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.team_send_img:
                Intent preIntent = new Intent(context, ImagePagerActivity.class);
                // The pager gets a one-element array holding only this image, so position is
                // always 0.
                String imageUrl = "file://" + images.get((Integer) v.getTag()).getUrl();
                String[] imageUrls = {imageUrl};
                preIntent.putExtra("image_urls", imageUrls);
                preIntent.putExtra("position", 0);
                context.startActivity(preIntent);
                break;
            case R.id.team_send_dele:
                if (deleteListener != null) {
                    deleteListener.onDelete((Integer) v.getTag());
                }
                break;
            default:
                break;
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView sendImageIv;
        private ImageView deleteIv;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            sendImageIv = (ImageView) itemView.findViewById(R.id.team_send_img);
            deleteIv = (ImageView) itemView.findViewById(R.id.team_send_dele);
        }
    }

    interface OnDeleteListener {

        void onDelete(int position);

    }

}

/*
 * Fills a grid with group-shared images, loading each thumbnail from the file server through
 * Universal Image Loader. Tapping a thumbnail opens a full-screen pager. Each URL joins the file
 * server base, the path image/obtain/, the image id and the current tenant id. The click handler
 * rebuilds that URL for every image, so the pager gets the whole set plus the tapped position. The
 * image list is held by reference and may be null, in which case the grid is empty.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.onlinedisk.GroupImageActivity;
import com.neusoft.snap.utils.AppPreferences;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * 群共享出现图片
 * GroupImageAdapter2
 */
public class GroupImageAdapter2 extends BaseAdapter {

    private Context context;
    private ArrayList<GroupImageActivity.ImageVO> images;
    /**
     * Shared by every cell. It shows a transparent placeholder while loading and a default picture
     * for an empty URL or a failed load. It caches in memory and on disk, downsamples by powers of
     * two and decodes as RGB_565 to cut bitmap memory.
     */
    private DisplayImageOptions displayOptions;

    public GroupImageAdapter2(Context context,
                              ArrayList<GroupImageActivity.ImageVO> images) {
        this.context = context;
        this.images = images;
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.tranparent)
                .showImageForEmptyUri(R.drawable.msg_image_default)
                .showImageOnFail(R.drawable.msg_image_default)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) // 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
                .build();
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing, and getItem below follows the same
        // rule.
        return images == null ? 0 : images.size();
    }

    @Override
    public Object getItem(int position) {
        return images == null ? null : images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GroupImageHolder holder = null;
        if (convertView == null) {
            holder = new GroupImageHolder();
            // Inflated against the parent with attachToRoot false, so the item layout's own size
            // parameters apply inside the grid without adding the view twice.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_gridview_group_image, parent, false);
            holder.image = (ImageView) convertView
                    .findViewById(R.id.gridview_item_image);
            convertView.setTag(holder);
        } else {
            holder = (GroupImageHolder) convertView.getTag();
        }
        if (images != null) {
            final GroupImageActivity.ImageVO image = images.get(position);
            if (holder.image != null) {
                String imageUrl = ApiUrls.getFileServerUrl() + "image/obtain/" + image.getId()
                        + "?tenantId=" + AppPreferences.getInstance().getTenantId();
                ImageLoader.getInstance().displayImage(imageUrl, holder.image, displayOptions);
                // The listener is replaced on every bind, so a recycled cell always opens the
                // pager at the position it currently shows.
                holder.image.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //查看图片
                                Intent intent = new Intent(context, ImagePagerActivity.class);
                                List<Object> imageUrls = new ArrayList<>();
                                // Walks the adapter's list at click time, so the pager gets the
                                // list as it is then and in grid order. For example, tapping the
                                // third of five images sends five URLs and position 2.
                                for (GroupImageActivity.ImageVO imageVO : images) {
                                    String url = ApiUrls.getFileServerUrl() + "image/obtain/" + imageVO.getId() +
                                            "?tenantId=" + AppPreferences.getInstance().getTenantId();
                                    imageUrls.add(url);
                                }
                                intent.putExtra("image_urls", imageUrls.toArray(new String[images.size()]));
                                intent.putExtra("position", position);
                                context.startActivity(intent);
                            }
                        }
                );
            }
        }
        return convertView;
    }

    private class GroupImageHolder {
        ImageView image;
    }
}

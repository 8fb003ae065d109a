/*
 * Supplies the grid cells for a list of micro apps. Each cell shows the app name and either a
 * remote logo loaded through ImageLoader or a local drawable. A click on a cell passes that cell's
 * item to the listener given at construction. setItems replaces the whole list in place and
 * redraws, so the adapter keeps its own list object rather than the caller's.
 */
package com.neusoft.snap.nanjingwenlian.commontab.wisdomart;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.adapter.ViewFinder;
import com.neusoft.snap.nanjingwenlian.commontab.OnTabSelectedListener;
import com.neusoft.snap.vo.MicroAppVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * 智慧服务曹页面的接口列表适配器
 */

public class WisdomArtAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list is created in the constructor and only refilled by setItems. Changes the caller
     * makes to its own list therefore show only after another setItems call, although the element
     * objects themselves are shared.
     */
    private List<MicroAppVO> items;
    private OnTabSelectedListener<MicroAppVO> listener;
    /**
     * These options are used only for remote logos. An empty URI or a failed load shows the
     * default person icon. Images are cached in memory and on disk, decoded at a power-of-two
     * sample size and stored as RGB_565 to cut bitmap memory.
     */
    private DisplayImageOptions displayOptions;

    public WisdomArtAdapter(Context context, OnTabSelectedListener<MicroAppVO> listener) {
        this.context = context;
        items = new ArrayList<>();
        this.listener = listener;

        displayOptions = (new DisplayImageOptions.Builder())
                .showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Clears the list, copies every element of newData in order and tells the grid to redraw.
     * newData must not be null, because addAll would throw.
     */
    public void setItems(List<MicroAppVO> newData) {
        if (items == null) {
            return;
        } else {
            items.clear();
            items.addAll(newData);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids refer to slots, not to apps, and change meaning
        // when the list is replaced.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A recycled cell is reused when given. Otherwise one is inflated without attaching it,
        // because the adapter view adds the cell itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_wisdom_art_layout,
                    viewGroup,
                    false);
        }

        MicroAppVO dataItem = items.get(i);
        ImageView ivLogo = ViewFinder.find(convertView, R.id.wisdom_art_item_img_icon);
        TextView tvName = ViewFinder.find(convertView, R.id.wisdom_art_item_name);

        String name = dataItem.getName();
        String logoUrl = dataItem.getLogoUrl();
        int logo = dataItem.getDrawableResource();

        // A null or empty name hides the text view so it takes no space. The VISIBLE branch is
        // needed because a recycled cell may have been hidden for an earlier item.
        if (TextUtils.isEmpty(name)) {
            tvName.setVisibility(View.GONE);
        } else {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(name);
        }

        // With no URL, any pending load for this recycled ImageView is cancelled, so an earlier
        // item's logo cannot arrive late. The foreground is then cleared and the local drawable is
        // shown as background. With a URL, the background is reset to 0 so that a drawable left on
        // a recycled cell does not show behind the loaded image.
        if (TextUtils.isEmpty(logoUrl)) {
            ImageLoader.getInstance().cancelDisplayTask(ivLogo);
            ivLogo.setImageDrawable(null);
            ivLogo.setBackgroundResource(logo);
        } else {
            ivLogo.setBackgroundResource(0);
            ImageLoader.getInstance().displayImage(logoUrl,
                    ivLogo,
                    displayOptions);
        }
        // The item is stored as a tag and read back at click time. A recycled cell therefore
        // reports the item it shows now, not the one it was first built for.
        convertView.setTag(R.id.common_tab_data_info, dataItem);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelected((MicroAppVO) view.getTag(R.id.common_tab_data_info));
                }
            }
        });
        return convertView;
    }
}

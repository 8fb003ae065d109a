/*
 * Builds a list of tab entries from one of nine fixed sets of resource arrays, chosen by an
 * integer type, and shows each entry as an icon-and-label row that acts as a single-select tab.
 * The constructor fills the data list once. getView binds a row, tints its icon through
 * setIconDrawable and attaches a click handler. All rows' handlers share selectedIcon and
 * selectedName, so selecting one row deselects the previous one and passes the row's
 * CommonDataInfo to the listener. release drops the list, context and selection references; call
 * it only after the adapter is detached, because getCount reads the list.
 */
package com.neusoft.snap.nanjingwenlian.commontab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.adapter.ViewFinder;
import com.neusoft.snap.utils.StringResources;

import java.util.ArrayList;
import java.util.List;

public class CommonTabAdapter extends BaseAdapter {

    private List<CommonDataInfo> dataList;

    private Context context;

    /**
     * Icon view of the currently selected row, shared by every row's click handler; it is null
     * until the first click and again after release.
     */
    private ImageView selectedIcon;

    /**
     * Label view paired with selectedIcon; the click handler always switches both together.
     */
    private TextView selectedName;

    /**
     * Held as a raw type, so onSelected takes the clicked row's CommonDataInfo without a cast;
     * when it is null, clicks only move the highlight.
     */
    private OnTabSelectedListener listener;

    /**
     * Each branch walks its icon array and reads the name and URL at the same index, so the paired
     * arrays must be at least as long as the icon array or an ArrayIndexOutOfBoundsException is
     * thrown. A type outside 0 to 8 leaves the list empty, and getCount then returns 0. Types 7
     * and 8 share the same icons and names and differ only in their URL array.
     */
    public CommonTabAdapter(Context context, int type, OnTabSelectedListener listener) {
        this.context = context;
        dataList = new ArrayList<>();
        this.listener = listener;

        if(0 == type){
            int[] icons = CommonTabData.mainTabIcons;
            int[] names = CommonTabData.mainTabNames;
            String[] urls = CommonTabData.mainUrls;
            for(int i = 0;i<icons.length;i++){
                CommonDataInfo info = new CommonDataInfo();
                info.setName(StringResources.getString(names[i]));
                info.setNormalBg(icons[i]);
                info.setLoadUrl(urls[i]);
                dataList.add(info);

            }
        }else if(1 == type){
            int[] icons = CommonTabData.redTabIcons;
            int[] names = CommonTabData.redTabNames;
            String[] urls = CommonTabData.redUrls;
            for(int i = 0;i<icons.length;i++){
                CommonDataInfo info = new CommonDataInfo();
                info.setName(StringResources.getString(names[i]));
                info.setNormalBg(icons[i]);
                info.setLoadUrl(urls[i]);
                dataList.add(info);

            }
        } else if(2 == type){
            int[] icons = CommonTabData.worksSignIcons;
            int[] names = CommonTabData.redNoticeNames;
            String[] urls = CommonTabData.worksStateUrls;
            for(int i = 0;i<icons.length;i++){
                CommonDataInfo info = new CommonDataInfo();
                info.setName(StringResources.getString(names[i]));
                info.setNormalBg(icons[i]);
                info.setLoadUrl(urls[i]);
                dataList.add(info);

            }
        } else if(3 == type){
            int[] icons = CommonTabData.worksNoticeIcons;
            int[] names = CommonTabData.worksSignNames;
            String[] urls = CommonTabData.worksSignUrls;
            for(int i = 0;i<icons.length;i++){
                CommonDataInfo info = new CommonDataInfo();
                info.setName(StringResources.getString(names[i]));
                info.setNormalBg(icons[i]);
                info.setLoadUrl(urls[i]);
                dataList.add(info);

            }
        } else if ((4 == type)) {
            int[] icons = CommonTabData.worksEnterIcons;
            int[] names = CommonTabData.themeWorkNames;
            String[] urls = CommonTabData.artAwardUrls;
            for(int i = 0;i<icons.length;i++){
                CommonDataInfo info = new CommonDataInfo();
                info.setName(StringResources.getString(names[i]));
                info.setNormalBg(icons[i]);
                info.setLoadUrl(urls[i]);
                dataList.add(info);

            }
        } else if ((5 == type)) {
            int[] icons = CommonTabData.artAwardIcons;
            int[] names = CommonTabData.artAwardNames;
            String[] urls = CommonTabData.themeWorkUrls;
            for(int i = 0;i<icons.length;i++){
                CommonDataInfo info = new CommonDataInfo();
                info.setName(StringResources.getString(names[i]));
                info.setNormalBg(icons[i]);
                info.setLoadUrl(urls[i]);
                //第二、三项标记为灰色文字、不着色图标
                if(i == 1){
                    // getView gives tags 7 and 8 gray text, and setIconDrawable skips tinting for
                    // them; in this three-item set only the icon at index 0 changes color when
                    // selected.
                    info.setTag(7);
                }else if(i == 2){
                    info.setTag(8);
                }
                dataList.add(info);

            }
        } else if (6 == type) {
            int[] icons = CommonTabData.cultureCitizenIcons;
            int[] names = CommonTabData.cultureCitizenNames;
            String[] urls = CommonTabData.cultureCitizenUrls;
            for(int i = 0;i<icons.length;i++){
                CommonDataInfo info = new CommonDataInfo();
                info.setName(StringResources.getString(names[i]));
                info.setNormalBg(icons[i]);
                info.setLoadUrl(urls[i]);
                if(1 == i){
                    info.setTag(6);
                }
                dataList.add(info);

            }
        } else if (7 == type) {
            int[] icons = CommonTabData.themeWorkIcons;
            int[] names = CommonTabData.worksTabNames;
            String[] urls = CommonTabData.themeWorkNetUrls;
            for(int i = 0;i<icons.length;i++){
                CommonDataInfo info = new CommonDataInfo();
                info.setName(StringResources.getString(names[i]));
                info.setNormalBg(icons[i]);
                info.setLoadUrl(urls[i]);
                dataList.add(info);

            }
        } else if (8 == type) {
            int[] icons = CommonTabData.themeWorkIcons;
            int[] names = CommonTabData.worksTabNames;
            String[] urls = CommonTabData.jinlingArtUrls;
            for(int i = 0;i<icons.length;i++){
                CommonDataInfo info = new CommonDataInfo();
                info.setName(StringResources.getString(names[i]));
                info.setNormalBg(icons[i]);
                info.setLoadUrl(urls[i]);
                dataList.add(info);

            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id; the list does not change after construction, so each
        // position keeps the same entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // The list view recycles rows, so a non-null convertView already holds the inflated
            // layout and only needs rebinding below.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_common_tab_layout, parent, false);
        }

        CommonDataInfo info = dataList.get(position);

        int tag = info.getTag();
        ImageView icon = (ImageView) ViewFinder.find(convertView, R.id.common_tab_img_icon);

        //设置tab图标的icon
        setIconDrawable(tag, info.getNormalBg() ,icon);

        TextView text = (TextView) ViewFinder.find(convertView, R.id.common_tab_name);
        text.setText(info.getName());
        // Only tags 7 and 8 set a color here; other rows keep the color from the layout or from an
        // earlier binding of the same recycled view.
        if (7 == tag || 8 == tag) {
            text.setTextColor(SnapApplication.appContext.getResources().getColor(R.color.common_text_color_gray));
        }
        // The views and data are stored on the row itself, so the click handler reads the row's
        // current binding at click time rather than values captured when the handler was made; a
        // recycled row therefore reports its latest entry.
        convertView.setTag(R.id.common_tab_imageview, icon);
        convertView.setTag(R.id.common_tab_textview, text);
        convertView.setTag(R.id.common_tab_data_info, info);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView clickedIcon = (ImageView) v.getTag(R.id.common_tab_imageview);
                TextView clickedName = (TextView) v.getTag(R.id.common_tab_textview);
                // Clicking the row that is already selected does nothing, so the listener fires
                // only when the selection changes. For example, clicking the same row twice calls
                // onSelected once.
                if (selectedIcon != clickedIcon) {
                    if (selectedIcon != null) {
                        selectedIcon.setSelected(false);
                    }
                    if (selectedName != null) {
                        selectedName.setSelected(false);
                    }
                    // The selected state is what the icon's tint list keys on, so a tinted icon
                    // turns from the default color to the theme green.
                    clickedIcon.setSelected(true);
                    clickedName.setSelected(true);
                    selectedIcon = clickedIcon;
                    selectedName = clickedName;

                    if (listener != null) {
                        CommonDataInfo info = (CommonDataInfo) v.getTag(R.id.common_tab_data_info);
                        listener.onSelected(info);
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * For tags 7 and 8 the drawable is shown as is. Otherwise it gets a two-entry tint list: the
     * selected state maps to the theme green, and the empty state set matches every other state.
     * The empty set must stay last, or it would match first and hide the selected color.
     */
    private void setIconDrawable(int tag, int iconId, ImageView icon){
        if(7 == tag || 8 == tag){
            icon.setImageDrawable(ContextCompat.getDrawable(context,iconId));
        }else {
            //设置tab图标的icon
            Drawable drawable = ContextCompat.getDrawable(context,iconId);

            int[] color = {ContextCompat.getColor(context, R.color.wenlian_theme_color_green),
                    ContextCompat.getColor(context, R.color.default_pic_color)};
            int[][] state = {{android.R.attr.state_selected}, {}};
            ColorStateList colorList = new ColorStateList(state, color);
            // Both states hold the same drawable, so only the tint differs between selected and
            // unselected.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(state[0], drawable);
            stateListDrawable.addState(state[1], drawable);
            // Making a new drawable from the constant state and then calling mutate gives this row
            // its own state, so setting the tint does not change other drawables loaded from the
            // same resource id.
            Drawable.ConstantState constantState = stateListDrawable.getConstantState();
            Drawable d = DrawableCompat.wrap(
                    constantState != null ? constantState.newDrawable() : stateListDrawable).mutate();
            DrawableCompat.setTintList(d, colorList);
            icon.setImageDrawable(d);
        }
    }

    /**
     * After this call getCount and getView would dereference a null list, so the adapter must
     * already be removed from its view.
     */
    public void release(){
        if(dataList != null){
            dataList.clear();
            dataList = null;
        }
        context = null;
        selectedName = null;
        selectedIcon = null;
    }
}

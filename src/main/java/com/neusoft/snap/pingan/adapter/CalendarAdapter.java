/*
 * Shows invitation rows from string maps. Each row has an avatar loaded through Universal Image
 * Loader, a time range, an "invitor theme" title and a status with a marker image. On first
 * inflation each row records its layout's default status text, title colours and marker. Every
 * bind restores those defaults before applying the refuse, cancel and expire overrides, so
 * recycled rows drop old state.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.List;

public class CalendarAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	private List<HashMap<String,String>> items;
	/**
	 * Shared with loadAvatar(), which reads holder.avatarView. It must point at the current row's
	 * holder before loadAvatar is called.
	 */
	private ViewHolder holder=null;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	
	public CalendarAdapter(Context c,List<HashMap<String,String>> itm) {
		items = itm;
	    context = c;
	    inflater = LayoutInflater.from(c);
	    displayOptions = new DisplayImageOptions.Builder().showStubImage(0).showImageForEmptyUri(R.drawable.icon_default_person_small).showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	public View getView(int pos, View view, ViewGroup v) {
		View vi = view;
		// This fresh holder is only used for a new row. On reuse it is replaced by the tag's
		// holder.
		holder=new ViewHolder();
		if (vi == null) {
			vi = inflater.inflate(R.layout.pingan_item_clander, null);
			
			holder.titleText = (TextView) vi.findViewById(R.id.pingan_item_clander_name);
			holder.timeText = (TextView) vi.findViewById(R.id.pingan_item_clander_time);
			holder.avatarView = (CircleImageView)vi.findViewById(R.id.pingan_item_clander_img);
			holder.statusText = (TextView)vi.findViewById(R.id.pingan_item_clander_type);
			holder.pointView = (ImageView)vi.findViewById(R.id.pingan_item_clander_point);
			// The defaults are captured from the freshly inflated layout, before any override has
			// changed the views.
			holder.defaultStatus = holder.statusText.getText();
			holder.defaultTitleColors = holder.titleText.getTextColors();
			holder.defaultPoint = holder.pointView.getDrawable();
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		// Must come after the holder is set above, because loadAvatar draws into
		// holder.avatarView.
		loadAvatar(ApiUrls.getMiddleAvatarUrl(items.get(pos).get("invitorId")));
		holder.timeText.setText(items.get(pos).get("startToEnd"));
		holder.titleText.setText(items.get(pos).get("invitor")+"  "+items.get(pos).get("theme"));
		// The layout defaults are restored before the checks below. Without this, a reused row
		// that once showed "拒绝" would keep it for a normal item.
		holder.statusText.setText(holder.defaultStatus);
		holder.titleText.setTextColor(holder.defaultTitleColors);
		holder.pointView.setImageDrawable(holder.defaultPoint);
		
		// The item must contain "inviteType", "valid" and "expire". A missing key yields null, and
		// the equals call then throws.
		if (items.get(pos).get("inviteType").equals("2")) {
			holder.statusText.setText("拒绝");
			holder.titleText.setTextColor(context.getResources().getColor(R.color.setting_second_text));
			holder.pointView.setImageDrawable(context.getResources().getDrawable(R.drawable.pingan_project_no_com));
		}
		
		if (items.get(pos).get("valid").equals("1")) {
			holder.statusText.setText("取消");
			holder.titleText.setTextColor(context.getResources().getColor(R.color.setting_second_text));
			holder.pointView.setImageDrawable(context.getResources().getDrawable(R.drawable.pingan_project_no_com));
		}
		
		// The checks run in order and later ones win. An item with inviteType "2" and expire "0"
		// ends up showing "过期".
		if (items.get(pos).get("expire").equals("0")) {
			holder.statusText.setText("过期");
			holder.titleText.setTextColor(context.getResources().getColor(R.color.setting_second_text));
			holder.pointView.setImageDrawable(context.getResources().getDrawable(R.drawable.pingan_project_no_com));
		}
		
		return vi;
	}
	
	public void loadAvatar(String url){
	    imageLoader=ImageLoader.getInstance();
	    // This replaces the options built in the constructor on every call. The transparent image
	    // appears while loading and for an empty URL, and the default avatar only on failure.
	    displayOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.tranparent).showImageForEmptyUri(R.drawable.tranparent).showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
	    imageLoader.displayImage(url, holder.avatarView, displayOptions,
        new SimpleImageLoadingListener() {
    });
	}

	public class ViewHolder{
		public TextView titleText;
		public TextView timeText;
		public CircleImageView avatarView;
		public ImageView pointView;
		public TextView statusText;
		CharSequence defaultStatus;
		ColorStateList defaultTitleColors;
		Drawable defaultPoint;
	}
}

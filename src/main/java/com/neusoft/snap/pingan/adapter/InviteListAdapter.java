/*
 * Shows one invitation per row. Each row has an avatar, an "invitor theme" title, a "会议邀约-" line
 * with the invite date, a status text and a new-item dot. The status and colours come from the
 * map's "inviteType", "inviteRule", "valid", "newFlag" and "expire" values. Each call inflates a
 * fresh row, so nothing carries over from a recycled view.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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

public class InviteListAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	private List<HashMap<String,String>> items;
	private ViewHolder holder=null;

	ImageLoader imageLoader;
	 
	DisplayImageOptions displayOptions;
	final int  agreeType =1;
	final int  refuseType =2;
	
	public InviteListAdapter(Context c,List<HashMap<String,String>> itm) {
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
		// The new holder is stored in the field because loadAvatar() reads holder.avatarView from
		// it.
		holder=new ViewHolder();
		// The offered view is ignored, so each row starts from the layout's own text, colours and
		// dot visibility, and no reset is needed.
		View vi = inflater.inflate(R.layout.pingan_item_invite_list_red, null);
		
		holder.nameText = (TextView) vi.findViewById(R.id.item_invite_list_name);
		holder.introduceText = (TextView) vi.findViewById(R.id.item_invite_list_introduce);
		holder.agreeText = (TextView) vi.findViewById(R.id.item_invite_list_agree);
		holder.avatarView = (CircleImageView) vi.findViewById(R.id.item_branch_list_img);
		holder.pointView = (ImageView) vi.findViewById(R.id.item_branch_list_point);
		
		// Runs after the holder's views are found, because loadAvatar draws into
		// holder.avatarView.
		loadAvatar(ApiUrls.getMiddleAvatarUrl(items.get(pos).get("invitorId")));
		holder.nameText.setText(items.get(pos).get("invitor")+"  "+items.get(pos).get("theme"));
		
		String inviteInfo = "会议邀约-"+items.get(pos).get("inviteDate");
		holder.introduceText.setText(inviteInfo);
		
		// Any other inviteType leaves the status text as inflated. Every key compared here must be
		// present, since a null value makes equals throw.
		if(items.get(pos).get("inviteType").equals("1")){
			holder.agreeText.setText("同意");
			holder.agreeText.setTextColor(context.getResources().getColor(R.color.text_gray));
		}
		else if(items.get(pos).get("inviteType").equals("2")){
			holder.agreeText.setText("拒绝");
			holder.agreeText.setTextColor(context.getResources().getColor(R.color.red));
		}
		else if(items.get(pos).get("inviteType").equals("0")){
			// A pending invite shows "未处理" when inviteRule is "2" and "待确认" otherwise.
			if(items.get(pos).get("inviteRule").equals("2")){
				holder.agreeText.setText("未处理");
			}
			else{
				holder.agreeText.setText("待确认");
			}
			holder.agreeText.setTextColor(context.getResources().getColor(R.color.text_gray));
		}
		
		// Applied after the inviteType branch, so a cancelled item shows "取消" in red whatever its
		// type.
		if (items.get(pos).get("valid").equals("1")) {
			holder.agreeText.setText("取消");
			holder.agreeText.setTextColor(context.getResources().getColor(R.color.red));
		}
		// A newFlag other than "0" or "1" leaves the dot as the layout defines it.
		if(items.get(pos).get("newFlag").equals("0")){
			holder.pointView.setVisibility(View.VISIBLE);
		}
		else if(items.get(pos).get("newFlag").equals("1")){
			holder.pointView.setVisibility(View.INVISIBLE);
		}
		// This runs last, so an expired item's status text is grey even when the lines above made
		// it red.
		if (items.get(pos).get("expire").equals("0")) {
			holder.nameText.setTextColor(context.getResources().getColor(R.color.text_gray));
			holder.introduceText.setTextColor(context.getResources().getColor(R.color.text_gray));
			holder.agreeText.setTextColor(context.getResources().getColor(R.color.text_gray));
		}
		return vi;
	}
	
	public void loadAvatar(String url){
	    imageLoader=ImageLoader.getInstance();
	    displayOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.tranparent).showImageForEmptyUri(R.drawable.tranparent).showImageOnFail(R.drawable.icon_default_person_small)
              .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
	    imageLoader.displayImage(url, holder.avatarView, displayOptions,
      new SimpleImageLoadingListener() {
  });
	}
	
	public class ViewHolder{
		public TextView nameText;
		public TextView introduceText;
		CircleImageView avatarView;
		public TextView agreeText;
		public ImageView pointView;
	}
}

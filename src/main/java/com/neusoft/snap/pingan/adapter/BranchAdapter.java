/*
 * Fills a ListView with branch rows from a list of string maps. It shows the "brhName" and
 * "simIntroduce" entries, plus one of six fixed images picked by row position. Rows are reused
 * through a ViewHolder stored as the view's tag.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.views.CircleImageView;

import java.util.HashMap;
import java.util.List;

public class BranchAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	private List<HashMap<String,String>> items;
	/**
	 * Holds the holder of the row being bound; it is replaced on every getView call.
	 */
	ViewHolder holder=null;
	
	public BranchAdapter(Context c,List<HashMap<String,String>> itm) {
		items = itm;
	    context = c;
	    inflater = LayoutInflater.from(c);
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
		// A new row is inflated only when no recycled view is offered. Otherwise the holder saved
		// in the tag is reused, so the finds run once per row view.
		if(vi == null) {
			holder = new ViewHolder();
			vi = inflater.inflate(R.layout.pingan_item_branch_list, null);
			
			holder.container = (LinearLayout) vi.findViewById(R.id.item_branch_list_all);
			holder.nameText = (TextView) vi.findViewById(R.id.item_branch_list_name);
			holder.introduceText = (TextView) vi.findViewById(R.id.item_branch_list_introduce);
			holder.imageView = (CircleImageView) vi.findViewById(R.id.item_branch_list_img);
			holder.pointView = (ImageView) vi.findViewById(R.id.item_branch_list_point);
			vi.setTag(holder);
		}else{
			holder = (ViewHolder) vi.getTag();
		}
		
		holder.nameText.setText(items.get(pos).get("brhName"));
		holder.introduceText.setText(items.get(pos).get("simIntroduce"));

		// The images repeat every six rows: position 7 gives 7 % 6 = 1 and shows branch2. A
		// non-negative position never reaches default, and every case sets an image, so a recycled
		// row never keeps an old one.
		switch (pos % 6) {
		case 0:
			holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.branch1));
			break;
		case 1:
			holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.branch2));
			break;
		case 2:
			holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.branch3));
			break;
		case 3:
			holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.branch4));
			break;
		case 4:
			holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.branch5));
			break;
		case 5:
			holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.branch6));
			break;	

		default:
			break;
		}
		
		return vi;
	}

	public class ViewHolder{
		CircleImageView imageView;
		public TextView nameText;
		public TextView introduceText;
		public ImageView pointView;
		public LinearLayout container;
	}
}

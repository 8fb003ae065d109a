/*
 * Lists RefuseInfo entries as two-column rows, with the name on the left and the reason on the
 * right. Recycled row views are reused through a ViewHolder kept in the view tag, and both texts
 * are rewritten on every bind.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.pingan.vo.RefuseInfo;

import java.util.List;

public class RefuseAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	private List<RefuseInfo> items;
	
	ViewHolder holder=null;
	
	public RefuseAdapter(Context c,List<RefuseInfo> itm) {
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
		// Views are found only for a newly inflated row. A recycled row gets its holder back from
		// the tag.
		if(vi == null) {
			holder = new ViewHolder();
			vi = inflater.inflate(R.layout.pingan_item_view, null);
			
			holder.leftText = (TextView) vi.findViewById(R.id.pingan_item_left_txt);
			holder.rightText = (TextView) vi.findViewById(R.id.pingan_item_right_txt);
			vi.setTag(holder);
		}else{
			holder = (ViewHolder) vi.getTag();
		}
		
		// Both columns are set on every call, so a reused row never shows the previous item's
		// text.
		holder.leftText.setText(items.get(pos).getName());
		holder.rightText.setText(items.get(pos).getReason());		 
		return vi;
	}

	public class ViewHolder{
		public TextView leftText;
		public TextView rightText;
		
	}
}

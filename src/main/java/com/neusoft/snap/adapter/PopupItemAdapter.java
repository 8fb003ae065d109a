/*
 * Supplies plain text rows for a popup list from a list of strings. Each row gets a minimum width
 * taken from a dimension resource. A null list gives no rows.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.artnchina.njwl.R;

import java.util.ArrayList;

public class PopupItemAdapter extends BaseAdapter {

	private ArrayList<String> items;
	private Context context;

	public PopupItemAdapter(ArrayList<String> items, Context context) {
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// The holder caches the text view in the row's tag, so recycled rows skip the lookup.
    	PopupItemHolder holder = null;
    	if(convertView == null) {
    		holder = new PopupItemHolder();
    		convertView = LayoutInflater.from(context).inflate(R.layout.item_listpopupwindow, parent, false);
    		// The minimum width is applied once, at inflation, and recycled rows keep it. Short
    		// labels therefore do not make a row narrower than width_context_meeting_row.
    		convertView.setMinimumWidth(context.getResources().getDimensionPixelSize(R.dimen.width_context_meeting_row));
    		holder.text = (TextView) convertView.findViewById(R.id.itemTextView);
    		convertView.setTag(holder);
    	} else {
    		holder = (PopupItemHolder) convertView.getTag();
    	}
    	if (items != null) {
    		String item = items.get(position);
    		if (holder.text != null) {
    			holder.text.setText(item);
    		}
    	} 
 
    	return convertView;
    }

    private class PopupItemHolder {
    	TextView text;
    }
}

/*
 * Backs a list in which each row is one group of images: a date header taken from the group's
 * first image, and a nested grid that gets a new adapter for that group each time the row is
 * bound. Rows are recycled through a view holder stored as the view's tag. A null group list shows
 * as an empty list.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.activities.onlinedisk.GroupImageActivity;

import java.util.ArrayList;

public class GroupImageAdapter extends BaseAdapter {

	private ArrayList<ArrayList<GroupImageActivity.ImageVO>> groups;
	private Context context;

	public GroupImageAdapter(
			ArrayList<ArrayList<GroupImageActivity.ImageVO>> groups,
			Context context) {
		this.groups = groups;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups == null ? null : groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		GroupImageViewHolder vh = null;
		if (view == null) {
			vh = new GroupImageViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_listview_group_image, parent, false);
			vh.dateText = (TextView) view.findViewById(R.id.listview_item_text);
			vh.imageGrid = (GridView) view.findViewById(R.id.listview_item_gridview);
			view.setTag(vh);
		} else {
			vh = (GroupImageViewHolder) view.getTag();
		}
		if(groups != null){
			ArrayList<GroupImageActivity.ImageVO> group = groups.get(position);
			if(null != vh.dateText) {
                // Takes the first ten characters of the first image's date string. Each group
                // therefore needs at least one image whose date is at least ten characters long,
                // or get or substring throws while the row is bound.
                String date = group.get(0).getDate().substring(0,10);
                vh.dateText.setText(date);
            }
			if(null != vh.imageGrid){
				GroupImageAdapter2 adapter = new GroupImageAdapter2(context, group);
				vh.imageGrid.setAdapter(adapter);
			}
		}
		return view;
	}

	private class GroupImageViewHolder {
		TextView dateText;
		GridView imageGrid;
	}

}

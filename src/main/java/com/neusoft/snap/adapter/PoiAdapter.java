/*
 * Lists nearby POI search results and marks one of them as selected. updateData swaps in a new
 * list and selected index and refreshes the view. getView recycles rows through a ViewHolder,
 * hides the address on the first row, and shows the check icon only on the selected row.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/**
 * 周边检索信息列表
 */
public class PoiAdapter extends BaseAdapter {

	private Context context;

	private List<PoiInfo> poiList;

	/**
	 * Defaults to the first row. An index of -1 or past the end marks no row.
	 */
	private int selectedIndex = 0;

	public PoiAdapter(Context context, List<PoiInfo> poiList) {
		this.poiList = poiList;
		this.context = context;
	}

	class ViewHolder {
		TextView nameView;
		TextView addressView;
		ImageView selectedView;
	}

	/**
	 * 更新数据
	 * 
	 * @param poiList
	 * @param selectedIndex
	 */
	public void updateData(List<PoiInfo> poiList, int selectedIndex) {
		// Keeps the caller's list by reference. getCount and getView expect it to be non-null.
		this.poiList = poiList;
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return poiList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return poiList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		final int index = position;
		PoiInfo info = poiList.get(index);
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_around_poi, null);
			vh.nameView = (TextView) convertView.findViewById(R.id.poi_name);
			vh.addressView = (TextView) convertView.findViewById(R.id.poi_addr);
			vh.selectedView = (ImageView) convertView.findViewById(R.id.poi_selected_icon);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.nameView.setText(info.name);
		vh.addressView.setText(info.address);
		// Rows are recycled, so the else branch must restore VISIBLE. Otherwise a reused first-row
		// view would keep its address hidden.
		if (position == 0) {
			vh.addressView.setVisibility(View.GONE);
		} else {
			vh.addressView.setVisibility(View.VISIBLE);
		}
		if (selectedIndex == index) {
			vh.selectedView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the text does not shift when
			// the selection moves.
			vh.selectedView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

}

/*
 * Backs the search ListView with result items, rendering each row's title, author and formatted
 * creation time. A tap on a row forwards that item's blogURL to the listener given at
 * construction. Rows change only through updateData, which for type 1 replaces all items, sorts
 * them newest first and refreshes the list; any other type is ignored.
 */
package com.neusoft.snap.nanjingwenlian.commontab.search.flowlayout.commonsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.adapter.ViewFinder;
import com.neusoft.snap.nanjingwenlian.commontab.OnTabSelectedListener;
import com.neusoft.snap.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty in the constructor and is cleared and refilled by updateData.
     */
    private List<SearchDataItemInfo> items;
    private OnTabSelectedListener<String> listener;
    public SearchResultAdapter(Context context, OnTabSelectedListener<String> listener) {
        this.context = context;
        items = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (null == view) {
            // Inflated only when no recycled row is offered; child views are then looked up
            // through ViewFinder on every bind.
            view = LayoutInflater.from(context).inflate(R.layout.item_search_blog_layout, parent, false);
        }
        final SearchDataItemInfo item = items.get(position);
        RelativeLayout searchLayout = ViewFinder.find(view, R.id.search_item_layout);
        TextView titleTv = ViewFinder.find(view, R.id.seacrh_blog_title_tv);
        TextView authorTv = ViewFinder.find(view, R.id.seacrh_blog_content_tv);
        TextView timeTv = ViewFinder.find(view, R.id.seacrh_blog_timet_tv);
        titleTv.setText(item.blogTitle);
        authorTv.setText(item.authorName);
        // The pattern prints year-month-day and a 24-hour time to the second. A new formatter is
        // made for each row.
        timeTv.setText(TimeUtils.format(item.createTime, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));

        // The click listener is set again on every bind because a recycled row may now show a
        // different item; the captured final item is the one reported.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) {
                    listener.onSelected(item.blogURL);
                }
            }
        });
        return view;
    }

    /**
     * The activity passes its pageIndex (1), so the clear, add, sort and refresh path runs. The
     * sort uses the items' compareTo, so a null createTime throws here.
     */
    public void updateData(List<SearchDataItemInfo> newItems, int type) {
        if(items==null){
            return;
        }
        switch (type){
            case 1:
                items.clear();
                items.addAll(newItems);
                Collections.sort(items);
                notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
}

package com.neusoft.snap.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 不滚动的列表: shows every row of its adapter one after another in a LinearLayout (vertical or
 * horizontal as the layout says), so it is as large as all its rows. It rebuilds its rows when the
 * adapter's data changes.
 */
public class StretchedListView extends LinearLayout {

    private ListAdapter adapter;
    private OnItemClickListener itemClickListener;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindRows();
        }

        @Override
        public void onInvalidated() {
            bindRows();
        }
    };

    public StretchedListView(Context context) {
        super(context);
    }

    public StretchedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        removeAllViews();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        bindRows();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
        bindRows();
    }

    /**
     * Asks the adapter for every row, handing back the row already shown at that place when the
     * adapter has a single row type.
     */
    private void bindRows() {
        int count = adapter == null ? 0 : adapter.getCount();
        boolean reuse = adapter != null && adapter.getViewTypeCount() == 1;
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View row = adapter.getView(i, reuse ? old : null, this);
            if (row != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                if (row.getParent() != null) {
                    ((android.view.ViewGroup) row.getParent()).removeView(row);
                }
                addView(row, i);
            }
            bindClick(row, i);
        }
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
    }

    private void bindClick(final View row, final int position) {
        if (itemClickListener == null) {
            return;
        }
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(StretchedListView.this, row, position,
                            adapter.getItemId(position));
                }
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(StretchedListView parent, View view, int position, long id);
    }
}

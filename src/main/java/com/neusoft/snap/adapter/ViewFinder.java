package com.neusoft.snap.adapter;

import android.util.SparseArray;
import android.view.View;

import com.artnchina.njwl.R;

/**
 * Looks up the child views of a recycled list row once and keeps them on the row, so adapters can
 * fetch a child by id on every getView without a holder class. The cache sits under its own tag
 * key, so the row's plain tag stays free for the adapter.
 */
public class ViewFinder {

    /**
     * Returns the child of row with the given id, typed as the caller's variable, or null when the
     * row has no such child.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View row, int id) {
        SparseArray<View> views = (SparseArray<View>) row.getTag(R.id.view_finder_views);
        if (views == null) {
            views = new SparseArray<View>();
            row.setTag(R.id.view_finder_views, views);
        }
        View child = views.get(id);
        if (child == null) {
            child = row.findViewById(id);
            views.put(id, child);
        }
        return (T) child;
    }
}

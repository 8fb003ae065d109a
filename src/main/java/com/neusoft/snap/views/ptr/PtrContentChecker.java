package com.neusoft.snap.views.ptr;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.AbsListView;

/**
 * Tells whether a content view is scrolled to its top or bottom edge.
 */
public class PtrContentChecker {

    /**
     * True when the content cannot scroll further up, so the header may be pulled down.
     */
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return content != null && !canScrollUp(content);
    }

    /**
     * True when the content cannot scroll further down, so the footer may be pulled up.
     */
    public static boolean checkContentCanBePulledUp(PtrFrameLayout frame, View content, View footer) {
        return content != null && !canScrollDown(content);
    }

    private static boolean canScrollUp(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getChildCount() > 0
                    && (list.getFirstVisiblePosition() > 0
                    || list.getChildAt(0).getTop() < list.getPaddingTop());
        }
        return ViewCompat.canScrollVertically(view, -1) || view.getScrollY() > 0;
    }

    private static boolean canScrollDown(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            int count = list.getCount();
            if (list.getChildCount() == 0) {
                return false;
            }
            View last = list.getChildAt(list.getChildCount() - 1);
            return list.getLastVisiblePosition() < count - 1
                    || last.getBottom() > list.getHeight() - list.getPaddingBottom();
        }
        return ViewCompat.canScrollVertically(view, 1);
    }
}

package com.neusoft.snap.views.ptr;

import android.view.View;

/**
 * Refresh and load-more callbacks with default content checks: the header can be pulled when the
 * content is scrolled to its top, the footer when it is scrolled to its bottom.
 */
public abstract class PtrHandler implements PtrHandler2 {

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return PtrContentChecker.checkContentCanBePulledDown(frame, content, header);
    }

    /**
     * Asked when the user starts pulling up; the footer only moves when this returns true.
     */
    public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
        return PtrContentChecker.checkContentCanBePulledUp(frame, content, footer);
    }

    /**
     * Called once the footer was released past the load offset. The caller ends it with
     * {@link PtrFrameLayout#refreshComplete()}.
     */
    public void onLoadMore(PtrFrameLayout frame) {
    }
}

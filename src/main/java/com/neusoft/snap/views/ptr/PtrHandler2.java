package com.neusoft.snap.views.ptr;

import android.view.View;

/**
 * Pull-down refresh callbacks of a {@link PtrFrameLayout}.
 */
public interface PtrHandler2 {

    /**
     * Asked when the user starts pulling down; the header only moves when this returns true.
     */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /**
     * Called once the header was released past the refresh offset. The caller ends the refresh
     * with {@link PtrFrameLayout#refreshComplete()}.
     */
    void onRefreshBegin(PtrFrameLayout frame);
}

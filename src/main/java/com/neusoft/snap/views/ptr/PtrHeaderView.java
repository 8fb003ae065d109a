/*
 * Spinner-only header that follows a PtrFrameLayout's states through PtrUIHandler: the spinner is
 * visible from reset through the refresh and turned invisible once it completes, so the header
 * closes empty. Position changes are ignored.
 */
package com.neusoft.snap.views.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Compact header for loading older chat messages: a spinner only, hidden once loading is done.
 */
public class PtrHeaderView extends FrameLayout implements PtrUIHandler {

    private ProgressBar progressBar;

    public PtrHeaderView(Context context) {
        this(context, null);
    }

    public PtrHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 10 dp converted to pixels and rounded to nearest by adding 0.5 before the cast.
        int padding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
        setPadding(0, padding, 0, padding);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        // INVISIBLE rather than GONE keeps the spinner's space, so the header's height does not
        // change while it closes.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status,
                                   int offset, int offsetToRefresh) {
    }
}

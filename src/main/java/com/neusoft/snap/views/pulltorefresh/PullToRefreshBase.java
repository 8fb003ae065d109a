/*
 * Vertical LinearLayout holding a built-in header, with a spinner and text, above the refreshable
 * view. onMeasure gives the header a negative top margin equal to its height, so it sits above the
 * visible area until the whole layout is scrolled to a negative Y. onInterceptTouchEvent claims
 * the gesture once the finger moves down past the slop while isReadyForPullStart holds, and
 * onTouchEvent maps finger distance to scroll. On release it either starts the refresh and holds
 * the header fully visible, or scrolls back to 0. Touch handling is off while refreshing, and
 * onRefreshComplete resets the header.
 */
package com.neusoft.snap.views.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Pull-to-refresh wrapper around one scrolling view (the refreshable view). When that view is at
 * its start, pulling down shows a header; releasing it past the header's height calls
 * {@link OnRefreshListener#onRefresh}, and {@link #onRefreshComplete()} hides the header again.
 * Children given in the layout are added to the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The finger moves this many times farther than the header.
     */
    private static final float FRICTION = 2.0f;
    private static final int SCROLL_DURATION = 200;
    private static final int FRAME_DELAY = 16;

    private T refreshableView;
    private LinearLayout headerLayout;
    private TextView headerText;
    private ProgressBar headerProgress;
    private OnRefreshListener<T> refreshListener;

    private boolean refreshing = false;
    private boolean beingDragged = false;
    private float downY;
    private float lastMotionY;
    private final int touchSlop;
    private final Scroller scroller;
    /**
     * Steps the layout's scroll about once a frame until the scroller finishes.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            scrollTo(0, scroller.getCurrY());
            if (more && !scroller.isFinished()) {
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);

        float density = getResources().getDisplayMetrics().density;
        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER);
        int padding = (int) (14 * density);
        headerLayout.setPadding(0, padding, 0, padding);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(View.GONE);
        LayoutParams progressParams = new LayoutParams((int) (20 * density), (int) (20 * density));
        progressParams.rightMargin = (int) (10 * density);
        headerLayout.addView(headerProgress, progressParams);
        headerText = new TextView(context);
        headerText.setTextColor(Color.DKGRAY);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerText.setText("下拉刷新");
        headerLayout.addView(headerText);
        // super.addView skips this class's override, which would route the header into the
        // refreshable view; the header goes first so it lies above.
        super.addView(headerLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        refreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 lets the refreshable view fill whatever height the layout has.
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Creates the view that scrolls and can be refreshed.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view is scrolled to its start, so a pull may begin.
     */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Ends the refresh and hides the header.
     */
    public final void onRefreshComplete() {
        refreshing = false;
        headerProgress.setVisibility(View.GONE);
        headerText.setText("下拉刷新");
        smoothScrollTo(0);
    }

    /**
     * ViewGroup's other addView variants end here, so children inflated from the layout go into
     * the refreshable view; a refreshable view that is not a ViewGroup cannot take any.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children from the layout belong in the scrolling view, not beside it.
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("The refreshable view cannot hold children");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The header sits above the top edge, out of sight until pulled.
        headerLayout.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        ((LayoutParams) headerLayout.getLayoutParams()).topMargin = -headerLayout.getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int getHeaderHeight() {
        return headerLayout.getMeasuredHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, no gesture is claimed and the header stays held at minus its height
        // until onRefreshComplete.
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastMotionY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, so only a total downward movement beyond the slop
                // starts a pull.
                float dy = event.getY() - downY;
                if (dy > touchSlop && isReadyForPullStart()) {
                    lastMotionY = event.getY();
                    // Returning true from here sends the rest of the gesture to onTouchEvent.
                    beingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down reaches this method only when no child consumed it; it is taken only when
                // the view is at its start.
                if (!isReadyForPullStart()) {
                    return false;
                }
                downY = lastMotionY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                lastMotionY = event.getY();
                beingDragged = true;
                // Example: 90 px below the down point gives min(-90, 0) / 2 = -45, showing 45 px
                // of header. Moving above the down point clamps to 0.
                int offset = Math.round(Math.min(downY - lastMotionY, 0) / FRICTION);
                removeCallbacks(scrollTask);
                scroller.forceFinished(true);
                scrollTo(0, offset);
                // The text changes once the whole header is visible, matching the release
                // threshold below.
                headerText.setText(-offset >= getHeaderHeight() ? "松开刷新" : "下拉刷新");
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                // The threshold is the full header height; the positive check keeps an unmeasured
                // header from triggering a refresh.
                if (getHeaderHeight() > 0 && -getScrollY() >= getHeaderHeight()) {
                    refreshing = true;
                    headerProgress.setVisibility(View.VISIBLE);
                    headerText.setText("正在刷新...");
                    // Scrolls to show exactly the header while refreshing, even if the pull went
                    // farther.
                    smoothScrollTo(-getHeaderHeight());
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else {
                    smoothScrollTo(0);
                }
                return true;
            default:
                return false;
        }
    }

    private void smoothScrollTo(int y) {
        removeCallbacks(scrollTask);
        scroller.forceFinished(true);
        // Already in place, so no animation is started.
        if (getScrollY() == y) {
            return;
        }
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
        post(scrollTask);
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }
}

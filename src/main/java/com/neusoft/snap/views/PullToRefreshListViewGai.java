/*
 * Adds a header row of its own at position 0 and hides it with a negative top padding equal to its
 * measured height. onTouchEvent tracks a drag that starts while that row is the first visible one.
 * It turns the drag distance, divided by RATIO, into the header's top padding and moves a
 * four-state machine: DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING.
 * changeHeaderViewByState sets the tip text, the spinner and, for DONE and REFRESHING, the padding
 * for each state. Releasing past the header's height calls the refresh listener. The header stays
 * open until onRefreshComplete resets the state, measures the header again and hides it.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新列表: a list whose first row is a hidden refresh header. Pulling the top of the list
 * down past the header's height and releasing starts {@link OnRefreshListener#onRefresh()};
 * {@link #onRefreshComplete()} hides the header again. The header counts as list position 0.
 * A screen that sets its own scroll listener passes the events on to
 * {@link #onScroll} and {@link #onScrollStateChanged}.
 */
public class PullToRefreshListViewGai extends ListView implements AbsListView.OnScrollListener {

    /**
     * DONE: the header is hidden. PULL_TO_REFRESH: shown but pulled less than its height.
     * RELEASE_TO_REFRESH: pulled its full height or more. REFRESHING: held open until
     * onRefreshComplete.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    /**
     * The finger moves this many times farther than the header.
     */
    private static final int RATIO = 3;

    private LinearLayout headerView;
    private TextView tipsText;
    private TextView lastUpdatedText;
    private ProgressBar progressBar;
    /**
     * Height of the header without padding; a top padding of minus this value hides it fully.
     */
    private int headerHeight;

    private int state = DONE;
    /**
     * True while a drag that began with the header row at the top is being tracked; startY is
     * where it began.
     */
    private boolean recording = false;
    private int startY;
    /**
     * First visible position from the last onScroll; 0 means the header row is at the top.
     */
    private int firstItemIndex;
    private OnRefreshListener refreshListener;

    public PullToRefreshListViewGai(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListViewGai(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListViewGai(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.HORIZONTAL);
        headerView.setGravity(Gravity.CENTER);
        headerView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                (int) (20 * density), (int) (20 * density));
        progressParams.rightMargin = (int) (10 * density);
        headerView.addView(progressBar, progressParams);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (12 * density);
        textLayout.setPadding(0, padding, 0, padding);
        tipsText = new TextView(context);
        tipsText.setTextColor(Color.DKGRAY);
        tipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textLayout.addView(tipsText);
        lastUpdatedText = new TextView(context);
        lastUpdatedText.setTextColor(Color.GRAY);
        lastUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        lastUpdatedText.setVisibility(View.GONE);
        textLayout.addView(lastUpdatedText);
        headerView.addView(textLayout);

        // Measures before the first state update, so DONE's negative padding hides exactly the
        // header's full height.
        measureHeader();
        // Added as a non-selectable header, so adapter rows start at list position 1.
        addHeaderView(headerView, null, false);
        // Keeps firstItemIndex current; a later setOnScrollListener call replaces this
        // registration.
        super.setOnScrollListener(this);
        changeHeaderViewByState();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstItemIndex = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starts tracking only when the list is at its top, so drags further down the list
                // never open the header.
                if (firstItemIndex == 0 && !recording) {
                    recording = true;
                    startY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int y = (int) event.getY();
                // Also starts tracking mid-drag once scrolling reaches the top, using the current
                // point as the start.
                if (!recording && firstItemIndex == 0) {
                    recording = true;
                    startY = y;
                }
                // During a refresh, and for untracked drags, the header is left as it is.
                if (state == REFRESHING || !recording) {
                    break;
                }
                // Dividing by RATIO slows the header: a 150 px drag moves it 50 px. With a 60 px
                // header that gives PULL_TO_REFRESH, and a 180 px drag reaches 60 and gives
                // RELEASE_TO_REFRESH.
                int offset = (y - startY) / RATIO;
                if (state == RELEASE_TO_REFRESH) {
                    // Keeps the header row at the top while it is being pulled.
                    setSelection(0);
                    // Moving back under the header's height returns to PULL_TO_REFRESH, and back
                    // above the start returns to DONE.
                    if (offset < headerHeight && offset > 0) {
                        state = PULL_TO_REFRESH;
                        changeHeaderViewByState();
                    } else if (offset <= 0) {
                        state = DONE;
                        changeHeaderViewByState();
                    }
                } else if (state == PULL_TO_REFRESH) {
                    setSelection(0);
                    if (offset >= headerHeight) {
                        state = RELEASE_TO_REFRESH;
                        changeHeaderViewByState();
                    } else if (offset <= 0) {
                        state = DONE;
                        changeHeaderViewByState();
                    }
                } else if (state == DONE && offset > 0) {
                    state = PULL_TO_REFRESH;
                    changeHeaderViewByState();
                }
                if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
                    // Reveals offset pixels of the header: offset 50 with a 60 px header gives
                    // padding -10.
                    headerView.setPadding(0, offset - headerHeight, 0, 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing short of the header's height just hides it. Releasing past it starts
                // the refresh, and the listener is called once, because REFRESHING then ignores
                // further moves.
                if (state == PULL_TO_REFRESH) {
                    state = DONE;
                    changeHeaderViewByState();
                } else if (state == RELEASE_TO_REFRESH) {
                    state = REFRESHING;
                    changeHeaderViewByState();
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
                // Cleared so the next gesture records a fresh start point.
                recording = false;
                break;
            default:
                break;
        }
        // The event always goes on to the list, so normal scrolling keeps working.
        return super.onTouchEvent(event);
    }

    private void changeHeaderViewByState() {
        switch (state) {
            case RELEASE_TO_REFRESH:
                progressBar.setVisibility(View.GONE);
                tipsText.setText("松开刷新");
                break;
            case PULL_TO_REFRESH:
                progressBar.setVisibility(View.GONE);
                tipsText.setText("下拉刷新");
                break;
            case REFRESHING:
                // Zero padding holds the whole header open while refreshing.
                headerView.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
                tipsText.setText("正在刷新...");
                break;
            case DONE:
            default:
                // Negative top padding of the full height moves the header out of view.
                headerView.setPadding(0, -headerHeight, 0, 0);
                progressBar.setVisibility(View.GONE);
                tipsText.setText("下拉刷新");
                break;
        }
    }

    /**
     * Hides the refresh header and notes the time of this refresh in it.
     */
    public void onRefreshComplete() {
        state = DONE;
        lastUpdatedText.setText("最近更新: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        lastUpdatedText.setVisibility(View.VISIBLE);
        // Measured again because the last-updated line has become visible and made the header
        // taller; DONE then hides the new, larger height.
        measureHeader();
        changeHeaderViewByState();
    }

    private void measureHeader() {
        // Padding is cleared first so the measured height is the content alone;
        // changeHeaderViewByState sets the real padding afterwards.
        headerView.setPadding(0, 0, 0, 0);
        headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headerView.getMeasuredHeight();
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}

/*
 * Builds its views in code: a hidden spinner, a title line and a hidden last-update line. The
 * PtrUIHandler callbacks then update these views. Each callback checks whether the frame's footer
 * view is this instance, to choose between load-more texts and refresh texts. With a last-update
 * key set, a header stores the completion time in SharedPreferences and shows the elapsed time
 * when a new pull is prepared.
 */
package com.neusoft.snap.views.ptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Header (or footer) of a {@link PtrFrameLayout}: a spinner while loading and a line telling what
 * releasing will do; with a last-update key also when the list was last refreshed.
 */
public class LoadingHeaderView extends LinearLayout implements PtrUIHandler {

    /**
     * Name of the preferences file; each key in it holds one list's last refresh time in
     * milliseconds.
     */
    private static final String PREFS_NAME = "ptr_last_update_time";

    private ProgressBar progressBar;
    private TextView titleText;
    private TextView lastUpdateText;
    private String lastUpdateTimeKey;

    public LoadingHeaderView(Context context) {
        this(context, null);
    }

    public LoadingHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        LayoutParams progressParams = new LayoutParams(dp(20), dp(20));
        progressParams.rightMargin = dp(10);
        addView(progressBar, progressParams);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText = new TextView(context);
        titleText.setTextColor(Color.DKGRAY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleText.setText("下拉刷新");
        textLayout.addView(titleText);
        lastUpdateText = new TextView(context);
        lastUpdateText.setTextColor(Color.GRAY);
        lastUpdateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        lastUpdateText.setVisibility(View.GONE);
        textLayout.addView(lastUpdateText);
        addView(textLayout);
    }

    private int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel: 12dp at density 2.75 is 33.5, which becomes 33
        // after the cast.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Without a key, no time is stored and the last-update line stays hidden.
     */
    void setLastUpdateTimeKey(String key) {
        lastUpdateTimeKey = key;
    }

    private static boolean isFooter(PtrFrameLayout frame, View view) {
        // A null frame counts as a header.
        return frame != null && frame.getFooterView() == view;
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        progressBar.setVisibility(View.GONE);
        titleText.setText(isFooter(frame, this) ? "上拉加载更多" : "下拉刷新");
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        progressBar.setVisibility(View.GONE);
        titleText.setText(isFooter(frame, this) ? "上拉加载更多" : "下拉刷新");
        showLastUpdateTime();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressBar.setVisibility(View.VISIBLE);
        titleText.setText(isFooter(frame, this) ? "正在加载..." : "正在刷新...");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        progressBar.setVisibility(View.GONE);
        boolean footer = isFooter(frame, this);
        titleText.setText(footer ? "加载完成" : "刷新完成");
        // Only a header records the time; a footer's load completing leaves it unchanged.
        if (!footer && !TextUtils.isEmpty(lastUpdateTimeKey)) {
            getPrefs().edit().putLong(lastUpdateTimeKey, System.currentTimeMillis()).apply();
        }
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status,
                                   int offset, int offsetToRefresh) {
        // Text changes only while the finger is down during prepare, so motion after release does
        // not flip it.
        if (status != PtrFrameLayout.PTR_STATUS_PREPARE || !isUnderTouch) {
            return;
        }
        boolean footer = isFooter(frame, this);
        // Below offsetToRefresh the line says pull; at or beyond it, it says release.
        if (offset < offsetToRefresh) {
            titleText.setText(footer ? "上拉加载更多" : "下拉刷新");
        } else {
            titleText.setText(footer ? "释放立即加载" : "释放立即刷新");
        }
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void showLastUpdateTime() {
        // -1 marks a time never stored, and any value of 0 or less hides the line.
        long time = TextUtils.isEmpty(lastUpdateTimeKey) ? -1
                : getPrefs().getLong(lastUpdateTimeKey, -1);
        if (time <= 0) {
            lastUpdateText.setVisibility(View.GONE);
            return;
        }
        // For example, 150 seconds ago shows "2分钟前" and 7200 seconds ago shows "2小时前"; a day or
        // more shows the stored date and time.
        long seconds = (System.currentTimeMillis() - time) / 1000;
        String text;
        if (seconds < 60) {
            text = "刚刚";
        } else if (seconds < 3600) {
            text = (seconds / 60) + "分钟前";
        } else if (seconds < 24 * 3600) {
            text = (seconds / 3600) + "小时前";
        } else {
            text = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
        }
        lastUpdateText.setText("上次更新: " + text);
        lastUpdateText.setVisibility(View.VISIBLE);
    }
}

package com.neusoft.snap.pingan.views;

import android.content.Context;
import android.util.AttributeSet;

import com.neusoft.snap.views.NoScrollListView;

/**
 * The pingan screens' name for a NoScrollListView: as tall as all its rows, for use inside a
 * scrolling parent.
 */
public class MyListView extends NoScrollListView {

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}

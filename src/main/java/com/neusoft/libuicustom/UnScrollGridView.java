package com.neusoft.libuicustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that is as tall as all its rows, so it does not scroll itself and can sit inside a
 * ScrollView.
 */
public class UnScrollGridView extends GridView
{
	public UnScrollGridView(Context context)
	{
		super(context);
	}

	public UnScrollGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public UnScrollGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The largest AT_MOST size makes GridView measure every row.
		int		expandSpec	=	MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

/*
 * Each visible child is measured to one square cell whose side comes from this view's own width,
 * and the visible children are then placed row by row. Gone children take no cell in either pass,
 * so the count in onMeasure and the index in onLayout step together.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out as square cells, three to a row, starting a new row when one is full
 * (e.g. seven pictures give rows of 3, 3 and 1). Its height fits the rows.
 */
public class SnapWrapLayout extends ViewGroup
{
	private static final int	COLUMNS	=	3;

	/**
	 * Gap between cells, in pixels.
	 */
	private int					spacing;

	public SnapWrapLayout(Context context)
	{
		this(context, null);
	}

	public SnapWrapLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		spacing	=	(int) (4 * context.getResources().getDisplayMetrics().density);
	}

	private int cellSize(int width)
	{
		// Padding and the two inner gaps come out before dividing, e.g. width 330, no padding,
		// spacing 8 gives (330 - 16) / 3 = 104; max keeps the size at 0 when padding and gaps
		// exceed the width.
		return Math.max(0, (width - getPaddingLeft() - getPaddingRight() - spacing * (COLUMNS - 1)) / COLUMNS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int		width	=	MeasureSpec.getSize(widthMeasureSpec);
		int		cell	=	cellSize(width);
		int		cellSpec	=	MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
		int		count	=	0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View	child	=	getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			child.measure(cellSpec, cellSpec);
			count++;
		}
		// Rounds up, e.g. 7 visible children give (7 + 2) / 3 = 3 rows, and 0 children give 0 rows
		// and only the padding as height.
		int		rows	=	(count + COLUMNS - 1) / COLUMNS;
		int		height	=	getPaddingTop() + getPaddingBottom() + (rows > 0 ? rows * cell + (rows - 1) * spacing : 0);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int		cell	=	cellSize(r - l);
		int		index	=	0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View	child	=	getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			int		left	=	getPaddingLeft() + (index % COLUMNS) * (cell + spacing);
			int		top		=	getPaddingTop() + (index / COLUMNS) * (cell + spacing);
			child.layout(left, top, left + cell, top + cell);
			index++;
		}
	}
}

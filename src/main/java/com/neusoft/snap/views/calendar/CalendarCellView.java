/*
 * Calendar day cell whose look is driven by custom drawable states. Each setter stores a flag and
 * calls refreshDrawableState, which runs onCreateDrawableState again and merges in the state for
 * each flag that is set. Background and text selectors in the layout can then style tomorrow,
 * selectable, current-month, today, highlighted and range cells.
 */
package com.neusoft.snap.views.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.artnchina.njwl.R;

public class CalendarCellView extends TextView {

	/**
	 * Each array holds one custom attribute, in the form mergeDrawableStates expects.
	 */
	private static final int[] tomorrowState = { R.attr.state_tomarrow };
	private static final int[] selectableState = { R.attr.state_selectable };
	private static final int[] currentMonthState = { R.attr.state_current_month };
	private static final int[] todayState = { R.attr.state_today };
	private static final int[] highlightedState = { R.attr.state_highlighted };
	private static final int[] rangeFirstState = { R.attr.state_range_first };
	private static final int[] rangeMiddleState = { R.attr.state_range_middle };
	private static final int[] rangeLastState = { R.attr.state_range_last };
	private boolean selectable = false, currentMonth = false, today = false, highlighted = false, tomorrow = false;
	/**
	 * NONE adds no range state, so a cell outside any range has only the flag states.
	 */
	private MonthCellDescriptor.RangeState rangeState = MonthCellDescriptor.RangeState.NONE;

	public CalendarCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each setter calls refreshDrawableState right away, so the new look shows without any other
	 * call.
	 */
	public void setTomarrow(boolean activated) {
		tomorrow = activated;
		refreshDrawableState();
	}

	public void setSelectable(boolean activated) {
		selectable = activated;
		refreshDrawableState();
	}

	public void setCurrentMonth(boolean activated) {
		currentMonth = activated;
		refreshDrawableState();
	}

	public void setToday(boolean activated) {
		today = activated;
		refreshDrawableState();
	}

	public void setRangeState(MonthCellDescriptor.RangeState rangeState) {
		this.rangeState = rangeState;
		refreshDrawableState();
	}

	public void setHighlighted(boolean activated) {
		highlighted = activated;
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for extra slots because mergeDrawableStates copies into free slots at the end of
		// the same array and does not make it bigger.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 5);
		if (tomorrow) {
			mergeDrawableStates(drawableState, tomorrowState);
		}
		if (selectable) {
			mergeDrawableStates(drawableState, selectableState);
		}
		if (currentMonth) {
			mergeDrawableStates(drawableState, currentMonthState);
		}
		if (today) {
			mergeDrawableStates(drawableState, todayState);
		}
		if (highlighted) {
			mergeDrawableStates(drawableState, highlightedState);
		}
		// The range states exclude each other, so at most one of first, middle and last is added.
		if (rangeState == MonthCellDescriptor.RangeState.FIRST) {
			mergeDrawableStates(drawableState, rangeFirstState);
		} else if (rangeState == MonthCellDescriptor.RangeState.MIDDLE) {
			mergeDrawableStates(drawableState, rangeMiddleState);
		} else if (rangeState == MonthCellDescriptor.RangeState.LAST) {
			mergeDrawableStates(drawableState, rangeLastState);
		}
		return drawableState;
	}
}

package com.neusoft.snap.views.calendar;

/**
 * Describes a day cell of the month calendar.
 */
public class MonthCellDescriptor {

	/**
	 * Where a day sits in a selected range of days.
	 */
	public enum RangeState {
		NONE, FIRST, MIDDLE, LAST
	}
}

/*
 * Draws one month as a grid of day cells and turns taps into a day selection. The selected year,
 * month and day drive everything: onDraw and onClickAt both derive the grid from the selection's
 * month length and the weekday of its first day, so drawing and hit testing stay in step. Month
 * navigation and taps all go through setSelectDate, which clamps the day, refreshes the caption
 * text view and redraws. Today's date is read once when the view is built.
 */
package com.neusoft.snap.pingan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 月历控件: the days of one month in a grid of seven columns, Sunday first. Today is drawn red,
 * the selected day on a blue disc and days that have something on them get a dot. Tapping a day
 * selects it and calls the date click listener.
 */
public class MonthDateView extends View {

    /**
     * Six rows are enough for any month: a 31-day month that starts on Saturday covers cell
     * indexes 6 to 36, and 36 / 7 puts its last day in row 5.
     */
    private static final int NUM_COLUMNS = 7;
    private static final int NUM_ROWS = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Today's year, month and day are read only in the constructor, so the red marker does not
     * move if the view stays up past midnight.
     */
    private int currYear;
    private int currMonth;
    private int currDay;
    private int selYear;
    /**
     * Month of the selected day, 0 for January as in {@link Calendar}.
     */
    private int selMonth;
    private int selDay;
    private List<Integer> daysHasThingList = new ArrayList<Integer>();
    private TextView dateText;
    private DateClickListener dateClickListener;
    private boolean loadingData = false;

    private float downX;
    private float downY;
    private final int touchSlop;

    public MonthDateView(Context context) {
        this(context, null);
    }

    public MonthDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Calendar calendar = Calendar.getInstance();
        currYear = calendar.get(Calendar.YEAR);
        currMonth = calendar.get(Calendar.MONTH);
        currDay = calendar.get(Calendar.DATE);
        selYear = currYear;
        selMonth = currMonth;
        // The selection starts on today, so the first drawing shows the current month.
        selDay = currDay;
    }

    public int getmSelYear() {
        return selYear;
    }

    public int getmSelMonth() {
        return selMonth;
    }

    public int getmSelDay() {
        return selDay;
    }

    /**
     * The given text view shows the month on display, e.g. "2024年3月".
     */
    public void setTextView(TextView textView) {
        this.dateText = textView;
        updateDateText();
    }

    public void setDateClick(DateClickListener listener) {
        this.dateClickListener = listener;
    }

    /**
     * Days (1 to 31) of the month on display that have something on them.
     */
    public void setDaysHasThingList(List<Integer> days) {
        // A null list becomes an empty one, so the contains check in onDraw never sees null. The
        // given list is kept by reference rather than copied.
        this.daysHasThingList = days == null ? new ArrayList<Integer>() : days;
        invalidate();
    }

    public void setIsLoadingData(boolean loading) {
        this.loadingData = loading;
    }

    public boolean getIsLoadingData() {
        return loadingData;
    }

    public void showPreviousMonth() {
        // Stepping the month keeps the day number, and setSelectDate then clamps it. For example,
        // going back from March 31 to February 2023 gives min(31, 28) = 28.
        if (selMonth == 0) {
            setSelectDate(selYear - 1, 11, selDay);
        } else {
            setSelectDate(selYear, selMonth - 1, selDay);
        }
    }

    public void showNextMonth() {
        if (selMonth == 11) {
            setSelectDate(selYear + 1, 0, selDay);
        } else {
            setSelectDate(selYear, selMonth + 1, selDay);
        }
    }

    /**
     * Selects a day; a day past the month's end becomes its last day.
     */
    private void setSelectDate(int year, int month, int day) {
        selYear = year;
        selMonth = month;
        selDay = Math.min(day, getDaysInMonth(year, month));
        updateDateText();
        invalidate();
    }

    private void updateDateText() {
        if (dateText != null) {
            // The month is shown plus one because selMonth counts from 0.
            dateText.setText(selYear + "年" + (selMonth + 1) + "月");
        }
    }

    private static int getDaysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // Clearing the calendar first stops the current time of day from leaking in, and setting
        // the day to 1 keeps the month from rolling over before getActualMaximum reads its length.
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Column of the month's first day, 0 for Sunday.
     */
    private static int getFirstDayColumn(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives columns 0
        // to 6.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Unless the height is exact, the view asks for six rows of width / 7, which gives roughly
        // square cells. For a width of 1080, the integer division gives 154 * 6 = 924, and
        // resolveSize caps that at any AT_MOST limit.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(width / NUM_COLUMNS * NUM_ROWS, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float columnWidth = getWidth() / (float) NUM_COLUMNS;
        float rowHeight = getHeight() / (float) NUM_ROWS;
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(15 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        int days = getDaysInMonth(selYear, selMonth);
        int firstColumn = getFirstDayColumn(selYear, selMonth);
        for (int day = 1; day <= days; day++) {
            // The cell index counts from the first cell of the grid. For a month starting on a
            // Wednesday, column 3, day 10 is at index 12, which is column 5 in row 1.
            int index = firstColumn + day - 1;
            float cx = columnWidth * (index % NUM_COLUMNS) + columnWidth / 2f;
            float cy = rowHeight * (index / NUM_COLUMNS) + rowHeight / 2f;
            boolean selected = day == selDay;
            if (selected) {
                paint.setColor(Color.rgb(0x33, 0x99, 0xff));
                canvas.drawCircle(cx, cy, Math.min(columnWidth, rowHeight) * 0.4f, paint);
            }
            boolean today = selYear == currYear && selMonth == currMonth && day == currDay;
            paint.setColor(selected ? Color.WHITE : today ? Color.RED : Color.DKGRAY);
            // Because ascent is negative, subtracting half of descent plus ascent moves the
            // baseline down so the digits sit centered on cy.
            canvas.drawText(String.valueOf(day), cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
            if (daysHasThingList.contains(day)) {
                // On the selected day the dot is drawn white, so it still shows against the blue
                // disc.
                paint.setColor(selected ? Color.WHITE : Color.rgb(0xff, 0x80, 0x00));
                canvas.drawCircle(cx, cy + rowHeight * 0.3f, 2.5f * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event returns true, since the view has to claim ACTION_DOWN to be sent the
        // ACTION_UP that completes a tap.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Only a tap that moved less than the touch slop on both axes selects a day, so
                // drags are ignored.
                if (Math.abs(event.getX() - downX) < touchSlop
                        && Math.abs(event.getY() - downY) < touchSlop) {
                    onClickAt(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void onClickAt(float x, float y) {
        // A view that has not been laid out would give zero-width cells, so the tap is ignored.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int column = (int) (x / (getWidth() / (float) NUM_COLUMNS));
        int row = (int) (y / (getHeight() / (float) NUM_ROWS));
        // This reverses the index formula in onDraw. With the first day in column 3, a tap on row
        // 1, column 5 gives 7 + 5 - 3 + 1 = 10.
        int day = row * NUM_COLUMNS + column - getFirstDayColumn(selYear, selMonth) + 1;
        // Blank cells before the first day or after the last one select nothing.
        if (day < 1 || day > getDaysInMonth(selYear, selMonth)) {
            return;
        }
        setSelectDate(selYear, selMonth, day);
        // The listener runs after the selection has been updated, so the getters already return
        // the tapped day.
        if (dateClickListener != null) {
            dateClickListener.onDateClick();
        }
    }

    public interface DateClickListener {
        void onDateClick();
    }
}

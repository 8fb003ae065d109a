/*
 * Draws a one-month calendar as a weekday header over a 6×7 grid of days, and handles taps to
 * select a single date or a two-tap date range and horizontal flings to change the month. Touches
 * go to a GestureDetector, which calls back into onSingleTapUp and onFling. Taps go through
 * handleTap, which maps the touch point to a cell index and a date. onFling goes through
 * nextMonth/prevMonth, and both report to the registered listeners. Each onDraw runs computeGrid
 * first, because handleTap, drawSelection and the digit loop all read the cellDays,
 * firstWeekdayOffset and monthEndIndex values it fills in. One shared Calendar instance is reset
 * with setTime before each use, so no method may rely on where another left it.
 */
package com.neusoft.snap.pingan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * 支持日历多选的类
 * 支持左右滑动更换月份
 * <p/>
 * 注意:在该类中收集的数据是直接反馈到所实现的接口里面:OnDateSelectedListener中,
 * 所以调用的地方需要先写一个接口来实现,实例化,以获取收集的数据
 */
public class CalendarView extends View implements GestureDetector.OnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!isLoadingData) {
            // Reference comparison: handleTap assigns a fresh Date only when the tap lands below
            // the header, so a header tap leaves tappedDate unchanged and is skipped here.
            Date previousTap = tappedDate;
            handleTap(e.getX(), e.getY());
            if (tappedDate != null && tappedDate != previousTap) {
                // In multi-select mode taps alternate. With no range pending, the tap widens the
                // current single date into a range and is reported. With a range pending, the tap
                // collapses the selection to one date and nothing is reported. The listener must
                // be set before taps arrive.
                if (selectMore) {
                    if (rangePending == false) {
                        // Keeps start before end: with start on the 10th, tapping the 5th gives
                        // start 5th and end 10th.
                        if (tappedDate.before(selectedStartDate)) {
                            selectedEndDate = selectedStartDate;
                            selectedStartDate = tappedDate;
                        } else {
                            selectedEndDate = tappedDate;
                        }
                        rangePending = true;
                        itemClickListener.onDateSelected(selectedStartDate, selectedEndDate, tappedDate, getYearAndmonth());
                    } else {
                        selectedEndDate = selectedStartDate = tappedDate;
                        rangePending = false;
                    }
                } else {
                    selectedEndDate = selectedStartDate = tappedDate;
                    itemClickListener.onDateSelected(selectedStartDate, selectedEndDate, tappedDate, getYearAndmonth());
                }

                invalidate();
            }
        }
        // Returning false leaves the tap unconsumed; the selection change has already happened.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.e("Calender", "onDown");
        // Returning true from onDown is what lets GestureDetector report the rest of the gesture
        // (taps, flings) to this view.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.e("Calender", "onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        Log.e("calender", "onFling");
        // Only horizontal travel between the down and up points counts, with a 60 px threshold. A
        // swipe from x=300 to x=200 (difference 100) moves forward a month; from 200 to 300
        // (difference −100) moves back.
        if (e1.getX() - e2.getX() > 60) {
            //向左滑动
            String yearMonth = nextMonth();
            // nextMonth returns "yyyy-MM"; the two parts are joined with 年 and 月 before the month
            // listener, which must already be set, is called.
            String[] data = yearMonth.split("-");
            String date = data[0] + "年" + data[1] + "月";
            Log.e("下一个月", date + " 回调");
            monthChangeListener.onNextMonth(date);


        } else if (e1.getX() - e2.getX() < -60) {
            //向右滑动
            String yearMonth = prevMonth();
            String[] data = yearMonth.split("-");
            String date = data[0] + "年" + data[1] + "月";
            Log.e("上一个月", date + " 回调");
            monthChangeListener.onPreviousMonth(date);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.e("Calender", "onShowPress");

    }

    /**
     * The date whose month is shown; only its year and month matter for the grid, but its time of
     * day carries into every cell date built from it.
     */
    private Date displayDate;
    private Calendar calendar; //显示  日历的 实例
    /**
     * Day-of-month number for each cell, indexed row*7+column from the top-left.
     */
    private int[] cellDays = new int[6 * 7]; //month view displays 6 rows.(一般6行7列)
    /**
     * gridStartDate and gridEndDate let drawSelection skip work when the selected range lies
     * wholly outside the visible cells.
     */
    private Date gridStartDate;  // date of top-left cell
    private Date gridEndDate;    // date of bottom-right cell
    /**
     * Index of the cell holding day 1; computeGrid keeps it between 1 and 7, so the first row
     * always shows at least one day of the previous month.
     */
    private int firstWeekdayOffset;
    /**
     * Index just past the last day of the shown month; cells from here on belong to the next
     * month.
     */
    private int monthEndIndex;

    /**
     * Today, fixed at construction; onDraw colors its cell when its month is shown.
     */
    private Date anchorDate;

    private GestureDetector gestureDetector;//滑动view

    private OnDateSelectedListener itemClickListener; //按钮点击时的监听器
    private OnMonthChangeListener monthChangeListener;
    /**
     * Set after a range is reported in multi-select mode; the next tap clears it and starts over
     * from a single date.
     */
    private boolean rangePending = false;

    private DrawConfig style; //保存view自身的控件


    private boolean selectMore = false;//多选


    public boolean isSelectMore() {
        return selectMore;
    }


    public void setSelectMore(boolean selectMore) {
        this.selectMore = selectMore;
    }

    //保存view中的所有控件
    private class DrawConfig {
        /**
         * 屏幕的像素密度
         */
        public float density;
        /**
         * 日历的边框颜色
         */
        private int gridLineColor = Color.parseColor("#CCCCCC");

        public float gridTop;
        public float headerHeight;

        /**
         * 屏幕的宽度和高度  日历的高度也算在内
         */
        public int viewWidth, viewHeight;
        public int backgroundColor = Color.parseColor("#FFFFFF");//view的背景色

        private int textColor = Color.parseColor("#000000");
        private int outsideTextColor = Color.parseColor("#666666");
        public int todayColor = Color.RED;
        public int rangeColor = Color.parseColor("#CCFFFF");//点击日期的背景色
        public int selectedColor = Color.parseColor("#99CCFF");//浅蓝色选中的画面

        public Paint gridPaint;
        public Paint dayPaint;
        public Paint headerPaint;
        public Paint subtextPaint;
        public Paint highlightPaint;
        public Paint selectedFillPaint;

        /**
         * 一共 7列 6行
         */
        public float cellWidth;
        public float cellHeight;
        public Path gridPath;

        public float strokeWidth;

        public String[] weekdayLabels = {"日", "一", "二", "三", "四", "五", "六",}; //星期的名称


        /**
         * Must run after viewWidth, viewHeight and density are set. Rows are one seventh of the
         * height, the header is 1.3×0.7 of that and the six day rows share the rest. Example:
         * viewHeight 700 gives rowHeight 100, headerHeight 91, cellHeight (700−91)/6 = 101.5.
         */
        public void computeLayout() {
            float rowHeight = viewHeight / 7.f;

            //日历的左上角的y坐标
            gridTop = 0;
            //日历头部标签的高度
            headerHeight = (float) ((rowHeight + 0.3f * rowHeight) * 0.7);
            //6行日历中每一行的高度
            cellHeight = (viewHeight - gridTop - headerHeight) / 6.f;
            cellWidth = viewWidth / 7.f;

            //日历边框的画笔
            gridPaint = new Paint();
            gridPaint.setColor(gridLineColor);
            gridPaint.setStyle(Paint.Style.STROKE);

            // Half a density-pixel, floored at 1 px: density 3 gives 1.5, density 1 gives 0.5
            // raised to 1.
            strokeWidth = (float) (0.5 * density);
            if (strokeWidth < 1) {
                strokeWidth = 1;
            }

            gridPaint.setStrokeWidth(strokeWidth);

            //一般的日常数字text的画笔
            dayPaint = new Paint();
            dayPaint.setColor(textColor);
            dayPaint.setAntiAlias(true);
            float textSize = cellHeight * 0.4f;
            Log.d("anCalendar", "text size:" + textSize);
            dayPaint.setTextSize(textSize);
            dayPaint.setTypeface(Typeface.DEFAULT_BOLD);

            //头部的星期几的画笔
            headerPaint = new Paint();
            headerPaint.setColor(textColor);
            headerPaint.setAntiAlias(true);

            textSize = headerHeight * 0.6f;
            headerPaint.setTextSize(textSize);
            headerPaint.setTypeface(Typeface.DEFAULT_BOLD);

            //日期数字的画笔
            subtextPaint = new Paint();
            subtextPaint.setColor(textColor);
            subtextPaint.setAntiAlias(true);
            // drawDayText draws day numbers with this paint and resets its color for every cell.
            textSize = cellHeight * 0.5f;
            subtextPaint.setTextSize(textSize);
            subtextPaint.setTypeface(Typeface.DEFAULT_BOLD);

            // The path starts at the origin, so this first segment is the top edge at y = 0.
            gridPath = new Path();
            //一条横线
            gridPath.rLineTo(viewWidth, 0);

            gridPath.moveTo(0, gridTop + headerHeight);
            gridPath.rLineTo(viewWidth, 0);

            // Adds five inner horizontal lines below the header and vertical lines at columns 1–5;
            // verticals span from gridTop through the header.
            for (int i = 1; i < 6; i++) {
                gridPath.moveTo(0, gridTop + headerHeight + (i * cellHeight));
                gridPath.rLineTo(viewWidth, 0);
                gridPath.moveTo(i * cellWidth, gridTop);
                gridPath.rLineTo(0, viewHeight - gridTop);
            }
            // The sixth vertical divider, between the last two columns.
            gridPath.moveTo(6 * cellWidth, gridTop);
            gridPath.rLineTo(0, viewHeight - gridTop);

            highlightPaint = new Paint();
            highlightPaint.setAntiAlias(true);
            highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            highlightPaint.setColor(outsideTextColor);


            selectedFillPaint = new Paint();
            selectedFillPaint.setAntiAlias(true);
            selectedFillPaint.setStyle(Paint.Style.FILL);
            selectedFillPaint.setColor(selectedColor);

        }
    }


    public interface OnMonthChangeListener {
        void onNextMonth(String newDate);

        void onPreviousMonth(String newDate);
    }

    public interface OnDateSelectedListener {
        /**
         * 点击日期时候的回调函数
         *
         * @param startDate  起始日期
         * @param endDate    结束日期
         * @param tappedDate 点击的日期
         * @param date       当前日历显示的年月
         */
        void onDateSelected(Date startDate, Date endDate,
                            Date tappedDate, String date);
    }

    public CalendarView(Context context) {
        super(context);
        initView();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /**
     * All date fields start at the same instant, so the first draw shows this month with today
     * selected; tappedDate stays null until a tap.
     */
    private void initView() {
        Log.e("calendar", "init");
        gestureDetector = new GestureDetector(getContext(), this);
        Date now = new Date();
        anchorDate = now;
        selectedEndDate = selectedStartDate = displayDate = now;
        calendar = Calendar.getInstance();
        //关键：将日历类的时间设为显示的时间
        calendar.setTime(displayDate);

        style = new DrawConfig();
        style.density = getResources().getDisplayMetrics().density;
        setBackgroundColor(style.backgroundColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Ignores the parent's measure specs: the view is always the full screen width and two
        // fifths of the screen height, for example 1920 px tall gives 768.
        style.viewWidth = getResources().getDisplayMetrics().widthPixels;
        style.viewHeight = getResources().getDisplayMetrics().heightPixels * 2 / 5;

        int w = MeasureSpec.makeMeasureSpec(style.viewWidth, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(style.viewHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(w, h);

        super.onMeasure(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        Log.d("anCalendar", "[onLayout] changed:" + (changed ? "new size" : "not change") + " left:" + left + " top:" + top + " right:" + right + " bottom:" + bottom);

        // Paints, sizes and the grid path are rebuilt only when the layout bounds change; onDraw
        // needs them to exist.
        if (changed) {
            style.computeLayout();
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("anCalendar", "onDraw");

        //绘制日历表格
        canvas.drawPath(style.gridPath, style.gridPaint);
        // Header text baseline sits three quarters of the way down the header.
        float top = style.gridTop + style.headerHeight * 3.f / 4.f;

        for (int i = 0; i < style.weekdayLabels.length; i++) {
            float left = i * style.cellWidth;
            // Centers each weekday label by splitting the leftover column width evenly.
            left += (style.cellWidth - style.headerPaint.measureText(style.weekdayLabels[i])) / 2;
            canvas.drawText(style.weekdayLabels[i], left, top, style.headerPaint);
        }

        // Order matters: the grid must be computed before selection backgrounds and day numbers
        // are drawn from it, and backgrounds are drawn before text so digits stay on top.
        computeGrid();
        drawSelection(canvas);

        //获取当前显示的年与月
        calendar.setTime(displayDate);
        // Year and zero-based month are concatenated into a key, then compared with the same key
        // built from anchorDate.
        String date = "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
        //与今天的年月比较, 同一个月时计算今天所在的格子
        calendar.setTime(anchorDate);
        // When today's month is shown, today's cell is day + offset − 1; with offset 3 and day 10
        // that is cell 12. Otherwise −1 marks no cell.
        int todayIndex = date.equals("" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH)) ? (calendar.get(Calendar.DAY_OF_MONTH) + firstWeekdayOffset - 1) : (-1);


        // Out-of-month days use the grid line color; today's red overrides it.
        for (int i = 0; i < 6 * 7; i++) { //按照数据显示文字
            int textColor = style.textColor;
            //表示是上个月或者下个月的日期
            if (isPrevMonthCell(i)) {
                textColor = style.gridLineColor;
            } else if (isNextMonthCell(i)) {
                textColor = style.gridLineColor;
            }
            if (todayIndex != -1) {
                if (i == todayIndex) {
                    textColor = style.todayColor;
                }
            }
            drawDayText(canvas, i, "" + cellDays[i], textColor);
        }

        super.onDraw(canvas);
    }

    /*
     * 计算月视图中日期的布局
     */
    private void computeGrid() {
        calendar.setTime(displayDate);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int dayInWeek = calendar.get(Calendar.DAY_OF_WEEK);
        Log.d("anCalendar", "day in week:" + dayInWeek);
        //java.util.Calendar中以星期天为一周的第一天
        //月初为星期天时, 前面留出一整行上个月的日期
        if (dayInWeek == 1) {
            dayInWeek = 8;
        }
        firstWeekdayOffset = dayInWeek - 1;
        cellDays[firstWeekdayOffset] = 1;
        //上个月的填充天数
        if (firstWeekdayOffset > 0) {
            // Setting day 0 rolls the lenient Calendar back to the last day of the previous month.
            // With a 30-day previous month and offset 3, cells 0–2 get 28, 29, 30.
            calendar.set(Calendar.DAY_OF_MONTH, 0);
            int lastday = calendar.get(Calendar.DAY_OF_MONTH);
            int current = 1;
            for (int i = firstWeekdayOffset - 1; i >= 0; i--) {
                cellDays[i] = lastday - current + 1;
                current++;
            }
            // Moves the calendar, still in the previous month, to the top-left cell's day so
            // gridStartDate is that cell's date.
            calendar.set(Calendar.DAY_OF_MONTH, cellDays[0]);
        }
        // that's the first cell's date
        gridStartDate = calendar.getTime();

        calendar.setTime(displayDate);//当前月
        // Adding a month and then setting day 0 lands on the last day of the shown month, whose
        // day number is the month length.
        calendar.add(Calendar.MONTH, 1);//下个月
        calendar.set(Calendar.DAY_OF_MONTH, 0);//回到本月的最后一天

        int daysInMonth = calendar.get(Calendar.DAY_OF_MONTH);//本月的总天数

        // Cell offset already holds 1, so this fills the following cells with 2 through
        // daysInMonth.
        for (int i = 1; i < daysInMonth; i++) {
            cellDays[firstWeekdayOffset + i] = i + 1;
        }
        //本月结束的角标位置
        monthEndIndex = firstWeekdayOffset + daysInMonth;
        //下一个月
        for (int i = firstWeekdayOffset + daysInMonth; i < 6 * 7; i++) {
            cellDays[i] = i - (firstWeekdayOffset + daysInMonth) + 1;
        }
        if (monthEndIndex < 6 * 7) {
            // The calendar is still on the last day of the shown month; one more day moves it into
            // the next month before the bottom-right cell's day is applied.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.DAY_OF_MONTH, cellDays[6 * 7 - 1]);
        gridEndDate = calendar.getTime();
    }

    /*
     * Draws the text for a day at the specified grid location.
     */
    private void drawDayText(Canvas canvas, int gridCellIndex, String text,
                             int textColor) {

        int xIndex = columnOf(gridCellIndex);
        int yIndex = rowOf(gridCellIndex);

        style.subtextPaint.setColor(textColor);

        // columnOf and rowOf are 1-based, hence the −1; the baseline sits three quarters down the
        // cell.
        float y = style.gridTop + style.headerHeight + (yIndex - 1)
                * style.cellHeight + style.cellHeight * 0.75f;// bottom of row;

        //文字在格子中水平居中
        float x = (xIndex - 1) * style.cellWidth + (style.cellWidth - style.subtextPaint.measureText(text)) / 2;

        canvas.drawText(text, x, y, style.subtextPaint);
    }

    /*
     * Draws the background for a day at the specified grid location.
     */
    private void drawDayBackground(Canvas canvas, int gridIndex, int color) {
        int col = columnOf(gridIndex);//gridIndex==0  col==1
        int row = rowOf(gridIndex);//gridIndex==0  row==1
        style.selectedFillPaint.setColor(color);

        //边框设置的坐标
        float left = (col - 1) * style.cellWidth + style.strokeWidth;
        float top = style.gridTop + style.headerHeight + (row - 1)
                * style.cellHeight + style.strokeWidth;

        canvas.drawRect(left, top,
                left + style.cellWidth - style.strokeWidth,
                top + style.cellHeight - style.strokeWidth,
                style.selectedFillPaint);

    }

    /*
     * Draw select-range background for grid cells that are in the selected date
     * range.
     */
    private void drawSelection(Canvas canvas) {
        // The tapped cell is filled first, so a tapped cell inside the range ends up in the range
        // color drawn over it.
        if (tappedDate != null) {
            drawDayBackground(canvas, tappedIndex, style.rangeColor);
        }
        //根据区间 绘制选中的时候  绘制背景颜色
        if (selectedEndDate.before(gridStartDate)
                || selectedStartDate.after(gridEndDate)) {
            // no selection
            return;
        }
        // The cells are scanned in three parts, each with the calendar set to the month those
        // cells belong to: previous-month cells, shown-month cells, then next-month cells. Later
        // parts are scanned only while the end is unfound.
        int[] indexes = new int[]{-1, -1}; //左侧起始点与结束点的位置索引[startIndex,endIndex]
        calendar.setTime(displayDate);
        calendar.add(Calendar.MONTH, -1);
        findSelectedIndices(0, firstWeekdayOffset, calendar, indexes);

        if (indexes[1] == -1) {
            calendar.setTime(displayDate);
            findSelectedIndices(firstWeekdayOffset, monthEndIndex, calendar,
                    indexes);
        }
        if (indexes[1] == -1) {
            calendar.setTime(displayDate);
            calendar.add(Calendar.MONTH, 1);
            findSelectedIndices(monthEndIndex, 6 * 7, calendar, indexes);
        }
        // A start before the grid leaves index 0 unset and is clamped to the first cell; an end
        // after the grid is clamped to the last cell, 41.
        if (indexes[0] == -1) {
            indexes[0] = 0;
        }
        if (indexes[1] == -1) {
            indexes[1] = 6 * 7 - 1;
        }
        for (int i = indexes[0]; i <= indexes[1]; i++) {
            drawDayBackground(canvas, i, style.selectedColor);
        }
    }

    /*
     * Finds the indices of the display grid representing start and end dates of
     * the current selected date range.
     */
    private void findSelectedIndices(int cellstart, int cellEnd,
                                     Calendar calendar, int[] indexes) {
        // Matches by exact instant, so cell dates and selected dates must share displayDate's time
        // of day, as handleTap ensures. Stopping at the end cell means a start found later is
        // never recorded.
        for (int i = cellstart; i < cellEnd; i++) {
            calendar.set(Calendar.DAY_OF_MONTH, cellDays[i]);
            Date gridDate = calendar.getTime();
            if (gridDate.compareTo(selectedStartDate) == 0) {
                indexes[0] = i;
            }
            if (gridDate.compareTo(selectedEndDate) == 0) {
                indexes[1] = i;
                break;
            }
        }
    }

    private Date selectedStartDate;
    private Date selectedEndDate;
    private Date tappedDate;
    private int tappedIndex;


    /**
     * 获取选中的起始日期
     */
    public Date getSelectedStartDate() {
        return selectedStartDate;
    }

    /**
     * 获取选中的结束日期
     */
    public Date getSelectedEndDate() {
        return selectedEndDate;
    }

    /**
     * 判断格子是否属于上个月
     */
    private boolean isPrevMonthCell(int index) {
        // Valid only for the grid from the most recent computeGrid run.
        return (index < firstWeekdayOffset);
    }

    private boolean isNextMonthCell(int index) {
        return (index >= monthEndIndex);
    }

    private int columnOf(int cellInedx) {
        // Returns 1–7; index 0 is column 1.
        return (cellInedx % 7 + 1);
    }

    private int rowOf(int cellInedx) {
        // Returns a 1-based row; indices 0–6 are row 1.
        return (cellInedx / 7 + 1);
    }

    /**
     * 获取这个日历的 年+月
     */
    public String getYearAndmonth() {
        // Zero-based month plus one, zero-padded: month index 2 gives "-03".
        calendar.setTime(displayDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        return month < 10 ? (year + "-0" + month) : (year + "-" + month);
    }

    public String getYearAndmonthDay() {
        // Unlike getYearAndmonth, month and day here are not zero-padded.
        calendar.setTime(displayDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return year + "-" + month + "-" + day;
    }

    /**
     * 上一个月
     *
     * @return 返回当前的年月("yyyy-MM")
     */
    public String prevMonth() {
        // Adding a month clamps the day to the target month's length. Clearing tappedDate drops
        // the tap highlight, but the selected range is kept for the new month.
        calendar.setTime(displayDate);
        calendar.add(Calendar.MONTH, -1);
        displayDate = calendar.getTime();
        tappedDate = null;
        invalidate();
        return getYearAndmonth();
    }

    /**
     * 下一个月
     *
     * @return 返回当前的年月("yyyy-MM")
     */
    public String nextMonth() {
        calendar.setTime(displayDate);
        calendar.add(Calendar.MONTH, 1);
        displayDate = calendar.getTime();
        tappedDate = null;
        invalidate();
        return getYearAndmonth();
    }

    /**
     * 设置显示一个固定值
     */
    public void setCalendarData(Date date) {
        calendar.setTime(date);
        invalidate();
    }

    public void getCalendatData() {
        calendar.getTime();
    }


    /**
     * 单击  收集的数据记录在当前所实现的接口里面
     * <p/>
     * 判断其所在的位置  获取对应的天数
     *
     * @param x
     * @param y
     */
    private void handleTap(float x, float y) {
        // row is the 1-based horizontal position from x, and col the 1-based vertical position
        // from y below the header. With cellWidth 100, cellHeight 100 and headerHeight 91, a tap
        // at (250, 300) gives row 3, col 3, downIndex 16.
        int downIndex = -1;

        if (y > (style.gridTop + style.headerHeight)) {//超过日历表日期信息栏的位置

            int row = (int) (Math.floor(x / style.cellWidth) + 1);

            int col = (int) (Math.floor((y - (style.gridTop + style.headerHeight)) / Float.valueOf(style.cellHeight)) + 1);

            //以左上角为第一个位置 手机默认的 坐标轴都是左上角为 原点(0,0)
            downIndex = (col - 1) * 7 + row - 1;//当前位置距第一位置 的差
            Log.d("anCalendar", "downIndex:" + downIndex);

            calendar.setTime(displayDate);
            // The cell's month comes from its index against the last computed grid, so a greyed
            // cell gets the neighboring month's date.
            if (isPrevMonthCell(downIndex)) {
                //上一个月的日期
                calendar.add(Calendar.MONTH, -1);
            } else if (isNextMonthCell(downIndex)) {
                //下一个月的日期
                calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DAY_OF_MONTH, cellDays[downIndex]);
            tappedDate = calendar.getTime();
            tappedIndex = downIndex;
        }
        // Redraws even for taps on the header, where nothing changed.
        invalidate();
    }

    public void setChangeMonthListener(OnMonthChangeListener monthChangeListener) {
        Log.e("calendar", "给左右滑动设置监听事件");
        this.monthChangeListener = monthChangeListener;
    }

    public void setOnItemClickListener(OnDateSelectedListener l) {
        itemClickListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the gesture detector; its result decides whether later events
        // of the gesture reach this view.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * While true, onSingleTapUp ignores taps; flings still change the month.
     */
    private boolean isLoadingData = false;

    public void setIsLoadingData(boolean isLoading) {
        this.isLoadingData = isLoading;
    }

}

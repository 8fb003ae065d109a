package com.neusoft.snap.security.screenlock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码控件: a 3x3 grid of dots; the user draws a pattern by dragging over them. Passing
 * straight over a dot between two chosen ones chooses it too. The drawn pattern is reported when
 * the finger lifts, and stays shown (blue, or red in the wrong mode) until it is reset.
 */
public class ScreenLockPatternView extends View {

    private static final int COLOR_CORRECT = Color.rgb(0x33, 0x99, 0xff);
    private static final int COLOR_WRONG = Color.rgb(0xf4, 0x43, 0x36);
    private static final int COLOR_IDLE = Color.rgb(0xcc, 0xcc, 0xcc);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<PatternCell> pattern = new ArrayList<PatternCell>(9);
    private final boolean[][] chosen = new boolean[3][3];
    private PatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    private boolean inProgress = false;
    private float fingerX = -1;
    private float fingerY = -1;

    public ScreenLockPatternView(Context context) {
        this(context, null);
    }

    public ScreenLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Clears the drawn pattern and goes back to the correct mode.
     */
    public void resetPattern() {
        pattern.clear();
        for (boolean[] row : chosen) {
            java.util.Arrays.fill(row, false);
        }
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = width;
        }
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellSize() * column + cellSize() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + cellSize() * row + cellSize() / 2f;
    }

    /**
     * The dot within a third of a cell of the point, or null.
     */
    private PatternCell hitCell(float x, float y) {
        float size = cellSize();
        if (size <= 0) {
            return null;
        }
        int column = (int) ((x - getPaddingLeft()) / size);
        int row = (int) ((y - getPaddingTop()) / size);
        if (row < 0 || row > 2 || column < 0 || column > 2) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        float radius = size / 3f;
        if (dx * dx + dy * dy > radius * radius || chosen[row][column]) {
            return null;
        }
        return PatternCell.of(row, column);
    }

    private void addCell(PatternCell cell) {
        if (!pattern.isEmpty()) {
            // A dot passed over straight between the last one and this one is chosen first.
            PatternCell last = pattern.get(pattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                int middleRow = last.getRow() + dRow / 2;
                int middleColumn = last.getColumn() + dColumn / 2;
                if (!chosen[middleRow][middleColumn]) {
                    chosen[middleRow][middleColumn] = true;
                    pattern.add(PatternCell.of(middleRow, middleColumn));
                }
            }
        }
        chosen[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<PatternCell>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                PatternCell first = hitCell(x, y);
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                if (first != null) {
                    addCell(first);
                }
                fingerX = x;
                fingerY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    PatternCell cell = hitCell(x, y);
                    if (cell != null) {
                        addCell(cell);
                    }
                    fingerX = x;
                    fingerY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    invalidate();
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<PatternCell>(pattern));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = cellSize();
        if (size <= 0) {
            return;
        }
        int activeColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        paint.setStrokeWidth(size / 16f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(activeColor);
        for (int i = 1; i < pattern.size(); i++) {
            PatternCell a = pattern.get(i - 1);
            PatternCell b = pattern.get(i);
            canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
                    centerX(b.getColumn()), centerY(b.getRow()), paint);
        }
        if (inProgress && !pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), fingerX, fingerY, paint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float cx = centerX(column);
                float cy = centerY(row);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(chosen[row][column] ? activeColor : COLOR_IDLE);
                canvas.drawCircle(cx, cy, size / 3f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, size / 10f, paint);
            }
        }
    }

    /**
     * One dot of the grid. There is one instance per dot, so patterns compare cell by cell.
     */
    public static final class PatternCell {
        private static final PatternCell[][] CELLS = new PatternCell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new PatternCell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static PatternCell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /**
     * How the drawn pattern is shown: blue while drawing or right, red when wrong.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface PatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<PatternCell> pattern);

        void onPatternDetected(List<PatternCell> pattern);
    }
}

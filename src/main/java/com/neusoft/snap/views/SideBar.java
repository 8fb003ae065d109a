/*
 * Draws the 27 index letters in equal-height rows inside the vertical padding, and turns a
 * finger's y position into a row index. onTouchEvent writes that index to choose and tells the
 * listener; onDraw reads choose to highlight that row. The two methods share only that field and
 * the same height split.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条: a vertical strip of the letters A-Z and #. Touching or sliding over it reports
 * each letter the finger reaches.
 */
public class SideBar extends View {

    /**
     * The array order is both the top-to-bottom drawing order and the index that onTouchEvent
     * computes. Both methods divide the padded height by its length, so adding an entry shrinks
     * every row.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener listener;
    /**
     * Index of the letter under the finger, -1 when not touched.
     */
    private int choose = -1;
    /**
     * A single paint is reused; onDraw resets its size, color and boldness for every letter.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Centered alignment lets onDraw pass the view's horizontal middle as the x of every
        // letter.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The letters shown, top to bottom.
     */
    public static String[] getListChars() {
        return LETTERS;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth();
        if (height <= 0) {
            return;
        }
        float cellHeight = height / (float) LETTERS.length;
        float density = getResources().getDisplayMetrics().density;
        // Text is 80% of a row, capped at 12dp. With 20px rows at density 3, that is min(16, 36),
        // so 16px.
        paint.setTextSize(Math.min(cellHeight * 0.8f, 12 * density));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xff) : Color.DKGRAY);
            paint.setFakeBoldText(i == choose);
            // ascent is negative, so subtracting half of (descent + ascent) moves the baseline
            // down far enough to center the glyphs vertically in the cell.
            float y = getPaddingTop() + cellHeight * i + cellHeight / 2f
                    - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(LETTERS[i], width / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, with 540px of height, no top padding and y = 100: 100 / 540 * 27 = 5.0,
        // which is "F". The cast truncates toward zero, so a y a little above the top still gives
        // 0.
        int index = height <= 0 ? -1
                : (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(Color.argb(0x33, 0, 0, 0));
                // The listener fires only when the row changes, so sliding within one letter
                // reports it once. An index outside the array keeps the last letter chosen.
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    choose = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                // Returning true on DOWN keeps the later MOVE and UP events coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                // The highlight is cleared on lift or cancel, but the listener is not told.
                choose = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}

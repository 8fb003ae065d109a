/*
 * Sets up the inherited edit field as a single line with the keyboard's search action. When the
 * layout gives no left compound drawable, it adds a magnifier drawn in code. SearchDrawable paints
 * that icon with a gray stroke, scaled from its bounds.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

/**
 * 搜索输入框: a search field with a magnifier at its left, a clear icon at its right while it has
 * text, and the keyboard's action key set to search.
 */
public class SearchEditText extends EditTextWithDel {

    public SearchEditText(Context context) {
        this(context, null);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        Drawable[] drawables = getCompoundDrawables();
        // Only fills the left slot when it is empty, so a left icon from the layout is kept.
        if (drawables[0] == null) {
            // A 16 dp square, rounded: 32 px at density 2.0, with half that as the gap before the
            // text.
            int size = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
            Drawable search = new SearchDrawable();
            search.setBounds(0, 0, size, size);
            // Passes the other three existing drawables back unchanged so they are not lost.
            setCompoundDrawables(search, drawables[1], drawables[2], drawables[3]);
            setCompoundDrawablePadding(size / 2);
        }
    }

    /**
     * Grey magnifier, used when the layout gives no left icon.
     */
    static class SearchDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            // Scales to the shorter side. For size 16 the ring has radius 5.12 and centre 6.4, and
            // the handle runs from 9.92 to 15.2 on both axes, with a stroke of 16/9.
            float size = Math.min(getBounds().width(), getBounds().height());
            float left = getBounds().left;
            float top = getBounds().top;
            float r = size * 0.32f;
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size / 9f);
            canvas.drawCircle(left + r + size * 0.08f, top + r + size * 0.08f, r, paint);
            canvas.drawLine(left + size * 0.62f, top + size * 0.62f, left + size * 0.95f,
                    top + size * 0.95f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only the stroke is painted and the rest of the bounds stays see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}

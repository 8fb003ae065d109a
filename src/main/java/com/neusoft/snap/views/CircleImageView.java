package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像控件: the image is clipped to a circle, or to a rounded rectangle when a corner radius
 * is set.
 */
public class CircleImageView extends ImageView {

    /**
     * Draw type 0 clips to a circle, 1 to a rounded rectangle.
     */
    private static final int DRAW_TYPE_CIRCLE = 0;
    private static final int DRAW_TYPE_ROUND_RECT = 1;

    /**
     * Corner radius of the rounded rectangle when none was set, in dp.
     */
    private static final int DEFAULT_RADIUS_DP = 5;

    private int drawType = DRAW_TYPE_CIRCLE;
    private float radius;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        radius = DEFAULT_RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * @param drawType 0 for a circle, 1 for a rounded rectangle
     */
    public void setDrawType(int drawType) {
        this.drawType = drawType;
        invalidate();
    }

    /**
     * Null keeps the circle; otherwise the image becomes a rectangle with this corner radius in
     * dp, 0 giving square corners.
     */
    public void setRectRoundRadius(Integer radiusDp) {
        if (radiusDp == null) {
            drawType = DRAW_TYPE_CIRCLE;
        } else {
            drawType = DRAW_TYPE_ROUND_RECT;
            radius = radiusDp * getResources().getDisplayMetrics().density;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        clipPath.reset();
        if (drawType == DRAW_TYPE_ROUND_RECT) {
            bounds.set(0, 0, width, height);
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        } else {
            clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f,
                    Path.Direction.CW);
        }
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}

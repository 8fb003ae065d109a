/*
 * Paints over the preview on each onDraw. It reads the framing square from the CameraManager
 * singleton, the same square buildLuminanceSource crops frames to, so the marked area is the
 * decoded area. It shades the area outside the square, draws eight corner bars and a scan line,
 * then schedules a redraw of the square after 20 ms so the line moves. Nothing is drawn before
 * CameraManager.init.
 */
package com.neusoft.snap.qrcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.neusoft.snap.qrcode.camera.CameraManager;

/**
 * 扫描框: laid over the camera preview, it darkens everything outside the framing square, marks
 * the square's corners and sweeps a scan line through it.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 20L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int CORNER_COLOR = Color.rgb(0x33, 0x99, 0xff);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Turns the dp sizes below (16, 4, 3 and 2) into pixels.
     */
    private final float density;
    /**
     * Top of the scan line, -1 before the first frame.
     */
    private int lineTop = -1;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Draws the viewfinder again, e.g. when scanning starts.
     */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CameraManager cameraManager = CameraManager.get();
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();

        paint.setColor(MASK_COLOR);
        // Four strips above, left of, right of and below the square cover everything outside it
        // without overlapping.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // At density 2, each corner bar is 32 px long and 8 px thick.
        int cornerLength = (int) (16 * density);
        int cornerWidth = (int) (4 * density);
        paint.setColor(CORNER_COLOR);
        // Each corner gets one horizontal and one vertical bar.
        canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
        canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

        // The line starts at -1, which is above the square, so the first frame puts it at the top.
        // Each later frame moves it down 3 dp. For a square from 200 to 600 at density 2, the line
        // goes 200, 206, …, 596, then returns to 200 because 596 >= 592.
        if (lineTop < frame.top || lineTop >= frame.bottom - cornerWidth) {
            lineTop = frame.top;
        } else {
            lineTop += (int) (3 * density);
        }
        // The paint still has the corner color. The line is inset by the corner width and is 2 dp
        // tall.
        canvas.drawRect(frame.left + cornerWidth, lineTop, frame.right - cornerWidth,
                lineTop + 2 * density, paint);

        // Only the square is redrawn for the moving line.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}

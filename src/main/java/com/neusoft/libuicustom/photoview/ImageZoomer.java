package com.neusoft.libuicustom.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: pinch to zoom (up to 3x), double tap to zoom to 2x and back, drag
 * to move a zoomed image. The image is fitted to the view and kept centred or against its edges.
 * Call update() whenever the view's drawable changes.
 */
public class ImageZoomer implements View.OnTouchListener, View.OnLayoutChangeListener
{
	public interface OnTapListener
	{
		/**
		 * x and y are where the tap fell on the image, as fractions of its width and height.
		 */
		void onTap(View view, float x, float y);

		/**
		 * A tap on the view beside the image.
		 */
		void onOutsideTap();
	}

	private static final float			MAX_SCALE			=	3.0f;
	private static final float			DOUBLE_TAP_SCALE	=	2.0f;

	private final ImageView				imageView;
	/** Fits the drawable into the view. */
	private final Matrix				baseMatrix	=	new Matrix();
	/** The user's zoom and drag, on top of baseMatrix. */
	private final Matrix				zoomMatrix	=	new Matrix();
	private final Matrix				drawMatrix	=	new Matrix();
	private final float[]				values		=	new float[9];
	private final GestureDetector		gestureDetector;
	private final ScaleGestureDetector	scaleDetector;
	private OnTapListener				tapListener;
	private View.OnLongClickListener	longClickListener;

	public ImageZoomer(ImageView imageView)
	{
		this.imageView	=	imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);

		Context		context	=	imageView.getContext();
		scaleDetector	=	new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float	scale	=	getScale();
				float	factor	=	detector.getScaleFactor();
				// Zoom stays between the fitted size and MAX_SCALE times it.
				factor	=	Math.max(1.0f / scale, Math.min(factor, MAX_SCALE / scale));
				zoomMatrix.postScale(factor, factor, detector.getFocusX() - imageView.getPaddingLeft(),
						detector.getFocusY() - imageView.getPaddingTop());
				applyMatrix();
				return true;
			}
		});
		gestureDetector	=	new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				zoomMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (tapListener != null)
				{
					RectF	rect	=	getDisplayRect();
					float	x		=	e.getX() - ImageZoomer.this.imageView.getPaddingLeft();
					float	y		=	e.getY() - ImageZoomer.this.imageView.getPaddingTop();
					if (rect != null && rect.contains(x, y))
						tapListener.onTap(ImageZoomer.this.imageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
					else
						tapListener.onOutsideTap();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (getScale() > 1.01f)
				{
					zoomMatrix.reset();
				} else
				{
					zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX() - ImageZoomer.this.imageView.getPaddingLeft(),
							e.getY() - ImageZoomer.this.imageView.getPaddingTop());
				}
				applyMatrix();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				if (longClickListener != null)
					longClickListener.onLongClick(ImageZoomer.this.imageView);
			}
		});
	}

	public void setTapListener(OnTapListener tapListener)
	{
		this.tapListener	=	tapListener;
	}

	public void setOnLongClickListener(View.OnLongClickListener longClickListener)
	{
		this.longClickListener	=	longClickListener;
	}

	/**
	 * Fits the current drawable into the view again and drops any zoom.
	 */
	public void update()
	{
		baseMatrix.reset();
		zoomMatrix.reset();
		Drawable	drawable	=	imageView.getDrawable();
		float		viewWidth	=	getViewWidth();
		float		viewHeight	=	getViewHeight();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& viewWidth > 0 && viewHeight > 0)
		{
			baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom)
	{
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
			update();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// While zoomed or pinching, a parent such as a ViewPager must not take the drag.
		ViewParent	parent	=	v.getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(event.getPointerCount() > 1 || getScale() > 1.01f);
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
		return true;
	}

	private float getScale()
	{
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private float getViewWidth()
	{
		return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
	}

	private float getViewHeight()
	{
		return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
	}

	/**
	 * Where the image is drawn, in the view's content coordinates; null without a drawable.
	 */
	private RectF getDisplayRect()
	{
		Drawable	drawable	=	imageView.getDrawable();
		if (drawable == null)
			return null;
		RectF		rect	=	new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * Centres an image smaller than the view and keeps a larger one from leaving a gap at an edge,
	 * then shows the result.
	 */
	private void applyMatrix()
	{
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		RectF	rect	=	getDisplayRect();
		if (rect != null)
		{
			float	dx	=	offset(rect.left, rect.right, getViewWidth());
			float	dy	=	offset(rect.top, rect.bottom, getViewHeight());
			zoomMatrix.postTranslate(dx, dy);
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(zoomMatrix);
		}
		imageView.setImageMatrix(drawMatrix);
	}

	private static float offset(float start, float end, float size)
	{
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}

/*
 * Draws its image clipped to a speech-bubble shape: a rounded rectangle with a small triangular
 * arrow on the left or right. Arrow size and offset, radius, color and side come from XML
 * attributes read once in the constructor. The path is rebuilt from the measured size on every
 * onMeasure, and onDraw clips the canvas to it before ImageView draws the picture. When outlined
 * is set, the path is also filled in fillColor over the image.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.artnchina.njwl.R;
import com.neusoft.snap.AppStyleables;

/**
 * 带气泡框风格的图片控件
 */
public class BubbleImageView extends ImageView {

    /**
     * 视图宽度
     */
    private int viewWidth = 0;
    /**
     * 视图的高度
     */
    private int viewHeight = 0;
    /**
     * 小箭头的宽度
     */
    private int arrowWidth = 0;

    /**
     * 小箭头的高度
     */
    private int arrowHeight = 0;
    /**
     * 圆角矩形 半径
     */
    private int radius = 0;
    /**
     * 距顶部的距离
     */
    private int arrowOffset = 0;
    /**
     * 路径
     */
    private Path path;
    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 是否带轮廓
     */
    private boolean outlined = false;

    /**
     * 填充颜色
     */
    private int fillColor;
    /**
     * 气泡启用
     */
    private boolean bubbleEnabled = true;
    /**
     * 是否被选中
     */
    private boolean selected = false;

    /**
     * 矩形
     */
    private Rect visibleRect;
    /**
     * 单击处理
     */
    private OnClickListener clickListener;

    /**
     * Kept alongside the listener handed to the superclass, in the same way as clickListener.
     */
    private OnLongClickListener longClickListener;

    /**
     * 气泡样式：1 箭头在左侧，2 箭头在右侧
     */
    private int bubbleSide = 1;

    /**
     * Only an attribute-set constructor is defined, so creating this view needs an AttributeSet.
     */
    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * 读取属性
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // The numeric indices are positions in the BubbleImageView styleable array: 0 side, 1
        // radius, 2 fill color, 3 arrow height, 4 arrow offset, 5 arrow width; they must match
        // that array's order.
        TypedArray ta = obtainAttributes(context, attrs, AppStyleables.CommonHeadAttrs.BubbleImageView);
        // Dimension defaults are raw pixels: 20 for the offset, width and height, and 10 for the
        // radius.
        arrowOffset = ta.getDimensionPixelSize(4, 20);
        arrowWidth = ta.getDimensionPixelSize(5, 20);
        arrowHeight = ta.getDimensionPixelSize(3, 20);
        radius = ta.getDimensionPixelSize(1, 10);
        fillColor = ta.getColor(2, context.getResources()
                .getColor(R.color.text_gray));
        // Defaults to 1, which puts the arrow on the left.
        bubbleSide = ta.getInt(0, 1);
        // Hands the TypedArray back for reuse, so every value has to be read before this call.
        ta.recycle();
    }

    /**
     * 获取属性
     */
    protected TypedArray obtainAttributes(Context context, AttributeSet attributeSet, int[] ints) {
        // Passing 0 for defStyleAttr and defStyleRes means only the XML attributes and the theme
        // supply values, with no default style.
        return context.obtainStyledAttributes(attributeSet, ints, 0, 0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first so the measured width and height are set before the path
        // is built from them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        initDrawing();
    }

    /**
     * 构建path
     */
    private void buildPath() {
        path = new Path();
        switch (bubbleSide) {
            case 1: // 左侧
                //绘制小箭头
                path.moveTo(arrowWidth, arrowOffset);
                path.lineTo(0, arrowOffset + arrowHeight / 2f);
                path.lineTo(arrowWidth, arrowOffset + arrowHeight);
                path.close();
                //绘制带圆角的框
                RectF rf = new RectF(arrowWidth, 0F, viewWidth, viewHeight);
                path.addRoundRect(rf, radius, radius, Path.Direction.CW);
                break;
            case 2: // 右侧
                //绘制小箭头
                path.moveTo(viewWidth - arrowWidth, arrowOffset);
                path.lineTo(viewWidth, arrowOffset + arrowHeight / 2f);
                path.lineTo(viewWidth - arrowWidth, arrowOffset + arrowHeight);
                path.close();
                //绘制带圆角的框
                RectF rf2 = new RectF(0F, 0F, viewWidth - arrowWidth, viewHeight);
                path.addRoundRect(rf2, radius, radius, Path.Direction.CW);
                break;
            // Any other side value leaves the path empty, so the clip in onDraw hides the whole
            // image.
            default:
                break;
        }

    }

    private void initDrawing() {
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        buildPath();
        // A new Path, Paint and Rect are created on every measure pass.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fillColor);
        visibleRect = new Rect();
        // Fills visibleRect with the part of the view visible on screen, in root coordinates, as
        // of this measure pass.
        getGlobalVisibleRect(visibleRect);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Clipping before super.onDraw keeps image pixels outside the bubble from being drawn.
        canvas.clipPath(path);
        super.onDraw(canvas);
        if (outlined) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Stored as well as passed to the superclass, which still handles the click.
        this.clickListener = listener;
        super.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        this.longClickListener = listener;
        super.setOnLongClickListener(listener);
    }

}

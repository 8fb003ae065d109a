/*
 * Builds a reusable header bar for the mail screens by inflating a fixed layout into this
 * LinearLayout and wiring its parts. The constructors read three XML attributes to set the title
 * and to decide whether the middle count area and the right-hand text start visible. Callers then
 * update the title or count through setters and register left and right click listeners, which the
 * inner click handlers forward to.
 */
package com.neusoft.snap.pingan.mail.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.AppStyleables;

/**
 * @Description 公共头部 （邮件用）
 */

public class CommonHead extends LinearLayout {

    /** 左边Linearlayout */
    private LinearLayout leftLayout;
    /** 中间标题显示的TextView */
    private TextView titleTxt;
    /** 中间数字显示的TextView */
    private TextView midNumTxt;
    /** 右边显示可点击文字的TextView */
    private TextView rightTxt;
    /** 中间数字所在的LinearLayout */
    private LinearLayout midNumLayout;
    /**
     * Both listeners stay null until setRightClick or setLeftClick is called. The click handlers
     * invoke them directly, so each must be registered before its area can be tapped.
     */
    private RightClickListener rightClickListener = null;
    private LeftClickListener leftClickListener = null;

    public CommonHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index into the CommonHead styleable array, so the index order
        // noted below must match that array's order. Missing attributes fall back to null and
        // false.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.CommonHeadAttrs.CommonHead, defStyleAttr, 0);
        // 属性下标：0 标题，1 是否显示中间数字，2 是否显示右边文字
        String title = a.getString(0);
        boolean showMidNum = a.getBoolean(1, false);
        boolean showRightTxt = a.getBoolean(2, false);
        // Recycled only after all three values are read, because a recycled TypedArray must not be
        // accessed again.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout's children to this view, which is why
        // findViewById can find them next.
        inflater.inflate(R.layout.head_common, this);
        titleTxt = (TextView) findViewById(R.id.head_common_mid_txt);
        midNumTxt = (TextView) findViewById(R.id.head_common_mid_num);
        rightTxt = (TextView) findViewById(R.id.head_common_right_txt);
        leftLayout = (LinearLayout) findViewById(R.id.head_common_left_lin);
        midNumLayout = (LinearLayout) findViewById(R.id.head_common_mid_num_lin);

        // Visibility is only switched on here; when an attribute is false, the layout's own
        // visibility setting is kept.
        if (showMidNum) {
            midNumLayout.setVisibility(View.VISIBLE);
        }
        if (showRightTxt) {
            rightTxt.setVisibility(View.VISIBLE);
        }
        titleTxt.setText(title);

        rightTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rightClickListener.onRightClick();
            }
        });
        leftLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                leftClickListener.onLeftClick();
            }
        });
    }

    public CommonHead(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonHead(Context context) {
        this(context, null);
    }

    /**
     * 设置中间列表数量
     * @param num
     */
    public void setMidNum(String num) {
        midNumTxt.setText(num);
    }

    /**
     * 获取中间列表数量值
     * @return 数量
     */
    public int getMidNum() {
        // Parses whatever text the count view shows, so it throws NumberFormatException if
        // setMidNum was given empty or non-numeric text.
        return Integer.parseInt(midNumTxt.getText().toString());
    }

    /**
     * 设置中间标题文字
     * @param txt
     */
    public void setMidTxt(String txt) {
        titleTxt.setText(txt);
    }

    /**
     * 设置中间列表数量是否显示
     * @param visible
     */
    public void setMidNumVisible(boolean visible) {
        if (visible)
            midNumLayout.setVisibility(View.VISIBLE);
        else
            midNumLayout.setVisibility(View.GONE);
    }

    /**
     * 设置右边文字点击事件
     */
    public void setRightClick(RightClickListener listener) {
        rightClickListener = listener;
    }

    /**
     * 设置左边区域点击事件
     */
    public void setLeftClick(LeftClickListener listener) {
        leftClickListener = listener;
    }

    public interface RightClickListener {
        void onRightClick();
    }

    public interface LeftClickListener {
        void onLeftClick();
    }
}

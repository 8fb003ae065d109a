/*
 * Shows one row with a label on the left and an editable text field on the right, inflated from a
 * layout into this LinearLayout. Styled attributes supply the label text and the row's background
 * color. The public methods read and change the text field's text, focusability and color.
 */
package com.neusoft.snap.pingan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.AppStyleables;

/**
 * 一条item  左边文字右边输入框
 */
public class PingAnItemView extends LinearLayout {

    private LinearLayout itemLayout;//自身控件

    private EditText rightEditText;
    private TextView leftTextView;
    
    public PingAnItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                AppStyleables.CommonHeadAttrs.PingAnItemView, defStyle, 0);
        // Attributes are read by position: index 0 is the label text, index 1 the background
        // color, defaulting to white; the array is recycled once both are read.
        String leftTxt = a.getString(0);//获取当前的leftTxt 的名称
        int bgColor= a.getColor(1, getResources().getColor(R.color.white));
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the children here, so the findViewById calls
        // below can find them.
        inflater.inflate(R.layout.pingan_item_view, this);

        leftTextView = (TextView) findViewById(R.id.pingan_item_left_txt);
        rightEditText = (EditText) findViewById(R.id.pingan_item_right_txt);
        itemLayout=(LinearLayout)findViewById(R.id.pingan_item_all);
        
        leftTextView.setText(leftTxt);
        itemLayout.setBackgroundColor(bgColor);

    }

    public PingAnItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 设置右边的文字
     * @param text
     */
    public  void  setRightText(String text){
        rightEditText.setText(text);
    }

    /**
     * 获取右边文字
     */
    public String getRightText(){
        return  rightEditText.getText().toString();
    }

    /**
     * 设置false可以取消获取焦点  同时不能输入内容
     * @param isFocusable
     */
    public void setRightTextFoc(boolean isFocusable){

        // Passing false keeps the field from taking focus, so the user cannot type into it, while
        // setRightText can still change its text.
        rightEditText.setFocusable(isFocusable);

    }


    public void setRightTextColor(int color){

        rightEditText.setTextColor(color);
    }
}

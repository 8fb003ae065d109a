/*
 * A composite button that inflates an icon, a title and a SnapColorButton into this layout and
 * styles them from XML. A title attribute sets the text when present. The background color
 * attribute, or a fixed default, is passed to the inner button's setBgColor.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * SnapIconButton button with icon and title.<p>
 * 
 * supports these attributes:
 * <table style="border-collapse:collapse;border:1px solid #000000;">
 * <tr>
 *     <td>Attribute</td>
 *     <td>Type</td>
 *     <td>Description</td>
 * </tr>
 * <tr>
 *     <td>iconButtonTitle</td>
 *     <td>String</td>
 *     <td>Title of button</td>
 * </tr>
 * 
 * <tr>
 *     <td>iconButtonBackground</td>
 *     <td>Color</td>
 *     <td>Background of button</td>
 * </tr>
 * </table>
 */
public class SnapIconButton extends RelativeLayout{
	
	private SnapColorButton colorButton;
	private ImageView iconView;
	TextView titleView;

	/**
	 * defStyle is dropped; this acts like the two-argument constructor.
	 */
	public SnapIconButton(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	public SnapIconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public SnapIconButton(Context context) {
		super(context);
		initViews(context, null);
	}
	
	private void initViews(Context context, AttributeSet attrs){
		int layoutId = R.layout.snap_icon_button;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(layoutId, this);
		
		iconView = (ImageView) findViewById(R.id.img_icon);
		titleView = (TextView) findViewById(R.id.tv_title);
		// The layout must hold a SnapColorButton with this id, or the cast throws.
		colorButton = (SnapColorButton) findViewById(R.id.colorButton);
		
		applyAttributes(context, attrs);
	}
	
	private void applyAttributes(Context context, AttributeSet attrs){
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnapIconButton);
			
			String title = a.getString(R.styleable.SnapIconButton_iconButtonTitle);
			// A missing title leaves the text from the layout.
			if (title != null) titleView.setText(title);
			
			//设置背景色
			int defaultColor = Color.parseColor("#ffffff");
			int bgColor = a.getColor(R.styleable.SnapIconButton_iconButtonBackground, defaultColor);
			// When attrs are given without a background, the default still replaces any color the
			// inner button took from its own XML; with null attrs the inner button keeps its own
			// color.
			colorButton.setBgColor(bgColor);

			a.recycle();
		}
	}

}

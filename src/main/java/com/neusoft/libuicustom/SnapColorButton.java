/*
 * A Button whose background is a state list built around a recolored layer drawable, plus a
 * separate drawable shown while disabled. Every constructor reads an optional background color,
 * falling back to a built-in default, and hands it to setBgColor, which rebuilds both drawables.
 * setEnabled then picks which of the two is the background, so the look follows later enabled
 * changes.
 */
package com.neusoft.libuicustom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class SnapColorButton extends Button{
	
	StateListDrawable stateDrawable = null;
	Drawable disabledDrawable = null;

	public SnapColorButton(Context context) {
		super(context);
		applyAttributes(context, null);
		
	}

	public SnapColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public SnapColorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SnapColorButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyAttributes(context, attrs);
	}
	
	/**
	 * With null attrs, as from the one-argument constructor, the default color is used.
	 */
	private void applyAttributes(Context context, AttributeSet attrs) {
		int bgColor = Color.parseColor("#fd9654");
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnapColorButton);
			bgColor = a.getColor(R.styleable.SnapColorButton_colorButtonBackgroundColor, bgColor);
			a.recycle();
		}
		
		setBgColor(bgColor);
	}
	
	public void setBgColor(int bgColor){
		// mutate() lets this copy be recolored without changing other users of the same resource;
		// layer 0 must be a GradientDrawable or the cast throws.
		LayerDrawable bgDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.snap_color_button_bg).mutate();
		
		GradientDrawable topDawable = (GradientDrawable)bgDrawable.getDrawable(0);//色块
		
		topDawable.setColor(bgColor);
		
		stateDrawable = new StateListDrawable();
		// Entries are tried in order and the first whose states all match wins: unpressed and
		// unfocused shows the colored drawable whether selected or not, and any pressed state
		// shows the tab background.
		stateDrawable.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed}, bgDrawable);// normal
		stateDrawable.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed}, bgDrawable);// select
		stateDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.snap_common_tab_bg));// selected_pressed
		stateDrawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.snap_common_tab_bg));// pressed
		
		// The disabled drawable does not use bgColor, so every color looks the same when disabled.
		disabledDrawable = getContext().getResources().getDrawable(R.drawable.snap_color_button_bg_disabled);
		
		//设置Enabled状态，更新背景
		setEnabled(isEnabled());
	}

	@Override
	public void setEnabled(boolean isEnable) {
		super.setEnabled(isEnable);
		
		// The whole background is swapped, rather than adding a disabled entry to stateDrawable.
		setBackgroundDrawable(isEnable ? stateDrawable : disabledDrawable);
	}
}

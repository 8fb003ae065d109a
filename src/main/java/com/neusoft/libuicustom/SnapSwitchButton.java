/*
 * A FrameLayout that shows one of two images from snap_widget_switch_button to stand for on or
 * off. The state is only which image is visible: showOpen and showClosed swap them, and isOpen
 * reads the open image's visibility. XML attributes can replace either drawable and can start the
 * switch closed.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SnapSwitchButton extends FrameLayout {

	private ImageView openImage, closeImage;

	public SnapSwitchButton(Context context) {
		this(context, null);
	}

	public SnapSwitchButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// The one-argument constructor passes a null attribute set here, which yields the default
		// for every attribute.
		TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.SnapSwitchButton);
		Drawable openImage = arr.getDrawable(R.styleable.SnapSwitchButton_switchOpenImage);
		Drawable closeImage = arr.getDrawable(R.styleable.SnapSwitchButton_switchCloseImage);
		int status = arr.getInt(R.styleable.SnapSwitchButton_switchStatus, 0);
		arr.recycle();
		LayoutInflater.from(context).inflate(R.layout.snap_widget_switch_button, this);
		this.openImage = (ImageView) findViewById(R.id.iv_switch_open);
		this.closeImage = (ImageView) findViewById(R.id.iv_switch_close);
		if (openImage != null) {
			this.openImage.setImageDrawable(openImage);
		}
		if (closeImage != null) {
			this.closeImage.setImageDrawable(closeImage);
		}
		// Only status 1 forces the closed state; any other value keeps the visibilities the
		// inflated layout defines.
		if (status==1) {
			this.showClosed();
		}
	}
	
	
	

	/**
	 * defStyle is not used.
	 */
	public SnapSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}




	public boolean isOpen() {
		return openImage.getVisibility() == View.VISIBLE;
	}

	public void setSwitchOpen(boolean open) {
		if (open) {
			this.showOpen();
		} else {
			this.showClosed();
		}
	}

	public void showOpen() {
		this.openImage.setVisibility(View.VISIBLE);
		this.closeImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * INVISIBLE rather than GONE keeps both images in the layout, so the button's size does not
	 * change when it is toggled.
	 */
	public void showClosed() {
		this.openImage.setVisibility(View.INVISIBLE);
		this.closeImage.setVisibility(View.VISIBLE);
	}
}

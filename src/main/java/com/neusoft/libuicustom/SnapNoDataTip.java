/*
 * A RelativeLayout that inflates snap_no_data_tip and shows an image with a line of text for empty
 * states. The text and image come from the android:text and android:src attributes or from setText
 * and setImage. showTip swaps in the refresh drawable, sets the text and makes the view visible.
 * Taps on the image, not on the text, go to the OnTipClickListener.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 没有数据时提示
 */
public class SnapNoDataTip extends RelativeLayout {

	private TextView tipText;
	private ImageView tipImage;
	private OnTipClickListener tipsClickListener;

	public SnapNoDataTip(Context context) {
		super(context);
		initView(context, null);
	}

	public SnapNoDataTip(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	/**
	 * The layout is inflated for both constructors, so setText, setImage and showTip find tipText
	 * and tipImage; the text and image attributes are read only when attrs is given.
	 */
	public void initView(Context context, AttributeSet attrs) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.snap_no_data_tip, this, true);
		tipImage = (ImageView) findViewById(R.id.tipImage);
		tipText = (TextView) findViewById(R.id.tipText);
		if (attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SnapNoDataTip);
			CharSequence text = arr.getText(R.styleable.SnapNoDataTip_android_text);
			if (text != null) {
				tipText.setText(text);
			}
			Drawable drawable = arr.getDrawable(R.styleable.SnapNoDataTip_android_src);
			if (drawable != null) {
				tipImage.setImageDrawable(drawable);
			}
			arr.recycle();
		}
		// The listener field is read at tap time, so setTipsClickListener works whenever it is
		// called; with no listener set, a tap does nothing.
		tipImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tipsClickListener != null) {
					tipsClickListener.onTipClick();
				}
			}
		});
	}

	public interface OnTipClickListener {
		void onTipClick();
	}

	public void setTipsClickListener(OnTipClickListener tipsClickListener) {
		this.tipsClickListener = tipsClickListener;
	}

	/**
	 * 设置提示文本
	 *
	 * @param text
	 */
	public void setText(String text) {
		tipText.setText(text);
	}

	/**
	 * 设置提示图标
	 *
	 * @param drawable
	 */
	public void setImage(Drawable drawable) {
		tipImage.setImageDrawable(drawable);
	}

	/**
	 * 显示默认提示(点击刷新)
	 */
	public void showDefaultTip(String text) {
		showTip(text);
	}

	/**
	 * 显示提示(点击刷新)
	 */
	public void showTip(String text) {
		// Replaces any image given by attribute or setImage with the refresh drawable.
		tipImage.setImageResource(R.drawable.no_data_tip_refresh);
		tipText.setText(text);
		setVisibility(VISIBLE);
	}
}

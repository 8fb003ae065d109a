/*
 * A labeled form row that inflates one of three layouts and holds a label, a text and an optional
 * right-side image. XML attributes set the texts, the right images for the enabled and disabled
 * states, clickability, enabled state, text color and divider visibility. Clicks, the clickable
 * flag and tags go to the inner view with id root rather than to this layout. setEnabled
 * re-applies the stored listener and clickable flag to that view, so setClickable and
 * setOnClickListener take effect through the current enabled state.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SnapFormRow extends RelativeLayout {

	protected View rightLayout;
	protected ImageView rightImage;
	protected TextView labelView;
	protected TextView textView;
	protected ViewGroup rootLayout;
	protected View dividerLine;
	private Drawable disabledRightDrawable = null;
	private Drawable rightDrawable = null;
	
	/**
	 * Kept so that setEnabled(true) can restore the listener after the row was disabled.
	 */
	OnClickListener clickListener = null;
	/**
	 * The wanted clickability, remembered apart from the root view because disabling forces the
	 * root to unclickable.
	 */
	private boolean rowClickable = true;

	public String getText() {
		return textView.getText().toString();
	}

	public void setText(String text) {
		textView.setText(text);
	}
	
	public void setTextColor(int color){
		textView.setTextColor(color);
	}

	public String getLabel() {
		return labelView.getText().toString();
	}

	public void setLabel(String label) {
		labelView.setText(label);
	}
	
	/**
	 * Only changes the shown image: rightDrawable stays as it was, so a later setEnabled call
	 * still hides the right layout when no image came from attributes.
	 */
	public void setRightImage(Drawable drawable) {
		rightImage.setImageDrawable(drawable);
	}
	
	/**
	 * defStyle is dropped; this acts like the two-argument constructor.
	 */
	public SnapFormRow(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	public SnapFormRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public SnapFormRow(Context context) {
		super(context);
		initViews(context, null);
	}
	
	private void inflateLayout(Context context, AttributeSet attrs){
		// The default layout is used unless formRowLayout names one of the two one-line variants;
		// any other value also keeps the default.
		int layoutId = R.layout.snap_widget_form_row;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnapFormRow);
			String layoutStr = a.getString(R.styleable.SnapFormRow_formRowLayout);
			if ("oneline_label_text".equals(layoutStr)) {
				layoutId = R.layout.snap_widget_form_row_oneline_label_text;
			}else if ("oneline_text_label".equals(layoutStr)) {
				layoutId = R.layout.snap_widget_form_row_oneline_text_label;
			}
			a.recycle();
		}
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating into this makes the layout's views children of the row, so findViewById below
		// finds them.
		inflater.inflate(layoutId, this);
	}

	private void initViews(Context context, AttributeSet attrs) {
		inflateLayout(context, attrs);
		
		// Each layout must provide these ids; the methods here use them without null checks,
		// except rootLayout in setClickable, getTag and setTag.
		rightLayout = findViewById(R.id.right_layout);
		rightImage = (ImageView) findViewById(R.id.right_image);
		labelView = (TextView) findViewById(R.id.tv_label);
		textView = (TextView) findViewById(R.id.tv_text);
		rootLayout = (ViewGroup) findViewById(R.id.root);
		dividerLine = findViewById(R.id.divider_line);

		applyAttributes(context, attrs);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnapFormRow);

			String label = a.getString(R.styleable.SnapFormRow_formRowLabel);
			labelView.setText(label);

			String text = a.getString(R.styleable.SnapFormRow_formRowText);
			textView.setText(text);
			
			// Read before setEnabled below, which uses them to choose the image or to hide the
			// right layout.
			rightDrawable = a.getDrawable(R.styleable.SnapFormRow_formRowRightImage);
			disabledRightDrawable = a.getDrawable(R.styleable.SnapFormRow_formRowRightImageDisabled);
			
			boolean clickable = a.getBoolean(R.styleable.SnapFormRow_formRowClickable, true);
			setClickable(Boolean.valueOf(clickable));
			
			boolean enable = a.getBoolean(R.styleable.SnapFormRow_formRowEnabled, true);
			setEnabled(Boolean.valueOf(enable));
			
			int textColor = a.getColor(R.styleable.SnapFormRow_fromTextColor, getResources().getColor(R.color.formrow_text));
			textView.setTextColor(textColor);
			
			
			boolean bShow = a.getBoolean(R.styleable.SnapFormRow_showDividerLine, true);
			// Only hides the divider; when the attribute is true or absent, the layout's own
			// visibility stays.
			if (!Boolean.valueOf(bShow)) {
				dividerLine.setVisibility(View.GONE);
			}

			a.recycle();
		}
	}
	
	@Override
	public void setClickable(boolean clickable) {
		rowClickable = clickable;
		// The check covers any call made before initViews has assigned rootLayout.
		if(rootLayout != null)
			rootLayout.setClickable(clickable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Without a rightDrawable the right layout is hidden in both states; when disabled, a
		// missing disabled image clears the image view.
		if (enabled) {
			if (rightDrawable != null) rightImage.setImageDrawable(rightDrawable);
			else hideRightLayout();
			rootLayout.setOnClickListener(clickListener);
			rootLayout.setClickable(rowClickable);
		}else {
			if (rightDrawable != null) rightImage.setImageDrawable(disabledRightDrawable);
			else hideRightLayout();
			rootLayout.setOnClickListener(null);
			rootLayout.setClickable(false);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener clickListener){
		// Stored rather than set on this view; setEnabled attaches it to rootLayout only while
		// enabled, so the View passed to onClick is rootLayout, not this row.
		this.clickListener = clickListener;
		
		//设置Enabled状态，更新点击事件
		setEnabled(isEnabled());
	}
	
	public void hideRightLayout(){
		rightLayout.setVisibility(View.GONE);
	}
	
	@Override
	public Object getTag() {
		// The tag is kept on rootLayout, so a click listener can read it from the view it
		// receives.
		return rootLayout != null ? rootLayout.getTag() : super.getTag();
	}
	
	@Override
	public void setTag(Object tag) {
		if (rootLayout != null) {
			rootLayout.setTag(tag);
		}else {
			super.setTag(tag);
		}
	}
	
}

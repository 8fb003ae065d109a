/*
 * A title bar that inflates snap_widget_title_bar and exposes a left area, a centre title or
 * image, a right area, a bottom line and an optional top spacer. Each side area shows either its
 * text or its image. The text setters, colour setters and right drawable setter rerun
 * updateLeftLayout or updateRightLayout, which prefer non-blank text over an image and hide the
 * area when neither is present. XML attributes are applied once at construction. The view setters
 * at the end only swap the field references that later calls act on, without changing what is
 * inflated.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SnapTitleBar extends RelativeLayout {

	protected ViewGroup root;

	protected RelativeLayout leftLayout;

	protected ImageView leftImage;

	protected TextView leftText;

	protected RelativeLayout rightLayout;

	protected ImageView rightImage;

	protected TextView rightText;

	protected TextView titleView;

	protected View bottomLine;

	protected ImageView centerImage;

	protected View headerSpace;

	/**
	 * defStyle is ignored; this delegates to the two-argument constructor.
	 */
	public SnapTitleBar(Context context,
			AttributeSet attributeSet, int defStyle) {
		this(context, attributeSet);
	}

	public SnapTitleBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.initViews(context, attributeSet);
	}

	public SnapTitleBar(Context context) {
		super(context);
		this.initViews(context, null);
	}

	/**
	 * Every child view is looked up before loadAttributes runs, because it uses them.
	 */
	private void initViews(Context context, AttributeSet attributeSet) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.snap_widget_title_bar,
				this);
		this.leftLayout = (RelativeLayout) findViewById(R.id.left_layout);
		this.leftImage = (ImageView) findViewById(R.id.left_image);
		this.leftText = (TextView) findViewById(R.id.left_text);
		this.rightLayout = (RelativeLayout) findViewById(R.id.right_layout);
		this.rightImage = (ImageView) findViewById(R.id.right_image);
		this.rightText = (TextView) findViewById(R.id.right_text);
		this.titleView = (TextView) findViewById(R.id.title);
		this.centerImage = (ImageView) findViewById(R.id.center_image);
		this.root = (ViewGroup) findViewById(R.id.root);
		this.bottomLine = findViewById(R.id.bottom_line);
		this.headerSpace = findViewById(R.id.head_space);
		loadAttributes(context, attributeSet);
	}

	/**
	 * A height of zero or less hides the spacer with GONE so it takes no space; a positive height
	 * is written into its existing layout params.
	 */
	public void setHeaderSpaceHeight(int height) {
		if (height>0) {
			this.headerSpace.setVisibility(View.VISIBLE);
			headerSpace.getLayoutParams().height = height;
		} else {
			this.headerSpace.setVisibility(View.GONE);
		}
	}

	/**
	 * Drawables are applied before the texts and colours, so the update calls inside those setters
	 * already see any image. The hide flags come last and override whatever visibility the texts
	 * and images produced; for example, a right image plus titleBarHideRightImage leaves the right
	 * area hidden.
	 */
	private void loadAttributes(final Context context, final AttributeSet attributeSet) {
		if (attributeSet != null) {
			TypedArray arr = context.obtainStyledAttributes(attributeSet,
					R.styleable.SnapTitleBar);

			String title = arr.getString(R.styleable.SnapTitleBar_titleBarTitle);
			// A missing title attribute gives null, which TextView shows as empty.
			titleView.setText(title);

			Drawable centerDrawable = arr.getDrawable(R.styleable.SnapTitleBar_titleBarCenterImage);
			if (centerDrawable!=null) {
				setCenterLayoutDrawable(centerDrawable);
			}
			Drawable leftDrawable = arr.getDrawable(R.styleable.SnapTitleBar_titleBarLeftImage);
			if (leftDrawable!=null) {
				setLeftLayoutDrawable(leftDrawable);
			}
			Drawable rightDrawable = arr.getDrawable(R.styleable.SnapTitleBar_titleBarRightImage);
			if (rightDrawable!=null) {
				setRightLayoutDrawable(rightDrawable);
			}

			setLeftLayoutText(arr.getString(R.styleable.SnapTitleBar_titleBarLeftText));

			setRightLayoutText(arr.getString(R.styleable.SnapTitleBar_titleBarRightText));

			// Both colours default to white. These setters also recompute visibility, so an area
			// with only a drawable is shown here too.
			setRightLayoutTextColor(arr.getColor(R.styleable.SnapTitleBar_titleBarRightTextColor, Color.WHITE));
			setLeftLayoutTextColor(arr.getColor(R.styleable.SnapTitleBar_titleBarLeftTextColor, Color.WHITE));

			Drawable background = arr.getDrawable(R.styleable.SnapTitleBar_titleBarBackground);
			if (background!=null) {
				root.setBackgroundDrawable(background);
			}

			Drawable lineBackground = arr.getDrawable(R.styleable.SnapTitleBar_titleBarBottomLineBackground);
			if (lineBackground!=null) {
				bottomLine.setBackgroundDrawable(lineBackground);
			}

			if (Boolean.valueOf(arr.getBoolean(R.styleable.SnapTitleBar_titleBarBottomLineHide, false))) {
				this.bottomLine.setVisibility(View.GONE);
			}
			if (arr.getBoolean(R.styleable.SnapTitleBar_titleBarHideLeftImage, false)) {
				this.hideLeftLayout();
			}

			if (arr.getBoolean(R.styleable.SnapTitleBar_titleBarHideRightImage, false)) {
				this.hideRightLayout();
			}
			arr.recycle();
		}
	}

	/**
	 * Unlike the text setters, this does not run updateLeftLayout: a drawable shows the image
	 * directly even when left text is present, and null hides the whole left area.
	 */
	public void setLeftLayoutDrawable(Drawable drawable) {
		if (drawable != null) {
			leftImage.setImageDrawable(drawable);
			this.leftImage.setVisibility(View.VISIBLE);
		} else {
			this.hideLeftLayout();
		}
	}

	/**
	 * The centre shows either the image or the title text, never both, and null brings the title
	 * back.
	 */
	public void setCenterLayoutDrawable(Drawable drawable) {
		if (drawable != null) {
			centerImage.setImageDrawable(drawable);
			this.titleView.setVisibility(View.GONE);
			this.centerImage.setVisibility(View.VISIBLE);
		} else {
			this.titleView.setVisibility(View.VISIBLE);
			this.centerImage.setVisibility(View.GONE);
		}
	}

	/**
	 * A null drawable leaves the current image in place, and updateRightLayout then decides
	 * visibility from the text and that image.
	 */
	public void setRightLayoutDrawable(Drawable drawable) {
		if (drawable != null) {
			rightImage.setImageDrawable(drawable);
		}
		updateRightLayout();
	}

	public void setRightLayoutText(String text) {
		rightText.setText(text);
		updateRightLayout();
	}

	public void setRightLayoutTextColor(int color) {
		rightText.setTextColor(color);
		updateRightLayout();
	}

	public void setLeftLayoutTextColor(int color) {
		leftText.setTextColor(color);
		updateLeftLayout();
	}

	public void setLeftLayoutText(String text) {
		leftText.setText(text);
		updateLeftLayout();
	}

	/**
	 * Hides only the TextView; the next left text or colour change runs updateLeftLayout and can
	 * show it again.
	 */
	public void hideLeftText() {
		leftText.setVisibility(View.GONE);
	}

	/**
	 * Hides the text view directly without updateRightLayout, so the right area keeps its
	 * visibility, and an image that was hidden behind the text stays hidden.
	 */
	public void clearRightText(){
		rightText.setText(""); 
		rightText.setVisibility(View.GONE);
	}
	
	/**
	 * Text counts only when it is non-blank after trimming, so " " falls through to the image
	 * check; with neither text nor image, the whole left area is hidden.
	 */
	private void updateLeftLayout() {
		String leftTextString = leftText.getText().toString();
		Drawable leftDrawable = leftImage.getDrawable();
		if (!TextUtils.isEmpty(leftTextString.trim())) {
			this.showLeftLayout();
			leftImage.setVisibility(View.GONE);
			leftText.setVisibility(View.VISIBLE);
		} else if ( leftDrawable != null) {
			this.showLeftLayout();
			leftText.setVisibility(View.GONE);
			leftImage.setVisibility(View.VISIBLE);
		} else {
			this.hideLeftLayout();
		}
	}

	/**
	 * Same rule as updateLeftLayout, applied to the right area.
	 */
	private void updateRightLayout() {
		String rightTextString = rightText.getText().toString();
		Drawable rightDrawable = rightImage.getDrawable();
		if (!TextUtils.isEmpty(rightTextString.trim())) {
			this.showRightLayout();
			rightImage.setVisibility(View.GONE);
			rightText.setVisibility(View.VISIBLE);
		} else if ( rightDrawable != null) {
			this.showRightLayout();
			rightText.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
		} else {
			this.hideRightLayout();
		}
	}

	public void hideLeftLayout() {
		leftLayout.setVisibility(View.GONE);
	}

	public void showLeftLayout() {
		leftLayout.setVisibility(View.VISIBLE);
	}

	public void hideRightLayout() {
		rightLayout.setVisibility(View.GONE);
	}

	public void showRightLayout() {
		rightLayout.setVisibility(View.VISIBLE);
	}

	public void setLeftLayoutClickListener(OnClickListener listener) {
		leftLayout.setOnClickListener(listener);
	}

	public void setRightLayoutClickListener(OnClickListener listener) {
		rightLayout.setOnClickListener(listener);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Colours the inner root view rather than this layout, the same view the titleBarBackground
	 * attribute targets.
	 */
	@Override
	public void setBackgroundColor(int color) {
		root.setBackgroundColor(color);
	}

	public void setRightLayoutEnabled(boolean enabled) {
		rightLayout.setEnabled(enabled);
	}

	public void setLeftLayoutEnabled(boolean enabled) {
		leftLayout.setEnabled(enabled);
	}

	public ImageView getLeftImage() {
		return leftImage;
	}

	/**
	 * Replaces only the field. The inflated image stays in the layout, while later setters and
	 * updateLeftLayout act on the given view instead.
	 */
	public void setLeftImage(ImageView leftImage) {
		this.leftImage = leftImage;
	}

	public RelativeLayout getLeftLayout() {
		return leftLayout;
	}

	public void setLeftLayout(RelativeLayout leftLayout) {
		this.leftLayout = leftLayout;
	}

	public TextView getLeftText() {
		return leftText;
	}

	public void setLeftText(TextView leftText) {
		this.leftText = leftText;
	}

	public ImageView getRightImage() {
		return rightImage;
	}

	public void setRightImage(ImageView rightImage) {
		this.rightImage = rightImage;
	}

	public RelativeLayout getRightLayout() {
		return rightLayout;
	}

	public void setRightLayout(RelativeLayout rightLayout) {
		this.rightLayout = rightLayout;
	}

	public TextView getRightText() {
		return rightText;
	}

	public void setRightText(TextView rightText) {
		this.rightText = rightText;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

}

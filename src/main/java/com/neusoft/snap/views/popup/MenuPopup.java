/*
 * Wraps a PopupWindow that shows an inflated menu layout below an anchor view and dims the
 * activity window while it is open. The content view is inflated in the constructor so callers can
 * wire it up before the window exists. The window is built on the first show, and dismissing it,
 * by dismiss or by touching outside, animates the window alpha back to 1.
 */
package com.neusoft.snap.views.popup;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.artnchina.njwl.R;
import com.yongchun.library.utils.ScreenUtils;

public class MenuPopup {

	/**
	 * animStyle stays 0 unless set, and 0 selects the default animation style in
	 * createPopupWindow.
	 */
	private int preferredWidth = -1, preferredHeight = -1, animStyle;
	private boolean focusable = true, dimOnShow = true, useAnimation = true;
	/**
	 * Alpha of the activity window while the menu is showing; 0.6 makes it 40 percent fainter.
	 */
	private float dimAlpha = 0.6f;
	
	private PopupWindow popupWindow;
	private View contentView;
	private Activity activity;

	public MenuPopup(Activity ctx) {
		this.activity = ctx;
		// Inflated with no parent, so its own layout params are applied only once the PopupWindow
		// holds it.
		contentView = LayoutInflater.from(this.activity).inflate(R.layout.im_menu_layout, null);
	}
	
	public View getContentView() {
		return contentView;
	}
	
	/**
	 * Also stores the new window in popupWindow, which show depends on. The window is
	 * screen-sized, and the transparent background makes outside touches dismiss it.
	 */
	private PopupWindow createPopupWindow(){
		int defaultAnimStyle = R.style.TRM_ANIM_STYLE;
		popupWindow = new PopupWindow(activity, null, R.style.TRM_ANIM_STYLE);
		popupWindow.setContentView(contentView);
		popupWindow.setWidth(ScreenUtils.getScreenWidth(activity));
		popupWindow.setHeight(ScreenUtils.getScreenHeight(activity));
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (this.useAnimation) {
			popupWindow.setAnimationStyle(this.animStyle > 0 ? this.animStyle : defaultAnimStyle);
		}
		
		// Runs for every dismissal, including outside touches, so the dimming is always undone,
		// fading from dimAlpha to 1.0 over 160 ms.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (dimOnShow) {
					animateAlpha(dimAlpha, 1.0f, 160);
				}
			}
		});
		return popupWindow;
	}

	/**
	 * 显示在下方
	 * @param view
	 */
	public MenuPopup show(View view, int xOffset, int yOffset) {
		// The window is built on first use and then kept for later shows.
		if (null == this.popupWindow) {
			createPopupWindow();
		}
		// Guards against showing twice, which would also start a second dimming animation.
		if (!this.popupWindow.isShowing()) {
			popupWindow.showAsDropDown(view, xOffset, yOffset);
			if (dimOnShow) {
				animateAlpha(1.0f, dimAlpha, 160);
			}
		}
		return this;
	}
	
	/**
	 * Changes the alpha of the whole activity window, not of the popup, writing the attributes
	 * back on each frame. Example: from 1.0 to 0.6 over 160 ms, the window is about 0.8 after 80
	 * ms.
	 */
	private void animateAlpha(float fromAlpha, float toAlpha, int duration) {
		final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		ValueAnimator animator = ValueAnimator.ofFloat(fromAlpha, toAlpha);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				params.alpha = (Float) animation.getAnimatedValue();
				activity.getWindow().setAttributes(params);
			}
		});
		animator.start();
	}
	
	/**
	 * Does nothing if the window was never built or is already hidden. Otherwise the dismiss
	 * listener restores the alpha.
	 */
	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}

/*
 * Marker type for ViewPager page-change listeners; it adds no methods.
 */
package com.neusoft.libuicustom.viewpageindicator;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
	
}

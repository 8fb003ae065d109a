/*
 * Supplies an icon drawable resource id for each indicator page position.
 */
package com.neusoft.libuicustom.viewpageindicator;

public interface IndicatorIconProvider {


	int getIconResId(int position);

}

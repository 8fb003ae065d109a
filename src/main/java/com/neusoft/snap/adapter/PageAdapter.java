/*
 * Shows a fixed list of prebuilt page views in a ViewPager. instantiateItem adds the view at a
 * position to the container and returns that same view as the page key, which isViewFromObject
 * compares by identity and destroyItem removes.
 */
package com.neusoft.snap.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of a ViewPager given as ready-made views, one page per view in list order.
 */
public class PageAdapter extends PagerAdapter {

	private List<View> pageViews;

	public PageAdapter(List<View> pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pageViews.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

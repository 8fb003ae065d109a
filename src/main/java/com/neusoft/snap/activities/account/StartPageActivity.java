/*
 * Shows a three-page intro pager with one dot indicator per page; the disabled dot marks the
 * current page. Tapping a dot and swiping both go through selectIndicator, which keeps currentPage
 * and the dot states in step. The button on the last page writes start=false to the
 * "neusoft-start" preferences, opens the main tab with the extra start=true, and closes the intro.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.adapter.PageAdapter;
import com.neusoft.snap.activities.MainTabActivity;

import java.util.ArrayList;
import java.util.List;

public class StartPageActivity extends NmafFragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager viewPager;
	List<View> pageViews;
	private ImageView[] indicators;
	/**
	 * Must equal both the number of pages added in onCreate and the number of dot children in
	 * R.id.ll.
	 */
	private int pageCount = 3;
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_pager_layout);
		viewPager = (ViewPager) findViewById(R.id.startpageviewpager);
		pageViews = new ArrayList<View>();
		pageViews.add(getLayoutInflater().inflate(R.layout.start_page1, null));
		pageViews.add(getLayoutInflater().inflate(R.layout.start_page2, null));
		View v3 = getLayoutInflater().inflate(R.layout.start_page3, null);
		TextView to_main_Btn = (TextView) v3.findViewById(R.id.start_btn);
		to_main_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSharedPreferences("neusoft-start", MODE_PRIVATE)
						.edit().putBoolean("start", false).apply();
				startActivity(new Intent()
						.putExtra("start", true)
						.setClass(StartPageActivity.this, MainTabActivity.class));
				finish();
			}
		});
		pageViews.add(v3);
		viewPager.setAdapter(new PageAdapter(pageViews));
		viewPager.setOnPageChangeListener(this);
		initIndicators();
	}

	private void initIndicators() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll);
		indicators = new ImageView[pageCount];
		for (int i = 0; i < pageCount; i++) {
			// Takes the first pageCount children of R.id.ll as the dots, so they must be
			// ImageViews in page order.
			indicators[i] = (ImageView) linearLayout.getChildAt(i);
			indicators[i].setEnabled(true);
			indicators[i].setOnClickListener(this);
			// The index is stored as the tag and read back in onClick.
			indicators[i].setTag(Integer.valueOf(i));
		}
		currentPage = 0;
		indicators[currentPage].setEnabled(false);
	}

	private void goToPage(int pageIndex) {
		if (pageIndex < 0 || pageIndex >= pageCount)
			return;
		viewPager.setCurrentItem(pageIndex);
	}

	private void selectIndicator(int pageIndex) {
		if (pageIndex < 0 || pageIndex > pageCount - 1)
			return;
		// Ignoring a repeat selection keeps the current dot from being enabled again by the next
		// line.
		if (currentPage == pageIndex)
			return;
		indicators[pageIndex].setEnabled(false);
		indicators[currentPage].setEnabled(true);
		currentPage = pageIndex;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// setCurrentItem can also fire onPageSelected, so selectIndicator may run twice for one
		// tap; the equality check makes the second call do nothing.
		goToPage(position);
		selectIndicator(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		selectIndicator(position);
	}
}

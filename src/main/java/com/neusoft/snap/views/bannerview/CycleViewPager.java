/*
 * Wraps any PagerAdapter so the pager can loop endlessly, by adding a copy of the last page in
 * front and a copy of the first page at the end. LoopPagerAdapter maps pager positions to real
 * positions and forwards calls to the wrapped adapter. PageChangeForwarder wraps the listener set
 * by the caller, records the selected position, and jumps without animation from a copy page to
 * the matching real page once scrolling stops. setAdapter starts on position 1, the first real
 * page.
 */
package com.neusoft.snap.views.bannerview;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自定义的ViewPager，可用于实现循环滚动
 */
public class CycleViewPager extends ViewPager {

    /**
     * Set only by setAdapter; the forwarder reads its count to find the two copy pages.
     */
    private LoopPagerAdapter loopAdapter;

    public CycleViewPager(Context context) {
        super(context);
        // Installs a forwarder with no delegate so that looping works even if the caller never
        // sets a listener.
        this.setOnPageChangeListener(null);
    }

    public CycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnPageChangeListener(null);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Example: a wrapped adapter with 3 pages gives a loop count of 5, positions 0 to 4, where
        // 0 shows page 2 and 4 shows page 0.
        loopAdapter = new LoopPagerAdapter(adapter);
        super.setAdapter(loopAdapter);
        // Position 0 is the copy of the last page, so the first real page is shown at 1.
        setCurrentItem(1);
    }

    /**
     * 设置页面切换监听器
     */
    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Every listener, including null, is wrapped, so a later call replaces the earlier
        // forwarder and its delegate.
        super.setOnPageChangeListener(new PageChangeForwarder(listener));
    }

    /**
     * 包装页面切换监听器
     */
    private class PageChangeForwarder implements OnPageChangeListener {

        private OnPageChangeListener delegate;
        /**
         * Last position passed to onPageSelected, in loop positions; checked once the pager
         * settles.
         */
        private int currentPosition;

        public PageChangeForwarder(OnPageChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegate != null) {
                delegate.onPageScrollStateChanged(state);
            }
            // The jump waits for IDLE so it does not break a running swipe or settle animation.
            // With a loop count of 5, resting on 4 moves to 1 and resting on 0 moves to 3, both
            // showing the same page as the copy.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (currentPosition == loopAdapter.getCount() - 1) {
                    setCurrentItem(1, false);
                } else if (currentPosition == 0) {
                    setCurrentItem(loopAdapter.getCount() - 2, false);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (delegate != null) {
                delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Stored before the delegate is called, so it is current when the scroll state later
            // turns idle.
            currentPosition = position;
            if (delegate != null) {
                delegate.onPageSelected(position);
            }
        }

    }

    /**
     * 循环轮播包装器
     */
    private class LoopPagerAdapter extends PagerAdapter {

        private PagerAdapter wrappedAdapter;

        public LoopPagerAdapter(PagerAdapter wrappedAdapter) {
            super();
            this.wrappedAdapter = wrappedAdapter;
            // Passes changes in the wrapped data on, so the pager sees the new count, which is two
            // more than the wrapped count.
            this.wrappedAdapter.registerDataSetObserver(new DataSetObserver() {

                @Override
                public void onChanged() {
                    LoopPagerAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    LoopPagerAdapter.this.notifyDataSetChanged();
                }

            });
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            wrappedAdapter.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            int count = wrappedAdapter.getCount();
            // An empty adapter stays empty instead of showing two copy pages with nothing to copy.
            return count == 0 ? 0 : count + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return wrappedAdapter.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps loop positions to real ones: 0 gives the last index, count + 1 gives 0, and any
            // other position p gives p - 1. With 3 pages, 1, 2 and 3 map to 0, 1 and 2.
            int newPosition = position;
            if (position == 0) {
                newPosition = wrappedAdapter.getCount() - 1;
            } else if (position == wrappedAdapter.getCount() + 1) {
                newPosition = 0;
            } else {
                newPosition = position - 1;
            }

            return wrappedAdapter.instantiateItem(container, newPosition);
        }

    }

}

package com.neusoft.libuicustom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**HackyViewPager
 * ViewPager that catches the IllegalArgumentException thrown from
 * onInterceptTouchEvent and does not intercept the event in that case.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	 boolean b = false;
         try {
             b = super.onInterceptTouchEvent(ev);
         } catch (IllegalArgumentException e) {
             e.printStackTrace();
         }
         return b;
    }
}

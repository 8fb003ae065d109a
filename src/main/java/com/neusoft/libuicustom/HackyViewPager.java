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

    private boolean isLocked;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A locked pager keeps its page: it takes no swipes.
     */
    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !isLocked && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	 if (isLocked) {
    	     return false;
    	 }
    	 boolean intercepted = false;
         try {
             intercepted = super.onInterceptTouchEvent(ev);
         } catch (IllegalArgumentException e) {
             e.printStackTrace();
         }
         return intercepted;
    }
}

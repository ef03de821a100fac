package com.qualaro.android.booket.customviews;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores all touches, so pages change only through code.
 */
public class NonSwipeViewPager extends ViewPager {
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	/**
	 * Passes null as the context to the superclass constructor.
	 */
	protected NonSwipeViewPager() {
		super(null);
	}
}

/*
 * A ViewPager that ignores touch input, so its pages change only when code selects them.
 */
package com.qualaro.android.booket.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeViewPager extends ViewPager {
	/**
	 * Returning false from both touch handlers leaves touches unclaimed, so swipes do not move the
	 * pages.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	public NonSwipeViewPager(Context context) {
		super(context);
	}
	
	public NonSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

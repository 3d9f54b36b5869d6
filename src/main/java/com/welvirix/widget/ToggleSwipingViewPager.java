/*
 * A ViewPager whose swipe paging can be switched on and off at runtime. While the allowSwiping
 * flag is false, both touch handling and touch interception return false, so touches pass through
 * without paging.
 */
package com.welvirix.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class ToggleSwipingViewPager extends ViewPager {

	private boolean allowSwiping = true;
	private static final String LOGTAG = ToggleSwipingViewPager.class
			.getSimpleName();

	public ToggleSwipingViewPager(Context context) {
		super(context);
	}

	public ToggleSwipingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAllowSwiping(boolean allowSwiping) {
		this.allowSwiping = allowSwiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (allowSwiping) {
			return super.onTouchEvent(ev);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			if (allowSwiping) {
				return super.onInterceptTouchEvent(ev);
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException thrown by the superclass's interception is logged and
			// swallowed, and the event is reported as not intercepted.
			Log.e(LOGTAG, "Issue with lightbox library", e);
		}
		return false;
	}

}

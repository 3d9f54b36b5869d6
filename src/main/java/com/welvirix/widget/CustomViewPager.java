package com.welvirix.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that leaves a gesture to one child of its pages. A gesture whose down event lands on
 * the view with the id set by setChildId is never intercepted, so the pages do not swipe under
 * it. Other gestures page as usual.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * 0 until setChildId is called, and no view has id 0.
	 */
	private int childId = 0;
	/**
	 * Decided on each down event and kept until the next one.
	 */
	private boolean touchOnChild = false;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildId(int childId) {
		this.childId = childId;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchOnChild = isOnChild(ev.getRawX(), ev.getRawY());
		}
		if (touchOnChild) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Looks the child up in each page. Only the page on screen can hold the touched point, since
	 * the others lie outside the pager.
	 */
	private boolean isOnChild(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i).findViewById(childId);
			if (child != null && child.isShown() && inRegion(x, y, child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares screen coordinates; a point on the left or top edge is inside.
	 */
	private static boolean inRegion(float x, float y, View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return x >= location[0] && x < location[0] + v.getWidth()
				&& y >= location[1] && y < location[1] + v.getHeight();
	}
}

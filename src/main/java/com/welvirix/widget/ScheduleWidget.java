/*
 * Shows a large square board card with two tabs: a day-by-day schedule pager and a VOD pager. Tab
 * views tagged "schedule" and "vod" switch between them. init inflates the layout, wires the tabs,
 * hides the VOD pager and builds a SchedulePageAdapter on the main board's child fragment manager,
 * opening on the adapter's today page. Left and right buttons step one page without animation.
 * tabClicked holds the chosen tab and setTabVisible makes the panels match it. scrollToToday
 * returns to the schedule tab if needed, moves to today's page and asks that day's fragment to
 * scroll to its live entry.
 */
package com.welvirix.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.adapter.viewpager.SchedulePageAdapter;
import com.welvirix.tablet.fragment.ScheduleDayFragment;
import com.viewpagerindicator.TabPageIndicator;

public class ScheduleWidget extends BoardWidget {

	CustomViewPager pager;
	TabPageIndicator indicator;
	
	ImageButton pageLeft;
	ImageButton pageRight;
	View cardFront;
	View cardBack;
	
	private View vodPager;
	
	private RelativeLayout scheduleDayStuff;
	
	/**
	 * Either TAB_SCHEDULE or TAB_VOD; setTabVisible reads it to decide which panel shows.
	 */
	public int tabClicked = TAB_SCHEDULE;


	private static final String LOGTAG = ScheduleWidget.class.getSimpleName();
	public static final int TAB_SCHEDULE = 0x0;
	public static final int TAB_VOD = 0x1;

	public ScheduleWidget(Context context) {
		super(context);
		mContext = context;

		init(null, 0);
	}

	public ScheduleWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs, 0);
	}

	public ScheduleWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs, defStyle);
	}

	
	private final OnClickListener switchTab = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tab views carry string tags; a tag other than "schedule" or "vod" leaves
			// tabClicked unchanged, and setTabVisible still runs.
			String tag =(String) v.getTag();
			if (tag.equals("schedule")) tabClicked = TAB_SCHEDULE;
			else if (tag.equals("vod")) tabClicked = TAB_VOD;
			setTabVisible();
		}
	};
	
	
	
	/**
	 * Swaps the two panels only when the schedule area is not already in the target state, so
	 * tapping the active tab again changes nothing; any exception is swallowed.
	 */
	private void setTabVisible() {
		try {
		switch (tabClicked) {
			case TAB_SCHEDULE:
				if (scheduleDayStuff.getVisibility() != View.VISIBLE) {
					scheduleDayStuff.setVisibility(View.VISIBLE);
					// INVISIBLE rather than GONE keeps each hidden panel's space in the layout.
					vodPager.setVisibility(View.INVISIBLE);
				}
				break;
			case TAB_VOD:
				if (scheduleDayStuff.getVisibility() != View.INVISIBLE) {
					scheduleDayStuff.setVisibility(View.INVISIBLE);
					vodPager.setVisibility(View.VISIBLE);
				}
				break;
			}
		} catch (Exception e){};
	}
	
	
	public void scrollToToday () {
		// The pager's adapter must still be the SchedulePageAdapter set in init for this cast.
		int todayIndex = ((SchedulePageAdapter)pager.getAdapter()).getTodayIndex();

			// Only the INVISIBLE state set by the VOD tab triggers the switch back to the
			// schedule.
			if (scheduleDayStuff.getVisibility() == View.INVISIBLE) {
				tabClicked = TAB_SCHEDULE;
				setTabVisible();
			}
		
		
		if (pager.getCurrentItem() != todayIndex){
			pager.setCurrentItem(todayIndex, false);
		}
		
		try {
			// instantiateItem is used to get the fragment at today's page; any failure, such as a
			// page of another type, is printed and the scroll to live is skipped.
			ScheduleDayFragment f = (ScheduleDayFragment) pager.getAdapter().instantiateItem(pager, todayIndex);
			f.scrollToLive(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}

	private void init(AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if( inflater != null) {
			view = inflater.inflate(R.layout.schedule_widget, null);

			indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
			pager = (CustomViewPager) view.findViewById(R.id.pager);
			cardFront = view.findViewById(R.id.front);
			cardBack = view.findViewById(R.id.back);
			pageLeft = (ImageButton)  view.findViewById(R.id.pageLeft);
			pageRight = (ImageButton)  view.findViewById(R.id.pageRight);
			
			TextView scheduleTab =  (TextView) view.findViewById(R.id.tvScheduleTab);
			TextView vodTab =  (TextView) view.findViewById(R.id.tvVODTab);
			vodPager= view.findViewById(R.id.cvpVODPager);
			scheduleDayStuff = (RelativeLayout) view.findViewById(R.id.rlScheduleStuff);
			
			vodTab.setOnClickListener(switchTab);
			scheduleTab.setOnClickListener(switchTab);
			
		}
		
		// The VOD pager starts GONE, so the card first shows the schedule panel.
		vodPager.setVisibility(View.GONE);

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.BoardItemView, defStyle, 0);
		size = a.getInt(R.styleable.BoardItemView_size, CARD_SIZE_LARGE_SQUARE);
		pager.setChildId(R.id.horiz_scroll);
		// getFragmentManager returns null when the context is not a MainActivity3.
		pager.setAdapter(new SchedulePageAdapter(getFragmentManager(),  mContext));
		indicator.setViewPager(pager);
		int todayIndex = ((SchedulePageAdapter)pager.getAdapter()).getTodayIndex();
		// Opens on today's page as computed by the adapter.
		pager.setCurrentItem(todayIndex);
		
		pageLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first page, so the index never goes below 0.
				if( pager.getCurrentItem() > 0 ) {
					pager.setCurrentItem(pager.getCurrentItem()-1, false);
				}
				
			}
		});
		
		pageRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( pager.getCurrentItem() < pager.getAdapter().getCount() ) {
					pager.setCurrentItem(pager.getCurrentItem()+1, false);
				}
			}
		});
		
		setFocusable(true);
		setClickable(true);
		addView(view);

		a.recycle();
	}


	/**
	 * The cast of mContext only serves as a type test; on success the manager comes from the
	 * static MainActivity3.board, which must already exist.
	 */
	private FragmentManager getFragmentManager() {
		FragmentManager manager = null;
		try {
			MainActivity3 activity = (MainActivity3) mContext;
			manager = MainActivity3.board.getChildFragmentManager();
		} catch( ClassCastException e) {
			/** context is not the main activity, so no fragment manager is returned */

		}
		return manager;
	}


	@Override
	public int getSize() {
		return this.size;
	}

	@Override
	public void setSize(int size) {
		this.size = size;
		// A missing layout or a failure in makeLayoutParams is printed, and the new size is kept
		// anyway.
		try {
			setLayoutParams(makeLayoutParams(getLayoutParams()));
		} catch( Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setMode(int mode) {
		super.setMode(mode);
	}

	@Override
	public void flipView(boolean back) {
		super.flipView(back);

		// A fully opaque front means the front is showing, so it turns out left and the back turns
		// in; any other alpha runs the reverse right-hand flip.
		if( cardFront.getAlpha() == 1f ) {
			Animator frontAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_left_out);
			Animator backAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_left_in);

			frontAnimator.setTarget(cardFront);
			backAnimator.setTarget(cardBack);

			frontAnimator.start();
			backAnimator.start();
		}
		else {
			Animator frontAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_right_in);
			Animator backAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_right_out);

			frontAnimator.setTarget(cardFront);
			backAnimator.setTarget(cardBack);

			frontAnimator.start();
			backAnimator.start();
		}
	}

}

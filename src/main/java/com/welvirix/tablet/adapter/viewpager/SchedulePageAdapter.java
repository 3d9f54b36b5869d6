/*
 * Pages a schedule over fifteen days, from seven days before today to seven days after. Each page
 * is a ScheduleDayFragment given its day offset. Titles read "Today" and "Yesterday" for offsets 0
 * and -1 and a formatted date name otherwise.
 */
package com.welvirix.tablet.adapter.viewpager;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.welvirix.tablet.fragment.ScheduleDayFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import util.android.util.DateUtils;

public class SchedulePageAdapter extends FragmentStatePagerAdapter {
    /**
     * Day offsets by page index; index 7 holds 0, so today sits in the middle.
     */
    private static final Integer CONTENT[] = new Integer[]{-7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4,5,6,7};
    private List<ScheduleDayFragment> mList;

    public SchedulePageAdapter(FragmentManager fragmentManager,Context context) {
        super(fragmentManager);
        mList = new ArrayList<ScheduleDayFragment>(15);
        for (int i = 0; i < CONTENT.length; i++) {
            // Inserting null at the front fifteen times gives a list of size 15, so set() in
            // getItem finds every index already present.
            mList.add(0, null);
        }
    }

    @Override
    public String getPageTitle(int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());

        // E.g. position 9 maps to offset 2, so the title is the formatted name of the day after
        // tomorrow.
        calendar.setTime(DateUtils.getTodayPlus(CONTENT[position]));
        return CONTENT[position] == 0 ? "Today" : (CONTENT[position] == -1 ? "Yesterday" : DateUtils.formatDateName(calendar.getTime()));
    }

    @Override
    public int getCount() {
        return CONTENT != null ? CONTENT.length : 0;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // Each call replaces the stored fragment for that slot with a new one.
        mList.set(position, ScheduleDayFragment.newInstance(CONTENT[position]));
        return mList.get(position);
    }

    /**
     * Finds the index whose offset is 0, which is 7 for this table; returns 0 if no entry matches.
     */
    public int getTodayIndex(){
        for (int i = 0; i < CONTENT.length; i++) {
            if (CONTENT[i]==0) {
                return i;
            }
        }
        return 0;
    }
}

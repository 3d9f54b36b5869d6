/*
 * Supplies a ViewPager with two board pages. Each page is built by BoardFragment.newInstance with
 * the same label that getPageTitle returns for that position. Each getItem call makes a new
 * fragment and keeps the latest one for its position in a static field, which all adapter
 * instances share. Because getItemPosition answers POSITION_NONE, every notifyDataSetChanged makes
 * the pager drop both pages and re-create them.
 */
package com.welvirix.tablet.adapter.viewpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.welvirix.tablet.fragment.BoardFragment;

public class BoardFragmentPagerAdapter extends FragmentStatePagerAdapter{
    Context context;

    static Fragment  mUserBoard;
    static Fragment  mISDBoard;

    public BoardFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context=context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            mUserBoard = BoardFragment.newInstance("My Board");
            return mUserBoard;
        }else if (position == 1) {
            mISDBoard = BoardFragment.newInstance("Ideal World Board");
            return mISDBoard;
        }
        // Reached only for positions other than 0 and 1, which getCount's value of 2 keeps the
        // pager from requesting.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position){
            case 0:
                title  = "My Board";
                break;
            case 1:
                title  = "Ideal World Board";
                break;
            default:
                title="";
                break;
        }
        return title;
    }

    @Override
    public int getItemPosition(Object object) {
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        return 2;
    }
}

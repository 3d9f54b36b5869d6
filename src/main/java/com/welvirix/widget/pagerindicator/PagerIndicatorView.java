package com.welvirix.widget.pagerindicator;

import android.view.View;
import android.view.ViewGroup;

/**
 * Implemented by the pager adapter. ImageIndicator calls it once per page, in page order, whenever
 * it rebuilds its items.
 */
public interface PagerIndicatorView {

    /**
     * This gets the view for the PagerIndicator item with respect to the position.
     * @param position The position of the item related to the adapter.
     * @param parent The parent viewgroup that would hold the indicator view.
     * @return The view to add into the indicator containing group.
     */
    public View getIndicatorView(int position, ViewGroup parent);

}

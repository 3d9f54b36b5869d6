package com.welvirix.widget.pagerindicator;

import android.view.View;

/**
 * Callbacks from ImageIndicator. In transitionState, nextView is null while scrolling on the last
 * page, and proportion grows from 0 towards 1 as the pager moves towards the next page.
 */
public interface PagerItemStateChangeListener {

    /**
     * This is called when a position is changing from one to the other.
     *
     * @param previousView The previous view that was selected.
     * @param nextView The view that is the next selected.
     * @param proportion The proportion of previousView to nextView where 0 is totally previousView.
     */
    public void transitionState(View previousView, View nextView, float proportion);

    /**
     * This is called when a new position is selected.
     *
     * @param selectedView The view that was selected.
     */
    public void selectedState(View selectedView);

    /**
     * This is called when a previous position is changed to unselected.
     *
     * @param unselectedView The view that was an unselected view.
     */
    public void unselectedState(View unselectedView);
}

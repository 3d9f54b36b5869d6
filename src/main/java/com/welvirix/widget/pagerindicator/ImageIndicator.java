/*
 * A horizontally scrolling strip of indicator views kept in step with a ViewPager. Binding a pager
 * asks its adapter, which must implement PagerIndicatorView, for one view per page, tags each view
 * with its page index and adds it to a single horizontal LinearLayout. Pager scroll offsets and
 * selection changes update those views and the optional PagerItemStateChangeListener, and clicking
 * a view moves the pager to its page. The listener should be set before setViewPager, because
 * binding selects page 0 straight away.
 */
package com.welvirix.widget.pagerindicator;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ImageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener,
        View.OnClickListener
{

    private static final String LOGTAG = ImageIndicator.class.getSimpleName();
    private ViewPager viewPager;
    /**
     * -1 means nothing is selected yet. getChildAt returns null for it, so the first selection has
     * no previous view to unselect.
     */
    private int currentPosition = -1;
    private final LinearLayout mainChild;

    protected PagerItemStateChangeListener itemStateChangeListener;

    public ImageIndicator(Context context) {
        this(context, null);
    }
    public ImageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageIndicator(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        mainChild = new LinearLayout(context);
        mainChild.setOrientation(LinearLayout.HORIZONTAL);
        final ViewGroup.LayoutParams currentParams = mainChild.getLayoutParams();
        final ViewGroup.LayoutParams basicparam = currentParams == null ? new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) : currentParams;
        basicparam.width = LayoutParams.WRAP_CONTENT;
        // 110dp converted to pixels
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: for example, density 1.5 gives 110 * 1.5 + 0.5 = 165.5,
        // which truncates to 165.
        final int pixels = (int) (110 * scale + 0.5f);
        basicparam.height = pixels;
        mainChild.setGravity(Gravity.CENTER);
        mainChild.setPadding(0,0,0,6);
        mainChild.setLayoutParams(basicparam);
        addView(mainChild);
    }

    public void setViewPager(ViewPager viewPager){
        if(viewPager.getAdapter() == null){
            throw new IllegalStateException("Adapter must have been set before adding indicator");
        }
        if(!(viewPager.getAdapter() instanceof PagerIndicatorView)){
            throw new IllegalArgumentException("Adapter must implement PagerIndicatorView");
        }
        if(itemStateChangeListener == null){
            Log.e(LOGTAG, "PagerItemStateChangeListener has not been set, may cause issues.");
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        createDrawableItems();
        viewPager.setCurrentItem(0);
        // Also called directly, so item 0 is marked selected and the listener is notified even if
        // the pager reports no change.
        onPageSelected(0);
    }

    public void setPagerItemStateChangeListener(PagerItemStateChangeListener itemStateChangeListener){
        this.itemStateChangeListener = itemStateChangeListener;
    }

    protected void createDrawableItems(){
        // Views from an earlier binding are removed first, so rebinding does not duplicate items.
        mainChild.removeAllViews();
        for(int i=0; i<viewPager.getAdapter().getCount(); ++i){
            final View view = ((PagerIndicatorView)viewPager.getAdapter()).getIndicatorView(i, mainChild);
            view.setTag(i);
            view.setOnClickListener(this);
            mainChild.addView(view);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels) {
        // On the last page, position + 1 has no child, so nextView is null and the listener must
        // allow for it.
        View currentView = mainChild.getChildAt(position);
        View nextView = mainChild.getChildAt(position + 1);

        if(itemStateChangeListener != null){
            itemStateChangeListener.transitionState(currentView, nextView, positionOffset);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        View previousSelected = mainChild.getChildAt(currentPosition);
        if(previousSelected != null){
            previousSelected.setSelected(false);
            if(itemStateChangeListener != null){
                itemStateChangeListener.unselectedState(previousSelected);
            }
        }
        currentPosition = position;
        View nowSelected = mainChild.getChildAt(position);

        // Thrown when the pager's position has no indicator view. For example, this happens if the
        // adapter's count grew after the items were built, since they are built only in
        // setViewPager.
        if(nowSelected == null){
            throw new IllegalStateException("There is no item in indicator for position: " + position);
        }
        scrollToItem(nowSelected);
        nowSelected.setSelected(true);
        if(itemStateChangeListener != null){
            itemStateChangeListener.selectedState(nowSelected);
        }
    }

    private void scrollToItem(View view){
        Rect scrollBounds = new Rect();

        mainChild.getHitRect(scrollBounds);

        // The rect is only an out parameter: getLocalVisibleRect overwrites it and returns false
        // only when no part of the view is visible. A partly visible item is left alone, and a
        // hidden one is scrolled so its left edge sits at the start.
        if (!view.getLocalVisibleRect(scrollBounds)) {
            this.scrollTo(view.getLeft(), 0);
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is the page index set in createDrawableItems.
        int position = (Integer)view.getTag();
        viewPager.setCurrentItem(position);
    }
}

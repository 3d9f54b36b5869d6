/*
 * Shows a list of lightbox items in a swipeable pager inside a window narrower than the screen,
 * starting at a chosen page. newInstance packs the start position and list into intent extras, and
 * onCreate reads them back, builds the pager adapter and links the indicator to the pager. A video
 * callback turns swiping off while a video plays and back on when it stops. A page listener tracks
 * currentPosition, so the fragment being left loses focus and the newly selected one gains it.
 */
package com.welvirix.tablet.activity.lightbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvirix.R;
import com.welvirix.model.lightbox.LightBoxItem;
import com.welvirix.tablet.adapter.viewpager.LightBoxPagerAdapter;
import com.welvirix.tablet.fragment.lightbox.FocusableFragment;
import com.welvirix.widget.ToggleSwipingViewPager;
import com.welvirix.widget.pagerindicator.ImageIndicator;

import java.io.Serializable;
import java.util.List;

public class LightBoxActivity extends FragmentActivity {

    /**
     * Extra keys written by newInstance and read back in onCreate; both sides must use the same
     * keys.
     */
    private static final String INITIAL_POSITION = "initial_position";
    private static final String IMAGE_URLS = "image_urls";
    private List<LightBoxItem> imageUrls;
    /**
     * Index of the page last selected; onPageSelected uses it to find the fragment that should
     * lose focus.
     */
    private int currentPosition;
    /**
     * Request code passed to startActivityForResult, and also set as this activity's result code
     * in onCreate.
     */
    public final static int LIGHT_BOX_RESULT = 69;

    public static void newInstance(Context context, int initialPosition, List<LightBoxItem> imageUrls) {
        Intent intent = new Intent(context, LightBoxActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(INITIAL_POSITION, initialPosition);
        // The cast only works if the caller's list is Serializable at runtime, such as an
        // ArrayList; otherwise a ClassCastException is thrown here.
        bundle.putSerializable(IMAGE_URLS, (Serializable) imageUrls);
        intent.putExtras(bundle);
        // Started for a result from an activity, so that LIGHT_BOX_RESULT reaches it.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, LIGHT_BOX_RESULT);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so closing by the button or by back still returns LIGHT_BOX_RESULT to the
        // caller.
        setResult(LIGHT_BOX_RESULT);

        // Window is 80% of screen width, so 1280 px gives 1024 px.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);

        setContentView(R.layout.activity_light_box);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        Bundle extras = getIntent().getExtras();
        // Expects the extras that newInstance adds; if the activity is started without them,
        // extras is null.
        imageUrls = (List<LightBoxItem>) extras.get(IMAGE_URLS);
        currentPosition = extras.getInt(INITIAL_POSITION, 0);

        ImageView closeButton = (ImageView) findViewById(R.id.imageView13);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ImageIndicator indicator = (ImageIndicator) findViewById(R.id.indicator);
        final ToggleSwipingViewPager pager = (ToggleSwipingViewPager) findViewById(R.id.pager);
        final LightBoxPagerAdapter adapter = new LightBoxPagerAdapter(this, getSupportFragmentManager(), new OnVideoPlayCallback() {
            @Override
            public void onPlay() {
                // Swiping is locked while a video plays, so a drag cannot change the page during
                // playback.
                pager.setAllowSwiping(false);
            }

            @Override
            public void onStop() {
                pager.setAllowSwiping(true);

            }
        }, imageUrls);

        pager.setAdapter(adapter);
        indicator.setPagerItemStateChangeListener(adapter);
        indicator.setViewPager(pager);
        // After setViewPager, which turns to the first page, and before the page listener is added;
        // currentPosition already equals it, so no focus change fires for the first page.
        pager.setCurrentItem(currentPosition);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Reselecting the same page is ignored. For example, moving from page 2 to page 3
                // unfocuses fragment 2, focuses fragment 3, then stores 3.
                if (currentPosition != position) {
                    FocusableFragment currentFragment = adapter.getFragment(currentPosition);
                    // getFragment can return null, so each focus call is guarded.
                    if (currentFragment != null) {
                        currentFragment.onFocusChange(false);
                    }
                    currentFragment = adapter.getFragment(position);
                    if (currentFragment != null) {
                        currentFragment.onFocusChange(true);
                    }
                    currentPosition = position;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }


}

package com.welvirix.tablet.activity.lightbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.welvirix.R;
import com.welvirix.ShopTest;
import com.welvirix.model.Product;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.adapter.viewpager.LightBoxPagerAdapter;
import com.welvirix.widget.ProductWidget;
import com.welvirix.widget.ToggleSwipingViewPager;
import com.welvirix.widget.pagerindicator.ImageIndicator;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

/** Job 13: the product media lightbox, opened from the product card. */
@RunWith(RobolectricTestRunner.class)
public class LightBoxTest extends ShopTest {

    @Test
    public void openedOnAnImageItPagesToTheVideoWhichLocksSwipingWhileItPlays() throws Exception {
        MainActivity3 main = startMain();
        ProductWidget card = MainActivity3.board.productWidget;
        // 204512 has one video and three images: the card lists the video first.
        MainActivity3.board.setProduct(new Gson().fromJson("{\"itemcode\":204512}", Product.class));
        LinearLayout thumbnails = (LinearLayout) card.findViewById(R.id.listImageView);
        waitFor(() -> thumbnails.getChildCount() == 4 && card.findViewById(R.id.loadingProduct).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, card.findViewById(R.id.imageView3).getVisibility());

        // The second image shown big, then a tap on it opens the lightbox at its page.
        thumbnails.getChildAt(2).performClick();
        waitFor(() -> card.findViewById(R.id.imageView3).getVisibility() == View.GONE);
        card.findViewById(R.id.imageView2).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LightBoxActivity.LIGHT_BOX_RESULT, request.requestCode);
        Intent opened = request.intent;
        LightBoxActivity box = Robolectric.buildActivity(LightBoxActivity.class, opened).setup().get();
        ToggleSwipingViewPager pager = (ToggleSwipingViewPager) box.findViewById(R.id.pager);
        ViewGroup indicator = (ViewGroup) ((ViewGroup) box.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, indicator.getChildCount());
        assertEquals(2, pager.getCurrentItem());
        assertTrue(indicator.getChildAt(2).isSelected());

        // The video's thumbnail turns to its page; play looks up its stream and locks swiping.
        indicator.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(swipes(pager));
        View page = ((LightBoxPagerAdapter) pager.getAdapter()).getFragment(0).getView();
        page.findViewById(R.id.cover).performClick();
        assertFalse(swipes(pager));
        VideoView video = (VideoView) page.findViewById(R.id.video);
        waitFor(() -> video.isPlaying());
        assertEquals(shop.baseUrl() + "/stream/product/pv-204512-1-1200.m3u8", shadowOf(video).getVideoURIString());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        page.findViewById(R.id.toggle_mute).performClick();

        page.findViewById(R.id.toggle_play).performClick();
        assertTrue(swipes(pager));
        assertEquals(View.VISIBLE, page.findViewById(R.id.cover).getVisibility());

        // Leaving the video's page while it plays stops it.
        page.findViewById(R.id.cover).performClick();
        indicator.getChildAt(1).performClick();
        assertTrue(swipes(pager));
        assertEquals(View.GONE, video.getVisibility());

        // Played again, the new player starts muted, as the toggle still shows.
        indicator.getChildAt(0).performClick();
        page.findViewById(R.id.cover).performClick();
        waitFor(() -> video.isPlaying());
        MediaPlayer again = new MediaPlayer();
        again.setVolume(1, 1); // as a real player starts
        shadowOf(video).getOnPreparedListener().onPrepared(again);
        assertEquals(0f, shadowOf(again).getLeftVolume(), 0f);

        // A failed stream lookup puts the cover back with a message, and swiping works again.
        page.findViewById(R.id.toggle_play).performClick();
        int port = shop.port();
        shop.stop();
        try {
            page.findViewById(R.id.cover).performClick();
            waitFor(() -> page.findViewById(R.id.cover).getVisibility() == View.VISIBLE);
        } finally {
            shop = ShopServer.start(port);
        }
        assertTrue(swipes(pager));
        assertEquals(View.GONE, page.findViewById(R.id.spinner).getVisibility());
        assertEquals("Video currently unavailable. Try again later.", ShadowToast.getTextOfLatestToast());

        // A strip made in code, with no layout attributes, holds one item per page too.
        ImageIndicator strip = new ImageIndicator(box);
        strip.setViewPager(pager);
        assertEquals(4, ((ViewGroup) strip.getChildAt(0)).getChildCount());
    }

    private static boolean swipes(ToggleSwipingViewPager pager) {
        return pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}

/*
 * Backs a lightbox ViewPager over a list of LightBoxItem entries and also supplies the thumbnail
 * strip for a pager indicator. getItem picks a video fragment when the item has a vodUrl and an
 * image fragment otherwise, and records it in a position-keyed map that destroyItem clears.
 * getIndicatorView loads each item's imageUrl with Ion. For video items, a single background
 * thread redraws the thumbnail with a play icon and posts the result back through a Handler.
 * selectedState and unselectedState add and remove a blue border on a thumbnail.
 */
package com.welvirix.tablet.adapter.viewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvirix.R;
import com.welvirix.model.lightbox.LightBoxItem;
import com.welvirix.tablet.activity.lightbox.OnVideoPlayCallback;
import com.welvirix.tablet.fragment.lightbox.FocusableFragment;
import com.welvirix.tablet.fragment.lightbox.ImageLightBoxFragment;
import com.welvirix.tablet.fragment.lightbox.VodLightBoxFragment;
import com.welvirix.widget.pagerindicator.PagerIndicatorView;
import com.welvirix.widget.pagerindicator.PagerItemStateChangeListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LightBoxPagerAdapter extends FragmentStatePagerAdapter implements PagerIndicatorView, PagerItemStateChangeListener {
    private final List<LightBoxItem> items;
    private final Context context;
    /**
     * Sized to the item count; maps each page position to the fragment that getItem last made for
     * it.
     */
    private HashMap<Integer, FocusableFragment> map;
    private OnVideoPlayCallback videoPlayCallback;

    public LightBoxPagerAdapter(Context context, FragmentManager fragmentManager, OnVideoPlayCallback videoPlayCallback, List<LightBoxItem> items) {
        super(fragmentManager);
        this.items = items;
        this.videoPlayCallback = videoPlayCallback;
        this.context = context;
        map = new HashMap<Integer, FocusableFragment>(items.size());
    }

    @Override
    public Fragment getItem(int position) {
        LightBoxItem item = items.get(position);
        FocusableFragment fragment = null;
        // A non-null vodUrl alone decides the page type; only video pages receive
        // videoPlayCallback.
        if (item.vodUrl != null) {
            fragment = VodLightBoxFragment.newInstance(item, videoPlayCallback);
        } else {
            fragment = ImageLightBoxFragment.newInstance(item);
        }
        map.put(position, fragment);
        return fragment;
    }

    /**
     * Returns null for any position whose fragment was never created through getItem or has since
     * been destroyed.
     */
    public FocusableFragment getFragment(int position) {
        return map.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removed after the superclass has let the page go, so the map holds only pages still
        // alive in the pager.
        map.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getIndicatorView(int position, ViewGroup parent) {
        // Captured as final so the asynchronous callback below can read it after this method has
        // returned.
        final boolean isVideo = items.get(position).vodUrl != null;
        final ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 2dp to pixels for the current screen density, e.g. 3 pixels at a density of 1.5
        // (2 × 1.5).
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, context.getResources().getDisplayMetrics());
        params.setMargins(margin, 0, margin, 0);
        imageView.setLayoutParams(params);
        imageView.setPadding(1, 1, 1, 1);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        String url = items.get(position).imageUrl;
        if (url.startsWith("//")) {
            url = "http:" + url;
        }

        // The ImageView is returned at once, empty; the bitmap is set when the load completes, and
        // a failed or empty load leaves the view blank.
        Ion.with(context)
                .load(url)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {

                    @Override
                    public void onCompleted(Exception e, final Bitmap result) {
                        if (e == null && result != null) {
                            if (isVideo) {
                                // Compositing the play icon runs off the UI thread, but the
                                // ImageView may only be changed on the UI thread, so the finished
                                // bitmap is posted back through uiThread.
                                workerThread.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Bitmap withPlayButton = overlayPlayButton(result);
                                        uiThread.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageView.setImageBitmap(withPlayButton);
                                            }
                                        });
                                    }
                                });

                            } else {
                                imageView.setImageBitmap(result);
                            }
                        }
                    }
                });

        return imageView;
    }

    /**
     * Builds a new bitmap with the thumbnail's size and config, draws the thumbnail first and the
     * play icon on top, and leaves the input bitmap unchanged.
     */
    private Bitmap overlayPlayButton(Bitmap thumbnail) {
        Bitmap bitmap = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), thumbnail.getConfig());
        Canvas c = new Canvas(bitmap);
        Bitmap playIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_play);
        // An identity matrix draws the thumbnail unscaled at the origin, so it exactly fills the
        // equally sized copy.
        c.drawBitmap(thumbnail, new Matrix(), null);
        // centre the play icon, shifted slightly right and up
        c.drawBitmap(playIcon, ((c.getWidth() - playIcon.getWidth()) / 2) + 2, ((c.getHeight() - playIcon.getHeight()) / 2) - 1, null);
        return bitmap;
    }

    /**
     * Binds to the Looper of the thread that constructs the adapter; posts from getIndicatorView
     * reach the view only if that thread is the UI thread.
     */
    private final Handler uiThread = new Handler();
    /**
     * A single worker runs overlay jobs one at a time, in the order they are submitted.
     */
    private final ExecutorService workerThread = Executors.newSingleThreadExecutor();

    @Override
    public void selectedState(View view) {
        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue_border_selector));
    }

    @Override
    public void unselectedState(View view) {
        view.setBackgroundDrawable(null);
    }

    /**
     * Does nothing, so borders change only through selectedState and unselectedState and not with
     * positionOffset while pages move.
     */
    @Override
    public void transitionState(View currentView, View nextView, float positionOffset) {

    }
}

/*
 * A list view that keeps its header and sends any touch falling inside the header's on-screen
 * bounds straight to the header, skipping the list's own touch handling. The event is shifted into
 * the header's coordinates for that dispatch.
 */
package com.welvirix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import uk.co.androidalliance.edgeeffectoverride.EdgeEffectListView;

public class EdgeEffectListCarouselView extends EdgeEffectListView {

    private static final String LOGTAG = EdgeEffectListCarouselView.class.getSimpleName();
    private View header;

    public EdgeEffectListCarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EdgeEffectListCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdgeEffectListCarouselView(Context context) {
        super(context);
    }

    /**
     * The bounds check is strict, so a touch exactly on an edge goes to the list: a header at
     * screen x 100 with width 200 accepts only x between 100 and 300, exclusive.
     */
    private static boolean inRegion(float x, float y, View v) {
        int[] coordBuffer = new int[2];
        v.getLocationOnScreen(coordBuffer);
        return (coordBuffer[0] + v.getWidth()  > x &&
                coordBuffer[1] + v.getHeight() > y &&
                coordBuffer[0]                 < x &&
                coordBuffer[1]                 < y);
    }

    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
        header = v;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Raw screen coordinates are compared with getLocationOnScreen, so the check still holds
        // while the header scrolls.
        return (header != null && inRegion(ev.getRawX(), ev.getRawY(), header)) ?
                dispatchToHeader(ev) :
                    super.dispatchTouchEvent(ev);
    }

    /** Hands the event to the header in the header's own coordinates, as a parent does. */
    private boolean dispatchToHeader(MotionEvent ev) {
        final float dx = getScrollX() - header.getLeft(), dy = getScrollY() - header.getTop();
        ev.offsetLocation(dx, dy);
        final boolean handled = header.dispatchTouchEvent(ev);
        ev.offsetLocation(-dx, -dy);
        return handled;
    }
}

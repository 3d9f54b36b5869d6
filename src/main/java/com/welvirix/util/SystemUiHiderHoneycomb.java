package com.welvirix.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * SystemUiHider for API 11 and above. The flags are a View system UI visibility mask such as
 * FLAG_HIDE_NAVIGATION. Hiding sets the whole mask plus low profile on the anchor view; showing
 * keeps only its layout bits, so the content keeps its place while the bars are back. The system
 * clears the hiding bits when the user brings the bars back, and the anchor's visibility listener
 * reports that as shown.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHider {
    private final int mShowFlags;
    private final int mHideFlags;
    /**
     * Set in the reported visibility exactly while the system UI is hidden.
     */
    private final int mTestFlags;
    /**
     * The system UI starts out shown.
     */
    private boolean mVisible = true;

    protected SystemUiHiderHoneycomb(Activity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);
        mShowFlags = flags & (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mHideFlags = flags | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    @Override
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
        setVisible(false);
    }

    @Override
    public void show() {
        mAnchorView.setSystemUiVisibility(mShowFlags);
        setVisible(true);
    }

    /**
     * Tells the listener only about a change, so hide() and the system's own report of the same
     * change give one call.
     */
    private void setVisible(boolean visible) {
        if (mVisible != visible) {
            mVisible = visible;
            mOnVisibilityChangeListener.onVisibilityChange(visible);
        }
    }

    private final View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            setVisible((visibility & mTestFlags) == 0);
        }
    };
}

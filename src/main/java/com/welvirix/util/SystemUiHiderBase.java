package com.welvirix.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * SystemUiHider for devices before API 11, which have no system UI visibility flags. With
 * FLAG_FULLSCREEN, hiding sets the window's fullscreen flag to drop the status bar and showing
 * clears it; without it only the listener is told. FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES lays the
 * window out over the whole screen from setup on, so the content does not move when the bar
 * comes and goes.
 */
public class SystemUiHiderBase extends SystemUiHider {
    /**
     * The system UI starts out shown.
     */
    private boolean mVisible = true;

    protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);
    }

    @Override
    public void setup() {
        if ((mFlags & FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES) != 0) {
            mActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void hide() {
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            mActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mVisible = false;
        mOnVisibilityChangeListener.onVisibilityChange(false);
    }

    @Override
    public void show() {
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mVisible = true;
        mOnVisibilityChangeListener.onVisibilityChange(true);
    }
}

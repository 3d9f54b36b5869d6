/*
 * Abstract base for showing and hiding system UI. getInstance picks a subclass by API level and
 * passes the activity, anchor view and flags it stores for them. toggle() asks isVisible() and
 * calls hide() or show(). The visibility listener is never null, because both the constructor and
 * the setter fall back to a do-nothing listener.
 */
package com.welvirix.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;

public abstract class SystemUiHider {
    public static final int FLAG_FULLSCREEN = 2;
    /**
     * View system-UI bits that lay content out behind the bars, hide them and keep them hidden in
     * sticky immersive mode.
     */
    public static final int FLAG_HIDE_NAVIGATION = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 1;
    protected Activity mActivity;
    protected View mAnchorView;
    protected int mFlags;
    private static OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };
    protected OnVisibilityChangeListener mOnVisibilityChangeListener;

    protected SystemUiHider(Activity activity, View anchorView, int flags) {
        this.mOnVisibilityChangeListener = sDummyListener;
        this.mActivity = activity;
        this.mAnchorView = anchorView;
        this.mFlags = flags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        // Honeycomb (API 11) and newer get SystemUiHiderHoneycomb; older versions get
        // SystemUiHiderBase.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB?new SystemUiHiderHoneycomb(activity, anchorView, flags):new SystemUiHiderBase(activity, anchorView, flags);
    }

    public abstract void setup();

    public abstract boolean isVisible();

    public abstract void hide();

    public abstract void show();

    public void toggle() {
        Log.i("SystemUIHider", "toggle()");
        if(this.isVisible()) {
            Log.i("SystemUIHider", "isVisible() hide()");
            this.hide();
        } else {
            Log.i("SystemUIHider", "isVisible(false) show()");
            this.show();
        }

    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        // Null becomes the shared no-op listener, so subclasses can notify without a null check.
        if(listener == null) {
            listener = sDummyListener;
        }

        this.mOnVisibilityChangeListener = listener;
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }
}

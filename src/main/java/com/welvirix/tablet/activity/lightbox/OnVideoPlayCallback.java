/*
 * Lets pages report video start and stop to their host.
 */
package com.welvirix.tablet.activity.lightbox;

public interface OnVideoPlayCallback {
    public void onPlay();

    public void onStop();
}

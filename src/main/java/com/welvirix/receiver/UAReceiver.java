package com.welvirix.receiver;

import android.content.Context;
import android.util.Log;

import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

/**
 * Receives push events from the Urban Airship library: channel registration success or failure,
 * foreground and background pushes, and the opening of a notification or of one of its action
 * buttons. Each callback only writes a debug log line.
 */
public class UAReceiver extends BaseIntentReceiver {
    private final static String LOGTAG = UAReceiver.class.getSimpleName();

    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {
        Log.d(LOGTAG, "I DO SOMETHING ON SUCCESS");
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.d(LOGTAG, "I DO SOMETHING ON FAIL");
    }

    @Override
    protected void onPushReceived(Context context, PushMessage pushMessage, int notificationId) {
        Log.d(LOGTAG, "LOLS I AMS WORKING!");
    }

    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage pushMessage) {
        Log.d(LOGTAG, "LOLS I AMS WORKING!");
    }

    @Override
    protected boolean onNotificationOpened(Context context, PushMessage pushMessage, int notificationId) {
        Log.d(LOGTAG, "I DO SOMETHING ON OPENED");
        // Returns false to tell the base receiver that this method launched no activity.
        return false;
    }

    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage pushMessage, int notificationId, String buttonId, boolean isForeground) {
        Log.d(LOGTAG, "I DO SOMETHING ON OPENED ACTION");
        // Returns false, the same answer as for a plain open, when a notification action button is
        // tapped.
        return false;
    }

}

// Stand-in for the push service library (package com.urbanairship), not the real thing: a
// receiver that turns the stand-in's broadcasts into the callbacks an app overrides.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Register a subclass in the manifest for the ACTION_* strings below (with the app's package).
 *
 * ACTION_CHANNEL_UPDATED with EXTRA_CHANNEL_ID is a successful registration, without it a failed
 * one. ACTION_PUSH_RECEIVED with EXTRA_NOTIFICATION_ID is a push shown as a notification, without
 * it a background push. The push payload is the Bundle in EXTRA_PUSH_MESSAGE (empty when absent).
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_ACTION_OPENED = "com.urbanairship.push.ACTION_OPENED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    public static final String EXTRA_PUSH_MESSAGE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_ACTION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
    public static final String EXTRA_ACTION_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_CHANNEL_UPDATED.equals(action)) {
            String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
            if (channelId != null) {
                onChannelRegistrationSucceeded(context, channelId);
            } else {
                onChannelRegistrationFailed(context);
            }
            return;
        }

        Bundle payload = intent.getBundleExtra(EXTRA_PUSH_MESSAGE);
        PushMessage message = new PushMessage(payload != null ? payload : new Bundle());
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);

        if (ACTION_PUSH_RECEIVED.equals(action)) {
            if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                onPushReceived(context, message, notificationId);
            } else {
                onBackgroundPushReceived(context, message);
            }
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            // false from the callback leaves the default: the app is opened.
            if (!onNotificationOpened(context, message, notificationId)) {
                launchApp(context);
            }
        } else if (ACTION_NOTIFICATION_ACTION_OPENED.equals(action)) {
            boolean isForeground = intent.getBooleanExtra(EXTRA_ACTION_BUTTON_FOREGROUND, false);
            // The default for a foreground action button also opens the app.
            if (!onNotificationActionOpened(context, message, notificationId,
                    intent.getStringExtra(EXTRA_ACTION_BUTTON_ID), isForeground) && isForeground) {
                launchApp(context);
            }
        }
    }

    private static void launchApp(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
                                                          String buttonId, boolean isForeground);
}

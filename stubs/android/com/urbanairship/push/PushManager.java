// Stand-in for the push service library (package com.urbanairship), not the real thing: it keeps
// the enabled flags and reports the channel registration to the app's own receiver by a broadcast.
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;

/**
 * Push settings of the process. Made by UAirship.takeOff with the channel id it made.
 */
public class PushManager {
    private final Context context;
    private final String channelId;
    private boolean userNotificationsEnabled = false;
    private boolean pushEnabled = false;

    public PushManager(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    /**
     * Turning push on registers the channel: the app's receivers of
     * BaseIntentReceiver.ACTION_CHANNEL_UPDATED get the channel id. Turning it on again while on
     * sends nothing.
     */
    public void setPushEnabled(boolean enabled) {
        boolean wasEnabled = pushEnabled;
        pushEnabled = enabled;
        if (enabled && !wasEnabled) {
            Intent intent = new Intent(BaseIntentReceiver.ACTION_CHANNEL_UPDATED);
            intent.putExtra(BaseIntentReceiver.EXTRA_CHANNEL_ID, channelId);
            // Only this app's receivers get it.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public String getChannelId() {
        return channelId;
    }
}

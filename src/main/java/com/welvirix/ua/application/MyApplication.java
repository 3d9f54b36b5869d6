package com.welvirix.ua.application;

import android.app.Application;

import com.welvirix.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;

/**
 * Configures and starts the Airship push SDK once per process, before any activity is created.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
// Load the default airship options and populate them with the credentials from resources.
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        options.developmentAppKey = getResources().getString(R.string.devAppKey);
        options.developmentAppSecret = getResources().getString(R.string.devAppSecret);
        options.productionAppKey = getResources().getString(R.string.appKey);
        options.productionAppSecret = getResources().getString(R.string.appSecret);
        // With inProduction true, the SDK uses the production key and secret. The development pair
        // is loaded but goes unused.
        options.inProduction = true;
        options.gcmSender = getResources().getString(R.string.gcmSender);

// Call takeOff with the options.
        UAirship.takeOff(this, options);

// Enable user notifications and push after takeOff.
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        // These calls must follow takeOff, because UAirship.shared() is only ready after it.
        UAirship.shared().getPushManager().setPushEnabled(true);

// Get the channel ID.
        String channelId = UAirship.shared().getPushManager().getChannelId();

        Logger.info("My Application Channel ID: " + channelId);
    }
}

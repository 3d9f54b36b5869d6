// Stand-in for the push service library (package com.urbanairship), not the real thing: takeOff
// keeps the options and makes a push manager with a locally made channel id. Nothing is sent over
// the network.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

import java.util.UUID;

/**
 * The push service instance of the process. shared() returns null until takeOff has run.
 */
public class UAirship {
    private static UAirship sShared;

    private final AirshipConfigOptions options;
    private final PushManager pushManager;

    private UAirship(Application application, AirshipConfigOptions options) {
        this.options = options;
        // The channel id is a random UUID made once per takeOff, standing in for the one the
        // service would hand out.
        this.pushManager = new PushManager(application, UUID.randomUUID().toString());
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        sShared = new UAirship(application, options);
        Logger.info("takeOff with app key " + (options.inProduction ? options.productionAppKey : options.developmentAppKey));
    }

    public static UAirship shared() {
        return sShared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}

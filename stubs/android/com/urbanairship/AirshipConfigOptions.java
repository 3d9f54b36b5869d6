// Stand-in for the push service library (package com.urbanairship), not the real thing: it holds
// only the options that the app sets before takeOff.
package com.urbanairship;

import android.content.Context;

/**
 * Push service settings. loadDefaultOptions gives empty options that the caller fills in.
 */
public class AirshipConfigOptions {
    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    /**
     * True selects the production key and secret, false the development pair.
     */
    public boolean inProduction;
    public String gcmSender;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}

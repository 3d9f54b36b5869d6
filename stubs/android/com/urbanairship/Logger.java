// Stand-in for the push service library (package com.urbanairship), not the real thing: a logger
// that writes to android.util.Log.
package com.urbanairship;

import android.util.Log;

public class Logger {
    private static final String TAG = "PushService";

    public static void info(String message) {
        Log.i(TAG, message);
    }
}

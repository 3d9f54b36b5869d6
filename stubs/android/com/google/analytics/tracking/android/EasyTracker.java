// Stand-in for the analytics library (package com.google.analytics.tracking.android), not the
// real thing: every hit is logged and the last ones are kept in memory to look at.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One tracker per process. send may be called from any thread.
 */
public class EasyTracker {
    private static final String TAG = "Analytics";
    /**
     * How many hits getSentHits keeps; older ones are dropped first.
     */
    private static final int KEPT_HITS = 100;
    private static EasyTracker sInstance;

    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public synchronized void send(Map<String, String> params) {
        Log.i(TAG, params.toString());
        sentHits.add(params);
        if (sentHits.size() > KEPT_HITS) {
            sentHits.remove(0);
        }
    }

    /**
     * A copy of the kept hits, oldest first.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sentHits);
    }
}

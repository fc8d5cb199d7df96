/*
 * Stand-in for the analytics service. Nothing leaves the app: events only go to the debug log.
 */
package com.ixlerel.dev5820.app713352;

import android.util.Log;

public final class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    private AnalyticsTracker() {
    }

    /**
     * Logs the event at debug level; the label may be null.
     */
    public static void trackEvent(String category, String action, String label) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, category + " / " + action + " / " + label);
        }
    }
}

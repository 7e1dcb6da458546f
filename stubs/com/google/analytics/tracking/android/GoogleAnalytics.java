// Stand-in for the analytics SDK's GoogleAnalytics: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private volatile boolean optedOut;
    private GoogleAnalytics() { }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** A new tracker; its hits are read through its own getHits(). */
    public Tracker getTracker(String name, String trackingId) {
        return new Tracker();
    }

    /** Whether the app is opted out; while it is, trackers record no hits. */
    public boolean getAppOptOut() {
        return optedOut;
    }

    public void setAppOptOut(boolean optOut) {
        optedOut = optOut;
    }
}

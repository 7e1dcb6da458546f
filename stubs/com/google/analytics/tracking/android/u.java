// Stand-in for the analytics SDK GoogleAnalytics class used under this shrunk name: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class u {
    private static final u INSTANCE = new u();

    private volatile boolean optedOut;
    private u() { }

    public static u a(Context context) {
        return INSTANCE;
    }

    /** A new tracker; its hits are read through its own getHits(). */
    public ak a(String name, String trackingId) {
        return new ak();
    }

    /** Whether the app is opted out; while it is, trackers record no hits. */
    public boolean c() {
        return optedOut;
    }

    public void a(boolean optOut) {
        optedOut = optOut;
    }
}

/*
 * Holds a lazily created single instance that sends screen views and events through a
 * GoogleAnalytics Tracker, whose package-private fields Analytics.initialize fills in. Both send
 * methods return quietly unless defaultTracker is set and initialized is true, and screen views
 * also require disabled to be false. The static block sets disabled to true and initialized to
 * false, and no method in this class changes either flag.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public final class LegacyTracker {
    private static boolean disabled;
    private static boolean initialized;
    /**
     * Package-private so that Analytics.initialize can assign these fields. All three stay null
     * until it does.
     */
    Context appContext;
    GoogleAnalytics analyticsInstance;
    Tracker defaultTracker;

    static {
        disabled = true;
        initialized = false;
    }

    private LegacyTracker() { }

    public static LegacyTracker getInstance() {
        return Holder.INSTANCE;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public final void trackScreenView(String screenName) {
        // Returns silently unless defaultTracker is set, initialized is true and disabled is
        // false.
        if (this.defaultTracker == null || !initialized || disabled) {
            return;
        }
        this.defaultTracker.set("&cd", screenName);
        this.defaultTracker.send(MapBuilder.createAppView().build());
    }

    public final void trackEvent(String category, String action, String label, Long value) {
        // Unlike trackScreenView, this does not check disabled. Analytics checks isDisabled before
        // calling it.
        if (this.defaultTracker == null || !initialized) {
            return;
        }
        // Without a label the package name is sent instead
        String str = label;
        if (label == null) {
            str = "com.mivorio.dev16141.app15410";
        }
        this.defaultTracker.send(MapBuilder.createEvent(category, action, str, value).build());
    }

    /**
     * INSTANCE is created when Holder is first loaded, which happens on the first getInstance
     * call.
     */
    static final class Holder {
        public static final LegacyTracker INSTANCE = new LegacyTracker();
    }
}

// Stand-in for the analytics SDK GAUsage class used under this shrunk name: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

import java.util.EnumSet;
import java.util.Set;

public class t {
    public enum a { EASY_TRACKER_ACTIVITY_START, EASY_TRACKER_ACTIVITY_STOP }

    private static final t INSTANCE = new t();

    private final Set<a> used = EnumSet.noneOf(a.class);
    private boolean disabled;
    private t() { }

    public static t a() {
        return INSTANCE;
    }

    /** Records a use, unless disabled by a(true). */
    public synchronized void a(a use) {
        if (!disabled) used.add(use);
    }

    public synchronized void a(boolean disable) {
        disabled = disable;
    }

    public synchronized Set<a> getUsed() {
        return EnumSet.copyOf(used);
    }
}

// Stand-in for the analytics SDK's GAUsage: records which SDK calls were used.
package com.google.analytics.tracking.android;

import java.util.EnumSet;
import java.util.Set;

public class GAUsage {
    public enum Field { EASY_TRACKER_ACTIVITY_START, EASY_TRACKER_ACTIVITY_STOP }

    private static final GAUsage INSTANCE = new GAUsage();

    private final Set<Field> used = EnumSet.noneOf(Field.class);
    private boolean disabled;
    private GAUsage() { }

    public static GAUsage getInstance() {
        return INSTANCE;
    }

    /** Records a use, unless disabled by setDisableUsage(true). */
    public synchronized void setUsage(Field use) {
        if (!disabled) used.add(use);
    }

    public synchronized void setDisableUsage(boolean disable) {
        disabled = disable;
    }

    public synchronized Set<Field> getUsed() {
        return EnumSet.copyOf(used);
    }
}

// Stand-in for the analytics SDK's GAServiceManager: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();
    private GAServiceManager() { }

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    /** Dispatch period in seconds; ignored, nothing is ever dispatched. */
    public void setLocalDispatchPeriod(int seconds) { }

    /** Would dispatch pending hits; they stay in memory. */
    public void dispatchLocalHits() { }
}

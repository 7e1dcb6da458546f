// Stand-in for the analytics SDK GAServiceManager class used under this shrunk name: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

public class q {
    private static final q INSTANCE = new q();
    private q() { }

    public static q a() {
        return INSTANCE;
    }

    /** Dispatch period in seconds; ignored, nothing is ever dispatched. */
    public void a(int seconds) { }

    /** Would dispatch pending hits; they stay in memory. */
    public void c() { }
}

// Stand-in for the analytics SDK EasyTracker class used under this shrunk name: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class l extends ak {
    public interface ScreenNames { String a(String className); }   // null: no mapping
    public interface Clock { long a(); }

    private static l instance;
    public int b;                 // started activities not yet stopped
    public long c = 30000;        // session timeout, ms
    public long d;                // time of the last activity stop
    public Map<String, String> e = new HashMap<>();   // screen name cache by class name
    public ScreenNames f = className -> null;
    public Clock g = System::currentTimeMillis;
    public Timer h;
    public a i;
    public boolean j;             // in foreground
    public boolean k;             // a new session is due
    public boolean a_5 = true;    // record an appview hit on activity start
    private l() { }

    public static synchronized l a(Context context) {
        if (instance == null) {
            instance = new l();
        }
        return instance;
    }

    /** Cancels the pending background timer, if any. */
    public synchronized void a() {
        if (h != null) {
            h.cancel();
            h = null;
        }
    }

    /** Runs when no activity started again soon after the last one stopped. */
    public class a extends TimerTask {
        public a(byte unused) { }

        @Override
        public void run() {
            j = false;
            if (i == this) {
                l.this.a();   // also ends the timer's thread
            }
        }
    }
}

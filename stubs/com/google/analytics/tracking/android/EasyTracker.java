// Stand-in for the analytics SDK's EasyTracker: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EasyTracker extends Tracker {
    public interface ScreenNames { String nameFor(String className); }   // null: no mapping
    public interface Clock { long currentTimeMillis(); }

    private static EasyTracker instance;
    public int startedActivityCount;                // started activities not yet stopped
    public long sessionTimeout = 30000;             // ms
    public long lastStopTime;                       // time of the last activity stop
    public Map<String, String> screenNameCache = new HashMap<>();   // by class name
    public ScreenNames screenNames = className -> null;
    public Clock clock = System::currentTimeMillis;
    public Timer timer;
    public BackgroundTask backgroundTask;
    public boolean inForeground;
    public boolean newSessionDue;
    public boolean sendAppViewOnStart = true;       // record an appview hit on activity start
    private EasyTracker() { }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /** Cancels the pending background timer, if any. */
    public synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Runs when no activity started again soon after the last one stopped. */
    public class BackgroundTask extends TimerTask {
        @Override
        public void run() {
            inForeground = false;
            if (backgroundTask == this) {
                cancelTimer();   // also ends the timer's thread
            }
        }
    }
}

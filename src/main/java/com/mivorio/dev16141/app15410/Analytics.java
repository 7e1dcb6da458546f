/*
 * Routes app lifecycle, ad and preference events to up to three tracking back ends, each gated by
 * its own static flag: the EasyTracker path under analyticsEnabled, LegacyTracker under
 * legacyEnabled and the SecondaryTracker holder under debugEnabled. initialize stores appContext,
 * which trackEvent and trackScreenView need before they send anything. onActivityStarted and
 * onActivityStopped must be called in pairs, because together they keep the tracker's started
 * count, foreground flag, last stop time and background timer consistent. The opt-out state lives
 * in GoogleAnalytics.setAppOptOut and is mirrored in the enable_analytics default shared
 * preference.
 */
package com.mivorio.dev16141.app15410;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GAUsage;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class Analytics {
    private static boolean analyticsEnabled;
    /**
     * Set by initialize. Until then, trackEvent and trackScreenView drop their hits.
     */
    private static Context appContext;
    private static boolean debugEnabled;
    private static boolean legacyEnabled;

    static {
        // Only the EasyTracker path starts enabled, and no method in this class reassigns any of
        // the three flags, so isTrackingEnabled returns true.
        analyticsEnabled = true;
        legacyEnabled = false;
        debugEnabled = false;
    }

    /**
     * Must run before trackEvent or trackScreenView can send. When their flags are on, it also
     * fills LegacyTracker's fields and loads the SecondaryTracker holder.
     */
    static void initialize(Context context) {
        appContext = context;
        if (legacyEnabled) {
            LegacyTracker legacyTracker = LegacyTracker.getInstance();
            // Read before the fields are assigned, so the preference mirroring and exception
            // handler below run only on the call that first gives the tracker a context.
            boolean firstSetup = legacyTracker.appContext == null;
            // Fills the tracker only for a non-null context and when LegacyTracker reports itself
            // initialized. Otherwise defaultTracker stays null and the block below is skipped.
            if (context != null && LegacyTracker.isInitialized()) {
                legacyTracker.appContext = context.getApplicationContext();
                legacyTracker.analyticsInstance = GoogleAnalytics.getInstance(context);
                legacyTracker.defaultTracker = legacyTracker.analyticsInstance.getTracker("", "");
                legacyTracker.defaultTracker.set("&aip", "1");
                legacyTracker.defaultTracker.set("&av", "5.2.0");
            }
            if (firstSetup && legacyTracker.defaultTracker != null) {
                // The opt-out flag is read from the stored application context, and the preference
                // receives its inverse: an app that has opted out gets enable_analytics set to
                // false.
                boolean optedOut = GoogleAnalytics.getInstance(legacyTracker.appContext).getAppOptOut();
                Context trackerContext = legacyTracker.appContext;
                boolean enableAnalytics = !optedOut;
                // Mirror the current opt-out state into the preference
                if (trackerContext != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(trackerContext);
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("enable_analytics", enableAnalytics);
                        // commit writes synchronously, unlike the apply call in
                        // disableAnalyticsPreference.
                        editor.commit();
                    }
                }
                // Queued hits are dispatched locally every 300 seconds.
                GAServiceManager.getInstance().setLocalDispatchPeriod(300);
                // Wraps the current default handler, so uncaught exceptions are reported through
                // defaultTracker and then passed on to the previous handler.
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(legacyTracker.defaultTracker,
                        GAServiceManager.getInstance(),
                        Thread.getDefaultUncaughtExceptionHandler(), legacyTracker.appContext));
            }
        }
        if (debugEnabled) {
            // Touching the holder creates the secondary tracker
            SecondaryTracker tracker = SecondaryTracker.Holder.INSTANCE;
        }
    }

    /**
     * Pair with onActivityStopped for every activity; startedActivityCount rises here and falls there.
     */
    static void onActivityStarted(Activity activity, String name) {
        if (analyticsEnabled) {
            EasyTracker tracker = EasyTracker.getInstance(activity);
            GAUsage usage = GAUsage.getInstance();
            usage.setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_START);
            // Cancelled before any state changes, in the same way that onActivityStopped cancels
            // before scheduling its own timer.
            tracker.cancelTimer();
            // The session check runs only while inForeground is false and startedActivityCount is zero.
            if (!tracker.inForeground) {
                if (tracker.startedActivityCount == 0) {
                    // A timeout of zero starts a new session every time, a negative one never does
                    boolean exceedsSessionTimeout;
                    if (tracker.sessionTimeout == 0) {
                        exceedsSessionTimeout = true;
                    } else if (tracker.sessionTimeout <= 0) {
                        exceedsSessionTimeout = false;
                    } else {
                        // With lastStopTime = 10000 and sessionTimeout = 30000, a new session is flagged
                        // only once the clock exceeds 40000.
                        exceedsSessionTimeout = tracker.clock.currentTimeMillis()
                                > tracker.lastStopTime + tracker.sessionTimeout;
                    }
                    if (exceedsSessionTimeout) {
                        // Only set here and never cleared by this class. With a timeout of zero,
                        // every return from the background sets it.
                        tracker.newSessionDue = true;
                    }
                }
            }
            // Updated after the session check so that the check sees the state left by the last
            // stop. Incrementing first would make startedActivityCount nonzero and skip the check.
            tracker.inForeground = true;
            tracker.startedActivityCount++;
            if (tracker.sendAppViewOnStart) {
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("&t", "appview");
                // Usage recording is switched off for the set and send calls below and switched
                // back on after them.
                GAUsage.getInstance().setDisableUsage(true);
                String canonicalName = activity.getClass().getCanonicalName();
                String screenName;
                // Results are cached in screenNameCache, so screenNames is consulted once per activity class.
                if (tracker.screenNameCache.containsKey(canonicalName)) {
                    screenName = tracker.screenNameCache.get(canonicalName);
                } else {
                    // A class with no mapped name is reported, and cached, under its own canonical
                    // name.
                    screenName = tracker.screenNames.nameFor(canonicalName);
                    if (screenName == null) {
                        screenName = canonicalName;
                    }
                    tracker.screenNameCache.put(canonicalName, screenName);
                }
                tracker.set("&cd", screenName);
                // The map carries only the hit type. The screen name reaches the hit through the
                // tracker field set just above.
                tracker.send(hashMap);
                GAUsage.getInstance().setDisableUsage(false);
            }
        }
        if (legacyEnabled) {
            LegacyTracker legacyTracker = LegacyTracker.getInstance();
            if (!LegacyTracker.isDisabled()) {
                // The legacy path reports the caller-supplied name rather than the activity's
                // class name.
                legacyTracker.trackScreenView(name);
            }
        }
        if (debugEnabled) {
            SecondaryTracker tracker = SecondaryTracker.Holder.INSTANCE;
        }
    }

    /**
     * Sends to the EasyTracker back end and then the legacy back end, then calls resetSession.
     * Each step checks its own flag, so a disabled back end is skipped without affecting the
     * others.
     */
    static void trackEventEverywhere(String category, String action, String label) {
        trackEvent(category, action, label);
        trackLegacyEvent(category, action, label);
        resetSession();
    }

    static void trackEvent(String category, String action, String label) {
        if (analyticsEnabled && appContext != null) {
            EasyTracker.getInstance(appContext).send(
                    MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    static void trackAdFailure() {
        trackEventEverywhere("AdMob", "Failed (Nothing Received)", null);
    }

    /**
     * With analyticsEnabled true, this always opts the given context's GoogleAnalytics instance
     * out. The enable_analytics preference is left unchanged.
     */
    static void disableTracking(Context context) {
        if (isTrackingEnabled()) {
            GoogleAnalytics.getInstance(context).setAppOptOut(true);
        }
    }

    static void onActivityStopped(Activity activity) {
        if (analyticsEnabled) {
            EasyTracker tracker = EasyTracker.getInstance(activity);
            GAUsage usage = GAUsage.getInstance();
            usage.setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_STOP);
            // Clamped at zero so that an unmatched stop cannot drive the count negative: 0 becomes
            // -1, then 0 again.
            tracker.startedActivityCount--;
            tracker.startedActivityCount = Math.max(0, tracker.startedActivityCount);
            // Recorded on every stop. onActivityStarted compares the clock against this value plus
            // sessionTimeout.
            tracker.lastStopTime = tracker.clock.currentTimeMillis();
            // Only the stop of the last started activity schedules BackgroundTask, which runs 1000
            // ms later on a new Timer. Any earlier timer is cancelled first.
            if (tracker.startedActivityCount == 0) {
                tracker.cancelTimer();
                tracker.backgroundTask = tracker.new BackgroundTask();
                tracker.timer = new Timer("waitForActivityStart");
                tracker.timer.schedule(tracker.backgroundTask, 1000);
            }
        }
        if (legacyEnabled) {
            LegacyTracker legacyTracker = LegacyTracker.getInstance();
            if (!LegacyTracker.isDisabled()) {
                // Sends an event with empty strings and a value of 0. An empty label is not null,
                // so the package-name substitution in LegacyTracker.trackEvent does not apply.
                legacyTracker.trackEvent("", "", "", 0L);
            }
        }
        if (debugEnabled) {
            SecondaryTracker tracker = SecondaryTracker.Holder.INSTANCE;
        }
    }

    static void trackAdClick() {
        trackEventEverywhere("AdMob", "Clicked", null);
    }

    /**
     * Writes false asynchronously with apply and leaves the GoogleAnalytics opt-out untouched.
     * syncOptOutWithPreferences copies the preference across.
     */
    static void disableAnalyticsPreference(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("enable_analytics", false);
                edit.apply();
            }
        }
    }

    /**
     * Leaves the disabled check to LegacyTracker.trackScreenView, whereas the other legacy calls
     * here check isDisabled first.
     */
    static void trackLegacyScreen(String name) {
        if (legacyEnabled) {
            LegacyTracker.getInstance().trackScreenView(name);
        }
    }

    static void trackLegacyEvent(String category, String action, String label) {
        if (legacyEnabled) {
            if (!LegacyTracker.isDisabled()) {
                LegacyTracker.getInstance().trackEvent(category, action, label, null);
            }
        }
    }

    /**
     * Has effect only when debugEnabled is set, and then it only loads the holder. refreshSession
     * behaves the same way.
     */
    static void resetSession() {
        if (debugEnabled) {
            SecondaryTracker tracker = SecondaryTracker.Holder.INSTANCE;
        }
    }

    static void trackAdReceived() {
        trackEventEverywhere("AdMob", "Received", null);
    }

    /**
     * The GoogleAnalytics opt-out is applied first in every case, and with only analyticsEnabled
     * on nothing else happens. Otherwise, on opting out, the notice event is tracked and local
     * hits dispatched before the legacy instance is opted out. On opting back in, the notice is
     * tracked after the legacy opt-out is cleared.
     */
    static void onOptOutPreferenceChanged(Context context, boolean newVal) {
        GoogleAnalytics.getInstance(context).setAppOptOut(newVal);
        if (legacyEnabled) {
            if (newVal) {
                trackEventEverywhere("Analytics", "Disabled in Prefs", null);
                GAServiceManager.getInstance().dispatchLocalHits();
            }
            LegacyTracker instance = LegacyTracker.getInstance();
            if (instance.analyticsInstance != null) {
                instance.analyticsInstance.setAppOptOut(newVal);
            }
            if (!newVal) {
                trackEventEverywhere("Analytics", "Enabled in Prefs", null);
            }
        } else if (debugEnabled) {
            if (newVal) {
                trackEventEverywhere("Analytics", "Disabled in Prefs", null);
                GAServiceManager.getInstance().dispatchLocalHits();
            }
            SecondaryTracker tracker = SecondaryTracker.Holder.INSTANCE;
            if (!newVal) {
                trackEventEverywhere("Analytics", "Enabled in Prefs", null);
            }
        }
    }

    static boolean isTrackingEnabled() {
        return analyticsEnabled || legacyEnabled || debugEnabled;
    }

    /**
     * A missing key counts as enabled, while a null context or null preferences object counts as
     * disabled.
     */
    static boolean isAnalyticsPreferenceEnabled(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                return preferences.getBoolean("enable_analytics", true);
            }
        }
        return false;
    }

    static void syncOptOutWithPreferences(Context context) {
        if (isTrackingEnabled()) {
            // The preference is inverted into the opt-out flag. For example, an absent
            // enable_analytics key reads as true, so opt-out is set to false.
            boolean isAnalyticsPreferenceEnabled = isAnalyticsPreferenceEnabled(context);
            GoogleAnalytics.getInstance(context).setAppOptOut(!isAnalyticsPreferenceEnabled);
        }
    }

    static void refreshSession() {
        if (debugEnabled) {
            SecondaryTracker tracker = SecondaryTracker.Holder.INSTANCE;
        }
    }

    static void trackScreenView(String name) {
        if (analyticsEnabled && appContext != null) {
            Tracker tracker = EasyTracker.getInstance(appContext);
            // The screen name is set on the tracker before the app view is built, so it goes out
            // with that hit.
            tracker.set("&cd", name);
            tracker.send(MapBuilder.createAppView().build());
        }
    }
}

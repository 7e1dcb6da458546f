// Stand-in for the analytics SDK's ExceptionReporter: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final GAServiceManager serviceManager;
    private final Thread.UncaughtExceptionHandler original;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
            Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.serviceManager = serviceManager;
        this.original = original;
    }

    /** Records an exception hit, then hands the error to the original handler. */
    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", String.valueOf(error));
        hit.put("&exf", "1");
        tracker.send(hit);
        serviceManager.dispatchLocalHits();
        if (original != null) {
            original.uncaughtException(thread, error);
        }
    }
}

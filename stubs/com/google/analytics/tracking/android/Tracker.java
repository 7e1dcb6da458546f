// Stand-in for the analytics SDK's Tracker: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final int MAX_HITS = 500;   // oldest hits are dropped beyond this

    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();
    Tracker() { }

    /** Sets a parameter added to every later hit; a null value removes it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /** Records the hit merged over the set parameters, unless the app has opted out. */
    public synchronized void send(Map<String, String> hit) {
        if (GoogleAnalytics.getInstance(null).getAppOptOut()) return;
        Map<String, String> merged = new HashMap<>(params);
        merged.putAll(hit);
        if (hits.size() >= MAX_HITS) hits.remove(0);
        hits.add(merged);
    }

    /** The recorded hits, oldest first; the live list, so a test may also clear it. */
    public synchronized List<Map<String, String>> getHits() {
        return hits;
    }
}

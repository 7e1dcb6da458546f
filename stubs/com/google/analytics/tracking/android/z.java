// Stand-in for the analytics SDK MapBuilder class used under this shrunk name: keeps hits in memory and sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class z {
    private final Map<String, String> map = new HashMap<>();

    private z() { }

    private z set(String key, String value) {   // null values are left out
        if (value != null) map.put(key, value);
        return this;
    }

    /** An event hit. */
    public static z a(String category, String action, String label, Long value) {
        return new z().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value == null ? null : value.toString());
    }

    /** An appview hit. */
    public static z b() {
        return new z().set("&t", "appview");
    }

    public Map<String, String> a() {
        return new HashMap<>(map);
    }
}

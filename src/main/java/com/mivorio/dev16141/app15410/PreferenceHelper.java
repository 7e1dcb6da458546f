package com.mivorio.dev16141.app15410;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences every settings screen shares: the analytics check box, stored under the key Analytics
 * reads, hands each change on as an opt-out (unchecked means opting out).
 */
final class PreferenceHelper {
    private PreferenceHelper() { }

    static void setup(PreferenceFragmentCompat fragment) {
        android.preference.Preference analytics = fragment.findPreference("enable_analytics");
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener((preference, newValue) -> {
                Analytics.onOptOutPreferenceChanged(preference.getContext(), !(Boolean) newValue);
                return true;
            });
        }
    }
}

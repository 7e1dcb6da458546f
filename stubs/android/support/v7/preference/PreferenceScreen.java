// Stand-in for the support PreferenceScreen under its shrunk member names: hands on to android.preference.PreferenceScreen.
package android.support.v7.preference;

public class PreferenceScreen {
    private final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** findPreference: the preference with this key, or null. */
    public Preference c(String key) {
        android.preference.Preference p = screen.findPreference(key);
        if (p instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) p);
        }
        return p == null ? null : new Preference(p);
    }
}

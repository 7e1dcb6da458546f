// Stand-in for the support PreferenceFragmentCompat under its shrunk member names: android.preference.PreferenceFragment does its work.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    public final PreferenceManager a_4 = new PreferenceManager();

    /** Builds the preferences (onCreatePreferences). */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Adds the preferences of an xml resource. */
    public void a(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
        a_4.c_3 = new PreferenceScreen(getPreferenceScreen());
    }

    /** The preference with this key, or null. */
    public Preference a(String key) {
        return a_4.c_3.c(key);
    }
}

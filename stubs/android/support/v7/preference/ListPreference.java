// Stand-in for the support ListPreference under its shrunk member names: hands on to android.preference.ListPreference.
package android.support.v7.preference;

public class ListPreference extends Preference {
    ListPreference(android.preference.ListPreference pref) {
        super(pref);
    }

    /** getEntry: the shown text of the chosen value. */
    public CharSequence f() {
        return ((android.preference.ListPreference) pref).getEntry();
    }
}

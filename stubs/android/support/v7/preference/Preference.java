// Stand-in for the support Preference under its shrunk member names: hands on to android.preference.Preference.
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference pref;

    Preference(android.preference.Preference pref) {
        this.pref = pref;
    }

    /** setSummary. */
    public void a(CharSequence summary) {
        pref.setSummary(summary);
    }
}

package com.mivorio.dev16141.app15410;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference defaultPlayModePref;

    @Override
    public final void a() {
        a(R.xml.podcast_prefs);
        PreferenceHelper.setup(this);
        defaultPlayModePref = (ListPreference) a_4.c_3.c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here and registered in onResume, so no change callbacks arrive while the
        // fragment is paused.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on defaultPlayModePref having been assigned in a() before the fragment resumes.
        defaultPlayModePref.a((CharSequence) defaultPlayModePref.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Only list preferences are handled. Changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            pref.a(((ListPreference) pref).f());
        }
    }
}

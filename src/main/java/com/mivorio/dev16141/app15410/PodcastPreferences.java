/*
 * Hosts PodcastPreferencesFragment in the settings layout, sets the toolbar as the support action
 * bar, and reports start and stop to Analytics. Static getDefaultPlayMode reads the saved
 * DEFAULT_PLAY_MODE choice from the default shared preferences.
 */
package com.mivorio.dev16141.app15410;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when there are no preferences or no stored value; a stored string must match
     * a PlayerType name, or valueOf throws.
     */
    public static PlayerType getDefaultPlayMode(Context c) {
        PlayerType rVal = PlayerType.STREAM;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        if (sharedPreferences != null)
            rVal = PlayerType.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name()));
        return rVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.initialize(this);
        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        // getActionBar returns the framework action bar, which is separate from the support action
        // bar set above.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen and returns to the caller.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.onActivityStarted(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.onActivityStopped(this);
    }
}

/*
 * Fills an episode screen with the title, formatted date and description of one track from the
 * shared podcast playlist, closing itself when no track is found.
 */
package com.mivorio.dev16141.app15410;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Date;

/**
 * One episode of the podcast: its title, date and description. Podcast1107 opens it with the
 * episode's TRACK_INDEX in the playlist it leaves in Podcast1107_PlaylistManager; without an
 * index it shows the playlist's current episode.
 */
public class Podcast1107_Episode extends MivorioActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast1107_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{Podcast1107.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist playlist = Podcast1107_PlaylistManager.getCurrentPlaylist();
        // The extra defaults to the current index. A missing playlist, an index of -1 or one past
        // the end all give a null item.
        AudioItem item = playlist == null ? null
                : playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", playlist.getCurrentIndex()));
        if (item == null) {
            // Returns before any view is filled for a missing episode.
            finish();
            return;
        }
        setToolbarTitle(item.title);
        // year holds the date text the expander wrote from pubDate. Text that cannot be parsed
        // shows as an empty date.
        Date date = item.year != null ? DateParser.parse(item.year) : null;
        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        ((TextView) findViewById(R.id.episode_date)).setText(date == null ? ""
                : DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);
    }
}

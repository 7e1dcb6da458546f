/*
 * Holds a playlist's tracks and current position, and moves that position by shuffle and repeat
 * rules, with three nested helpers that create playlists. PlaylistBuilder makes one from parallel
 * resource string arrays, PlaylistExpander from those arrays plus fetched RSS feeds, and
 * PlaylistLoader from a JSON file in app-private storage, which it can also write. Builder and
 * expander keep the source arrays on the playlist so it can be expanded again. Loader and expander
 * report progress through a volatile state that another thread can set to CANCELLED. The loader's
 * buildPlaylist needs a successful loadFile first, and saveFile needs the playlist-taking
 * constructor.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, and the play order rules (repeat, shuffle)
 * that pick the next one. Its id names the playlist: two instances with one id are the same
 * playlist.
 */
public class Playlist {
    /**
     * Builder playlists default to MANUAL, expanded ones are set to AUTOMATIC, and the loader
     * restores the name stored in the file.
     */
    public enum PlaylistSource { MANUAL, AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum PlaylistTrigger { MANUAL, TRACK_COMPLETED }

    /**
     * One shared instance with an empty track list, so every index given to it resolves to -1 or
     * null.
     */
    private static final Playlist DEFAULT = new Playlist("", "", new ArrayList<AudioItem>());

    public String id;
    public String name;
    public String folder;
    public String activityClass;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Parallel arrays: index i of each describes the same entry. The loader sets none of them, so
     * they are null on a playlist read from a file.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /** A podcast feed's channel: its author, image URL, description and web page. */
    public String author;
    public String imageUrl;
    public String description;
    public String link;

    /**
     * Stored by reference: the builder's or expander's list becomes this playlist's track list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. Each method that moves it leaves either -1 or a valid index for
     * the list as it is.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /** The empty playlist. */
    public static Playlist getDefault() {
        return DEFAULT;
    }

    /**
     * True when the arrays name a remote track: such a playlist is kept in a file and expanded
     * again from the arrays on refresh.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        for (String file : context.getResources().getStringArray(filesResId)) {
            if (file.startsWith("http://") || file.startsWith("https://")) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing, so callers can pass
        // getCurrentIndex() directly.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the position rather than keeping the old one. For example,
        // setCurrentIndex(5) on a 3-track list leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 test, asking about -1 while nothing is current would return true.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null uri are skipped, and a null argument matches nothing. When uris
            // repeat, the first match wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another instance of it; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even against this same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track. At the end of a track, repeat ONE_TRACK stays on it. Shuffle picks
     * another track at random. Past the last track the playlist starts over, unless the track
     * ended with repeat OFF: then no track is current.
     */
    public void advance(PlaylistTrigger trigger) {
        int size = items.size();
        // An empty list always ends with no current track, whatever the trigger or modes.
        if (size == 0) {
            currentIndex = -1;
        } else if (trigger == PlaylistTrigger.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Draws from size-1 values and shifts those at or above the current index up by one,
            // so the current track is not picked again. For example, with size 4 and current 1,
            // draws 0, 1, 2 map to 0, 2, 3.
            int next = random.nextInt(size - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            // With 3 tracks at index 2, a completed track under repeat OFF gives -1. A manual
            // skip, or repeat ALL_TRACKS, wraps to 0.
            boolean stop = trigger == PlaylistTrigger.TRACK_COMPLETED && repeatMode == RepeatMode.OFF;
            currentIndex = stop ? -1 : 0;
        }
    }

    /** Moves to the track before, from the first to the last one; shuffle picks one at random. */
    public void previous() {
        int size = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Under shuffle, going back is a manual advance: a random track other than the current
            // one.
            advance(PlaylistTrigger.MANUAL);
        } else {
            // Wraps backwards. With 3 tracks, index 0 or -1 goes to 2 and index 2 goes to 1. An
            // empty list gives -1.
            currentIndex = size == 0 ? -1 : (currentIndex <= 0 ? size : currentIndex) - 1;
        }
    }

    static List<AudioItem> itemsFrom(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> items = new ArrayList<>();
        // Null files gives an empty list. The other arrays are read at the files position, so each
        // must be non-null and at least as long as files.
        for (int i = 0; files != null && i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.TrackType.fromName(trackTypes[i])));
        }
        return items;
    }

    /**
     * Builds a playlist from its resource arrays, or an empty shell to be expanded.
     */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClass;
        private final Resources resources;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistBuilder(Context context) {
            resources = context.getResources();
        }

        public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId,
                                                 int descriptionsResId, int trackTypesResId) {
            // Replaces any arrays loaded before. All four are read from the Resources captured in
            // the constructor.
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            return this;
        }

        public Playlist build() {
            // The name doubles as the id, so two builders with one name make playlists that
            // isSamePlaylist treats as one. Without loadFromResources the arrays are null and the
            // playlist is empty.
            Playlist playlist = new Playlist(name, name, itemsFrom(files, titles, descriptions, trackTypes));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClass = activityClass;
            // The same array instances go onto the playlist so that it can be expanded again from
            // them.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }
    }

    /**
     * Reads a playlist from a JSON file of the app's private files, and writes one there.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Readable, or set to CANCELLED, from another thread. Volatile so the read loop in
         * loadFile sees the change.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The loaded file's time, in milliseconds. */
        public long lastModified;
        private final Playlist playlist;
        /**
         * Set by loadFile and read by buildPlaylist, which is why buildPlaylist must follow a
         * successful loadFile.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void loadFile(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // Resolves the name inside the app's private files directory. Errors opening or
            // reading pass up as IOExceptions without changing state.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of file, ending the loop. A switch of state to CANCELLED
                // also stops it between reads.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    text.write(buffer, 0, n);
                }
                // Decodes once over all the bytes, so a multi-byte UTF-8 character split across
                // two reads still decodes correctly.
                json = new JSONObject(text.toString("UTF-8"));
                lastModified = context.getFileStreamPath(filename).lastModified();
                // A cancellation during reading keeps CANCELLED instead of being overwritten by
                // LOADED.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.LOADED;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist buildPlaylist(Context context) throws IOException {
            try {
                // The top-level id and tracks, and each track's uri and type, are required: a
                // missing one throws JSONException. A missing title or description reads as empty
                // text; the other optional keys read as null.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.getString("id"), json.optString("name"), items);
                result.folder = json.optString("folder", null);
                result.activityClass = json.optString("activityClass", null);
                // A missing source falls back to MANUAL. An unknown name fails the whole build.
                result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.MANUAL.name()));
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.description = json.optString("description", null);
                result.link = json.optString("link", null);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void saveFile(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                // Reads the items of the playlist given to the constructor.
                for (AudioItem item : playlist.items) {
                    // Keys match what buildPlaylist reads. putOpt leaves out null values, which
                    // buildPlaylist then reads back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
                }
                // Shuffle and repeat modes, playback state and the resource arrays are not
                // written, so a playlist loaded from this file gets their defaults.
                JSONObject out = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .putOpt("folder", playlist.folder).putOpt("activityClass", playlist.activityClass)
                        .put("source", playlist.source.name()).put("tracks", tracks)
                        .putOpt("author", playlist.author).putOpt("imageUrl", playlist.imageUrl)
                        .putOpt("description", playlist.description).putOpt("link", playlist.link);
                // The JSON is built completely before the file is opened, so a JSON error leaves
                // any existing file as it was. MODE_PRIVATE replaces that file.
                try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }

    /**
     * Turns a playlist's resource arrays into its tracks. An entry of type "podcast" is an RSS
     * feed: each of its items with an enclosure becomes a track, and its channel's author, image,
     * description and link go to the playlist.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED, FAILED }

        /**
         * Compared ignoring case, so "Podcast" in the track types also marks a feed.
         */
        static final String FEED_TYPE = "podcast";

        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public String activityClass;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the expand loop between entries.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the tracks, fetching the feeds; a feed that cannot be read fails the expansion. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expansion starts makes this call do nothing except return the
            // expander.
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.EXPANDING;
                this.files = files;
                this.titles = titles;
                this.descriptions = descriptions;
                this.trackTypes = trackTypes;
                try {
                    // Cancellation is checked before each entry, not while a feed is downloading.
                    for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                        if (FEED_TYPE.equalsIgnoreCase(trackTypes[i])) {
                            readFeed(files[i]);
                        } else {
                            items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                    AudioItem.TrackType.fromName(trackTypes[i])));
                        }
                    }
                } catch (IOException | XmlPullParserException e) {
                    // The first failing feed stops the loop. Tracks gathered so far stay in the
                    // list, but build then returns null.
                    state = ExpanderState.FAILED;
                }
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Limits on connecting and on waiting for data keep an unresponsive server from
            // blocking expansion indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                AudioItem item = null;
                boolean inImage = false;
                // End tags are handled first, then everything that is not a start tag is skipped,
                // then start tags are matched by name. Channel fields are taken only outside an
                // item, so episode tags with the same name do not overwrite them.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure has no uri and is dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.END_TAG && "image".equals(tag)) {
                        inImage = false;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        item = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(tag)) {
                            imageUrl = parser.nextText().trim();
                        }
                    } else if (item == null) {
                        if ("itunes:image".equals(tag)) {
                            // itunes:image carries its URL in an href attribute. Whichever image
                            // tag comes later in the feed sets imageUrl.
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                            author = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            // Html.fromHtml strips markup and decodes entities before trimming.
                            description = Html.fromHtml(parser.nextText()).toString().trim();
                        } else if ("link".equals(tag)) {
                            link = parser.nextText().trim();
                        }
                    } else if ("enclosure".equals(tag)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        item.description = Html.fromHtml(parser.nextText()).toString().trim();
                    } else if ("pubDate".equals(tag)) {
                        Date date = DateParser.parse(parser.nextText());
                        // Reparsed and reformatted through DateParser so that year has the one
                        // format the episode screen parses back. An unparseable date leaves year
                        // null.
                        item.year = date != null ? DateParser.format(date) : null;
                    }
                }
            } finally {
                // Runs after try-with-resources has closed the stream, and also runs on failure.
                connection.disconnect();
            }
        }

        /** The expanded playlist; null once cancelled or failed. */
        public Playlist build() {
            if (state == ExpanderState.CANCELLED || state == ExpanderState.FAILED) {
                return null;
            }
            // The playlist takes this expander's own list, not a copy.
            Playlist playlist = new Playlist(id, name, items);
            playlist.source = PlaylistSource.AUTOMATIC;
            playlist.activityClass = activityClass;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            // Marked only after the playlist exists. A later cancel() makes any further build
            // return null.
            state = ExpanderState.EXPANDED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isExpanding() {
            return state == ExpanderState.EXPANDING;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }
    }
}

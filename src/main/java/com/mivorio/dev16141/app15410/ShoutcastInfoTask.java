/*
 * Opens the URI with MediaMetadataRetriever on a background thread. The listener then receives
 * MediaMetadata.from's result on the main thread, or null after any runtime failure.
 */
package com.mivorio.dev16141.app15410;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, MediaMetadata> {
    private final MetadataListener listener;

    ShoutcastInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes request headers for remote URIs; none are sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return MediaMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released in every case, and an exception while releasing is
            // swallowed so that it cannot replace the result.
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata data) {
        listener.onMetadataLoaded(data);
    }
}

/*
 * doInBackground reads the tags of the first descriptor it gets. onPostExecute then hands the
 * result to the listener, or null when the data could not be read.
 */
package com.mivorio.dev16141.app15410;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file bundled in the app's assets.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {
    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset can be a slice of a larger file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return MediaMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are freed after success and failure alike; a
            // failure while freeing is ignored.
            try {
                retriever.release();
                files[0].close();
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

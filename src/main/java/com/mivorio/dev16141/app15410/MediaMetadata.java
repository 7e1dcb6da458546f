package com.mivorio.dev16141.app15410;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file.
 */
final class MediaMetadata {
    String artist;
    String album;
    String year;

    /** The tags the retriever holds; null when it holds none of them. */
    static MediaMetadata from(MediaMetadataRetriever retriever) {
        MediaMetadata data = new MediaMetadata();
        data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        data.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        data.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return data.artist == null && data.album == null && data.year == null ? null : data;
    }
}

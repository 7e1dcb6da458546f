package com.mivorio.dev16141.app15410;

/**
 * Told on the main thread of the tags a track info task read, or null when it read none.
 */
interface MetadataListener {
    void onMetadataLoaded(MediaMetadata data);
}

package com.mivorio.dev16141.app15410;

/**
 * Detail screen that a launch still has to open; a dashboard launch clears it.
 */
final class DetailState {
    static boolean pendingDetail;
    static int pendingIndex;
}

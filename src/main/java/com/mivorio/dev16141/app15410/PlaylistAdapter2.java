package com.mivorio.dev16141.app15410;

import android.content.Context;

/**
 * The playlist adapter as the radio screen names it and its listeners.
 */
public class PlaylistAdapter2 extends PlaylistAdapter {

    public interface OnTrackChosenListener extends ItemClickListener {
    }

    public interface OnTrackLongPressListener extends ContextMenuBuilder {
    }

    public PlaylistAdapter2(Context context, OnTrackChosenListener chosenListener,
                            OnTrackLongPressListener longPressListener, Playlist playlist) {
        super(context, chosenListener, longPressListener, playlist);
    }
}

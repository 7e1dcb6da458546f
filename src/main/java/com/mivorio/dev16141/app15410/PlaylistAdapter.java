/*
 * Adapts a Playlist to a RecyclerView with one track row per position, reading the playlist each
 * time a row is bound. setPlaylist and setCacheSession replace what is shown and redraw every row.
 * Taps and context-menu requests go to the two callbacks with the row's position at the moment of
 * the event.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title and description, the current track marked, and with
 * a cache session the track's download state. A tap
 * chooses the track; a long press opens its context menu, whose items reach the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuBuilder {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface OnTrackChosenListener extends ItemClickListener {
    }

    public interface OnTrackLongPressListener extends ContextMenuBuilder {
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    /**
     * Labels indexed by the ordinal of a cache status, so R.array.cache_states needs one entry per
     * status, in enum order.
     */
    private final String[] cacheStates;
    private Playlist playlist;
    private CacheSession cacheSession;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuBuilder menuBuilder,
                           Playlist playlist) {
        // With no cache session, the status text stays empty.
        this(context, clickListener, menuBuilder, playlist, null);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuBuilder menuBuilder,
                           Playlist playlist, CacheSession cacheSession) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.cacheSession = cacheSession;
        this.cacheStates = context.getResources().getStringArray(R.array.cache_states);
    }

    public void setCacheSession(CacheSession cacheSession) {
        this.cacheSession = cacheSession;
        // Redraws every row, since any track's status may change with a new session.
        notifyDataSetChanged();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder never runs against a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.status.setText(cacheSession != null ? cacheStates[cacheSession.getStatus(item.uri).ordinal()] : "");
        // Activated marks the row of the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays correct after rows move without
                // being bound again.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the position at long-press time, for the same reason as the click handler.
                menuBuilder.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_list_title);
            description = itemView.findViewById(R.id.track_list_description);
            status = itemView.findViewById(R.id.track_list_status);
        }
    }
}

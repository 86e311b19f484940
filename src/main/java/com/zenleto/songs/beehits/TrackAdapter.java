/*
 * Feeds a RecyclerView one row per playlist entry, binding the title and description, plus the
 * player state's name on the current entry only. setPlaylist swaps the playlist and redraws every
 * row, and a null playlist shows no rows. Clicks and context-menu requests on a row go to the two
 * listeners with the row's adapter position.
 */
package com.zenleto.songs.beehits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per song of the playlist; the current song shows the player's state.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;

    TrackAdapter(final Context context, final ItemClickListener clickListener,
                 final ContextMenuListener menuListener, final Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(final int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(
                LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
        // Listeners are set once per holder and read getAdapterPosition when the event happens, so
        // a recycled holder reports the entry it shows now. While the row is being removed that
        // position can be RecyclerView.NO_POSITION, and the listeners receive it unchanged.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        // Binding only happens for positions below getItemCount, which is 0 for a null playlist,
        // so playlist is non-null here.
        final AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        final boolean current = playlist.isCurrentIndex(position);
        holder.state.setText(current ? playlist.playerState.name() : "");
        // Holders are reused, so non-current rows must clear and hide the state explicitly.
        // Otherwise a row that was once current would keep showing it.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the three text views once, when the row is inflated, so binding does no view
     * searches.
     */
    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
            state = itemView.findViewById(R.id.track_row_state);
        }
    }
}

/*
 * Renders each position of the current Playlist. Title and description come from the item; row
 * activation and the play or pause marker come from the playlist's current index and
 * playbackState. Clicks and long presses go out as adapter positions to the two listeners. A null
 * playlist shows an empty list.
 */
package com.miritix.dollyparton;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist, one row layout per screen. The row of the playlist's current
 * track is activated, and its marker shows whether the player plays or pauses it.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * The caller's playlist, not a copy, so changes to it show only after a rebind; it may be
     * null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since a new playlist may change any row's text or activation.
        notifyDataSetChanged();
    }

    /**
     * Returns the AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A position with no item shows empty text instead of throwing.
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(item != null ? item.description : null);

        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Only Playing and Paused get a marker; any other state hides it, even on the current row.
        // INVISIBLE keeps the marker's space, so rows stay aligned.
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            holder.markerView.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.markerView.setVisibility(View.VISIBLE);
        } else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            holder.markerView.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.markerView.setVisibility(View.VISIBLE);
        } else
            holder.markerView.setVisibility(View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView markerView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.row_title);
            descriptionView = (TextView)itemView.findViewById(R.id.row_description);
            markerView = (ImageView)itemView.findViewById(R.id.row_marker);
            itemView.setOnClickListener(this);
            // A long press opens the row's context menu, which the activity fills.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() gives NO_POSITION (-1) while a row is being removed or rebound,
            // and the listener receives it unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Passes the row's position so the activity can fill the menu for that track.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

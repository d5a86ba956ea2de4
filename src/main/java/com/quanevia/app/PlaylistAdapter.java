/*
 * Binds a Playlist to a RecyclerView with one inflated row per entry, and passes taps and long
 * presses back to the screen as adapter positions. The playlist may be null, which shows an empty
 * list; setPlaylist swaps it and rebinds every row. Each RowHolder attaches itself as its row's
 * listener once, in its constructor, and reads the row's position only when an event arrives.
 */
package com.quanevia.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per track, in the screen's row layout: the title in
 * R.id.row_title, the description (hidden when empty) in R.id.row_description, and the playlist's
 * current track activated. A tap goes to the ItemClickListener and a long press opens the
 * ContextMenuCreator's menu, both with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills a row's context menu. Items are added with the row position as their id and the
     * action as their group, which onContextItemSelected reads back.
     */
    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it; null means no rows, which getItemCount and
     * getItem both check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (or the same one after a change) and redraws every row. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null when there is none. */
    public Object getItem(int position) {
        // The index is checked against the playlist first, so a stale position (for example one
        // read before the list changed) gives null instead of reaching getItem.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed
        // only so the row's layout params are resolved against it.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item == null ? null : item.title);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a track without a description takes no space in its row.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        // Set on every bind, so a recycled row drops the current-track mark of the track it showed
        // before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at event time rather than stored at bind time, so the index stays right after
            // rows above are inserted or removed. It is NO_POSITION while the row is being removed
            // or before the layout catches up, and then the tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same rule as onClick: with NO_POSITION no items are added, so the menu stays empty.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuCreator.onCreateItemContextMenu(menu, position);
            }
        }
    }
}

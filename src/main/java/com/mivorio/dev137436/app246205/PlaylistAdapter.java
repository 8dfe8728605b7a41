/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist field,
 * and setPlaylist swaps that field and then redraws every row. Each ViewHolder registers itself as
 * its row's click and context-menu listener. It forwards the row's adapter position to the
 * listeners given to the constructor, so both listeners must be non-null. The playlist's current
 * index and playerState decide which row shows an icon and which icon it shows.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track: its title, and on the current track the player's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told the index of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Package-visible and replaced by setPlaylist. A null playlist makes getItemCount return 0, so
     * no row is bound while it is null.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView keeps showing the rows of the previous playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    /**
     * Rows other than the current one, and a stopped current one, show no state.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the item's URI as the row text.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Passing 0 as an image resource clears the icon, which is what non-current rows and a
        // stopped current row get.
        int state = 0;
        if (position == playlist.getCurrentIndex()) {
            switch (playlist.playerState) {
                // Preparing falls through to the play icon, so a track that is still preparing
                // already shows as playing.
                case Preparing:
                case Playing:
                    state = R.drawable.ic_play;
                    break;
                case Paused:
                    state = R.drawable.ic_pause;
                    break;
                default:
                    break;
            }
        }
        holder.state.setImageResource(state);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            state = (ImageView) itemView.findViewById(R.id.item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not at bind time, so it follows rows that moved
            // after binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

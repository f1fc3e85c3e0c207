/*
 * Binds a playlist's tracks to recycled rows inflated from the layout id given at construction.
 * Each row shows the track's title, its description when that is non-empty, and a marker that is
 * visible only on the index the playlist reports as playing. Each row holder registers itself as
 * its row's click and context-menu listener and passes the adapter position to the two listener
 * interfaces, so the screen decides what a tap or a long press does. Swapping the playlist redraws
 * every row.
 */
package com.garlevel.abdulwadood.hanif;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: title, description and a marker on the current track.
 * A tap plays the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistClickListener {
        void onTrackClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistClickListener clickListener;
    private final PlaylistContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null is allowed: getItemCount then reports zero rows, so onBindViewHolder is never asked to
     * read from it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistClickListener clickListener,
                           PlaylistContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since nothing here compares the old list with the new one.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public Object getItem(int position) {
        // With three tracks, positions 0 to 2 give a track, and 3 or -1 give null.
        return playlist != null && position >= 0 && position < playlist.size() ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description is GONE rather than INVISIBLE, so it takes no space in the
        // row.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the marker's space reserved in every row. Rebinding is what moves the
        // marker when the current index changes.
        holder.playing.setVisibility(playlist.isPlayingIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            playing = row.findViewById(R.id.playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition reflects pending adapter changes, unlike the position at bind
            // time, and is RecyclerView.NO_POSITION (-1) while the row is being removed.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

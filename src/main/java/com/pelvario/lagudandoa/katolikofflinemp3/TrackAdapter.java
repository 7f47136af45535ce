/*
 * Binds a Playlist to a RecyclerView. The row count and the rows come straight from the playlist,
 * and setPlaylist swaps the playlist and redraws every row. Each view holder makes itself its
 * row's click and context-menu listener and forwards the adapter position to the caller's
 * listeners, which can map it back to a track through getItem. The row layout is passed in, but it
 * must contain a TextView with the id row_title.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist, one per track, showing its title. A tap on a row goes to the
 * ItemClickListener, and a long press opens the row's context menu, filled by the
 * ContextMenuListener. The current track's row is marked as activated.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound, which also refreshes which row is
        // activated.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // A missing playlist or an out-of-range position gives null instead of an exception.
        return (playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // The activated state is set only on bind, so the highlight moves only when the rows are
        // rebound, for example through setPlaylist.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the adapter is being
            // updated, so the listener can receive -1.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position can be NO_POSITION (-1) here too, so the listener should check it
            // before looking up a track.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

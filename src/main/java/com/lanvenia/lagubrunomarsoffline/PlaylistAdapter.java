/*
 * Binds a Playlist to RecyclerView rows: the row count and row contents come straight from the
 * playlist field, and taps and long-presses on a row go to the Listener with that row's adapter
 * position. Swapping the playlist through setPlaylist rebinds every row, which is also how a new
 * current track gets its bold title and selected state.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Callbacks get the row's adapter position, which is the track index in the bound playlist.
     */
    public interface Listener {
        void onTrackSelected(int index);

        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /** A screen that also handles clicks on its own controls. */
    public interface ClickListener {
    }

    private final LayoutInflater inflater;
    private final Listener listener;
    private final int rowLayoutId;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, Listener listener, ClickListener clickListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rows show the current track as it was at their last bind, so they redraw only after a
        // notify such as this one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions stay below getItemCount, so getItem finds a track here and a null playlist
        // never reaches this point.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.row_title);
            description = (TextView) v.findViewById(R.id.row_description);
            v.setOnClickListener(this);
            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or laid out, and that value is passed on unchanged.
            listener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            listener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Binds each track of the current playlist to a row showing title, description and cache state,
 * with the current track in bold. Clicks and context menus go to the two listeners with the row's
 * current adapter position. setPlaylist swaps the data and redraws every row; a null playlist
 * shows no rows.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of the playlist: title, description and cache state; the current track's title is bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface TrackClickListener {
        void onTrackClicked(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int index) {
        // Null when no playlist is set or the index is out of range.
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override public void onBindViewHolder(final RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Cache state is looked up only when the context is an Audio42861. Any other context gets
        // an empty item, so the status stays blank.
        CacheItem cacheItem = context instanceof Audio42861 ? ((Audio42861) context).getCacheItem(item.uri) : CacheItem.empty();
        // A kept file shows as cached whatever its status, and QUEUED or DOWNLOADING shows as
        // downloading. Every other state shows nothing.
        holder.cacheStatus.setText(cacheItem.keep ? context.getString(R.string.status_cached)
                : cacheItem.status == CacheItem.CacheState.QUEUED || cacheItem.status == CacheItem.CacheState.DOWNLOADING
                ? context.getString(R.string.status_downloading) : "");
        // The position is read at click time rather than captured, because a row can move after
        // binding. It can be NO_POSITION (-1) during a pending data change.
        holder.itemView.setOnClickListener(v -> clickListener.onTrackClicked(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheStatus;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title_text);
            description = view.findViewById(R.id.description_text);
            cacheStatus = view.findViewById(R.id.cache_status_text);
        }
    }
}

package com.melrolio.HCSBBibleFreeApp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolio.HCSBBibleFreeApp.CacheItem.CacheStatus;

/**
 * The episode list of a podcast screen: one row per playlist index, in playlist order, so
 * adapter positions and playlist indexes agree. A row shows the title, marks the playlist's
 * current track (activated background, and the playing mark while the player is preparing,
 * playing or paused) and shows the cache status of the episode, or else its saved position.
 * A tap calls EpisodeClickListener.onEpisodeClick(position); a long press opens a context menu
 * that EpisodeContextListener.onCreateEpisodeContextMenu(menu, position) fills.
 * The row layout needs the ids row_title, row_status and row_playing_mark.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    public interface EpisodeClickListener {
        /**
         * The position may be RecyclerView.NO_POSITION when the row is no longer in the list.
         */
        void onEpisodeClick(int position);
    }

    public interface EpisodeContextListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheFilter cache;

    /**
     * The playlist and the cache may be null: the list is then empty, or shows no cache status.
     */
    public EpisodeAdapter(Context context, EpisodeClickListener clickListener, EpisodeContextListener contextListener,
                          Playlist playlist, CacheFilter cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist (or the same one again) and redraws the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Sets where the rows read cache status and saved positions from; null shows neither.
     */
    public void setCache(CacheFilter cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * The playlist item at the position, or null.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new EpisodeViewHolder(row);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = getItem(position);

        boolean isCurrent = (playlist != null) && playlist.isCurrentItem(position);
        boolean isActive = isCurrent && (playlist.playerState == AudioService.PlaybackState.Preparing
                || playlist.playerState == AudioService.PlaybackState.Playing
                || playlist.playerState == AudioService.PlaybackState.Paused);

        holder.itemView.setActivated(isCurrent);

        holder.titleView.setText((item != null && item.title != null) ? item.title : "");
        holder.titleView.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);

        holder.playingMark.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);

        String status = getStatusText(item);
        holder.statusView.setText(status);
        holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The cache status label (downloading, downloaded, ...) when the cache knows the file, else
     * the saved position when there is one, else "".
     */
    private String getStatusText(AudioItem item) {
        if (item == null || cache == null || item.uri == null) {
            return "";
        }
        CacheStatus status = cache.getStatus(item.uri);
        if (status != null && status != CacheStatus.NONE && status != CacheStatus.STOPPED && status != CacheStatus.READY) {
            return status.getLabel(context);
        }
        int position = cache.getProgress(item.uri);
        if (position > 0) {
            return context.getString(R.string.row_saved_position, TimeFormatter.formatTime(position));
        }
        return "";
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView statusView;
        final View playingMark;

        EpisodeViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            statusView = (TextView) row.findViewById(R.id.row_status);
            playingMark = row.findViewById(R.id.row_playing_mark);
            row.setOnClickListener(this);
            // A long press shows the context menu; the screen's onContextItemSelected gets the
            // chosen item.
            row.setOnCreateContextMenuListener(this);
        }

        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onEpisodeClick(getAdapterPosition());
            }
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) {
                contextListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

/*
 * Maps a Playlist onto rows of the given layout. Each bind reads the track, the playlist's current
 * index and its playerState, so a row's icon changes only when the adapter is notified. Taps and
 * long presses on a row go to the two listeners with the row's adapter position.
 */
package com.dalvodex.platnum2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist, one row each, in the given row layout (ids title, description and
 * state_icon). The state icon is selected on the current track and activated while that track
 * plays. A tap reports the row's index; a long press opens the activity's context menu, which the
 * ContextMenuListener fills for that index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Replaces the whole list, so every row is rebound; passing null leaves the adapter with no
     * rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    /**
     * A null playlist counts as empty, so no row is bound without one.
     */
    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // row's layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // An untitled track shows its uri instead; the title counts as missing when it is null or
        // empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a track with no description takes no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.stateIcon.setSelected(current);
        // For the current track while paused or stopped, the icon is selected but not activated;
        // any other row gets neither.
        holder.stateIcon.setActivated(current && playlist.playerState == AudioService.PlaybackState.Playing);
    }

    /**
     * Finds the three views once per inflated row and registers itself as the row's click and
     * context menu listener.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            stateIcon = (ImageView) row.findViewById(R.id.state_icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position now, not the one it had when bound, so a
            // list changed since binding still reports the right track.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}

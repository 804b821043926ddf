package com.mivorio.dev547329.app584078;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, one per track in list order: title, description, and on the
 * current track a mark of its playback state. A tap reports the row's position; a long press
 * lets the screen fill the context menu, then adds the playback and download entries (groups 11
 * to 19, item id = position) that the screen's onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null for a bad position or no playlist. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateTrackContextMenu(menu, position);
                addTrackEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setSelected(current);
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
    }

    /**
     * Play (14), or on the current track resume (15) when paused, pause (16) when playing, and
     * stop (17); start at beginning (18) but for live streams; and for remote files download and
     * play (11), download (12), cancel download (13) and delete download (19).
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (!item.source.isLiveStream()) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (item.isCacheable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_cache);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}

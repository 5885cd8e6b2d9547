/*
 * Shows a Playlist in a RecyclerView, one row per track, using the row layout the caller passes
 * in. The adapter keeps no copy of the tracks: it reads the count, titles and highlighted row from
 * the playlist on each bind, so rows refresh only after setPlaylist or another notify call. Taps
 * and context-menu requests go to the two listeners with the row's adapter position at that
 * moment.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track showing its title. The list's cursor is marked as selected, and the track that
 * the player has as activated. A tap plays the row's track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private final int rowLayoutId;
    /**
     * May be null; getItem and getItemCount then answer null and 0.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener,
                    OnItemContextListener contextListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the holder is created,
                // because one holder is reused for many rows; it is RecyclerView.NO_POSITION (-1)
                // while the row is being removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // This is not null-checked: with no playlist the count is 0, so no row is bound.
        boolean current = position == playlist.currentIndex();
        holder.itemView.setSelected(current);
        // A current row whose player is Stopped stays selected but is not activated.
        holder.itemView.setActivated(current
                && playlist.playerState != AudioService.PlayerState.Stopped);
    }
}

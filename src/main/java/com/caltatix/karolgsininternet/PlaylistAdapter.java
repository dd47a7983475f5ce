/*
 * Adapts a Playlist to a RecyclerView, showing nothing while the playlist is null. Each RowHolder
 * inflates the layout id given at construction. Binding sets the title, and shows a playing or
 * paused marker only on the playlist's current index. Taps and context-menu requests go to the two
 * listeners with the row's adapter position. setPlaylist swaps the source and redraws every row.
 */
package com.caltatix.karolgsininternet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout: the title, and on the current track whether
 * it is playing. A tap goes to the ItemClickListener; a long press opens the row's context menu,
 * which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Gets the row's adapter position at tap time, which is RecyclerView.NO_POSITION (-1) while
     * the row's position is pending.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Replaces the whole source and rebinds all rows; null empties the list, because getItemCount
     * then gives 0.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? null : item.title);
        // playlist is not null here: rows are bound only for positions below getItemCount, which
        // is 0 without a playlist.
        if (playlist.isCurrentIndex(position))
        {
            holder.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Playing ?
                    R.drawable.ic_row_playing : R.drawable.ic_row_paused);
            holder.state.setVisibility(View.VISIBLE);
        } else
        {
            // GONE is set on every bind because holders are recycled; otherwise a holder that
            // showed the marker for the old current track would keep it.
            holder.state.setVisibility(View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            // The holder handles its own row's clicks and menu requests, so the position is looked
            // up when the event happens, not when the row was bound.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}

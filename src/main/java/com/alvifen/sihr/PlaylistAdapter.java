package com.alvifen.sihr;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row per track (layout audio_list_item): the title, bold
 * for the current track, and the description. A tap on a row goes to the ItemClickListener, and a
 * long press opens the row's context menu, which the ItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told the index of the track whose row was tapped. */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /** Fills the context menu of the track whose row was long-pressed. */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ItemContextMenuListener itemContextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ItemContextMenuListener itemContextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.itemContextMenuListener = itemContextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another list (or the same one changed) and redraws every row. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.get(position) : null;
        String title = "";
        String description = "";
        if (item != null) {
            // A track without a title shows its address.
            title = item.title != null && item.title.length() > 0 ? item.title : (item.uri != null ? item.uri : "");
            description = item.description != null ? item.description : "";
        }
        boolean current = playlist != null && playlist.isCurrent(position);

        if (holder.titleView != null) {
            holder.titleView.setText(title);
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setSelected(current);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            descriptionView = itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            // Setting the listener also makes the row long-clickable, so a long press opens the menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (itemContextMenuListener != null && position != RecyclerView.NO_POSITION) {
                itemContextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}

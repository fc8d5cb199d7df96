/*
 * RecyclerView adapter that renders the items of a Playlist as rows. onCreateViewHolder inflates
 * layoutResId into a TrackViewHolder, which looks up the title, description and play-marker views.
 * It also routes clicks and context-menu creation to the two listener interfaces, passing the
 * adapter position. onBindViewHolder fills each row from the item at that position: the item title
 * or a numbered fallback, the description, and a marker on the current item whose icon follows the
 * playlist's playerState. setPlaylist swaps the data and redraws every row.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter
        extends RecyclerView.Adapter {

    private LayoutInflater inflater = null;
    /**
     * Layout inflated for every row; it is set by the constructor.
     */
    private int layoutResId = -1;
    private Playlist playlist = null;
    /**
     * Replaced in the constructor by the R.string.track_n resource; it must accept one integer
     * argument, since String.format receives position + 1.
     */
    private String trackFormat = "Track %d";
    /**
     * When true, descriptions go through Html.fromHtml and are flattened to plain text; when
     * false, they are shown as stored.
     */
    private boolean html = false;

    /**
     * Click listener to trigger navigation from click events.
     */
    private ItemClickListener clickListener = null;
    private ContextMenuListener menuListener = null;

    /**
     * Inner, non-static class, so that it can reach the enclosing adapter's listeners.
     */
    public final class TrackViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarker = null;

        public TrackViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            // findViewById returns null when the layout lacks an id, and onBindViewHolder checks
            // each view, so a layout may omit any of the three.
            this.titleView = itemView.findViewById(R.id.title);
            this.descriptionView = itemView.findViewById(R.id.description);
            this.playMarker = itemView.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
            // pending, and that value is passed to the listener unchanged.
            int position = this.getAdapterPosition();
            // clickListener must be non-null once rows can be clicked.
            PlaylistAdapter.this.clickListener.onItemClick(position);
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v,
                                              ContextMenu.ContextMenuInfo menuInfo) {
            int position = this.getAdapterPosition();
            // menuListener must be non-null once a context menu can be opened; the position may
            // also be -1 here.
            PlaylistAdapter.this.menuListener.onCreateMenu(menu, position);
        }
    }

    /**
     * Interface implemented by the parent activity/fragment for receiving click events.
     */
    public interface ItemClickListener {

        void onItemClick(int arrayIndex);
    }

    public interface ContextMenuListener {

        void onCreateMenu(ContextMenu menu, int arrayIndex);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutResId = layoutResId;
        // Reads the format from resources, replacing the built-in default.
        this.trackFormat = context.getResources().getString(R.string.track_n);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
    }

    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged makes RecyclerView rebind every visible row against the new
        // playlist.
        this.notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // A null playlist shows zero rows.
        return null != this.playlist ? this.playlist.size() : 0;
    }

    @Override
    public final long getItemId(int position) {
        // The row ID is the position itself, so IDs shift when items are inserted or removed.
        return position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder creates only TrackViewHolder instances.
        TrackViewHolder viewHolder = (TrackViewHolder) holder;
        if (null == this.playlist || null == viewHolder) {
            return;
        }

        // Get element from the dataset at this position
        // Replace the contents of the view with that element
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            if (viewHolder.titleView != null) {
                // try audio item title first
                if (item.title != null && item.title.length() > 0) {
                    viewHolder.titleView.setText(item.title);
                } else {
                    // fall back to a numbered or default title
                    if (this.getItemCount() > 1) {
                        String format = trackFormat != null ? trackFormat : "Track %d";
                        viewHolder.titleView.setText(String.format(format, position + 1));
                    } else {
                        viewHolder.titleView.setText(R.string.single_track_default_title);
                    }
                }
            }

            if (viewHolder.descriptionView != null) {
                // In case the description has HTML tags, render them and strip out every tag.
                if (html) {
                    if (item.description != null && item.description.length() > 0) {
                        viewHolder.descriptionView.setText(
                                Html.fromHtml(item.description).toString());
                        viewHolder.descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        // Text is cleared as well as hidden, so a recycled row does not keep the
                        // previous item's description.
                        viewHolder.descriptionView.setText("");
                        viewHolder.descriptionView.setVisibility(View.GONE);
                    }
                } else if (item.description != null && item.description.length() > 0) {
                    viewHolder.descriptionView.setText(item.description);
                    viewHolder.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.descriptionView.setText("");
                    viewHolder.descriptionView.setVisibility(View.GONE);
                }
            }

            if(viewHolder.playMarker != null){
                // Only the current item shows a marker, and its icon follows playerState. Any
                // state other than Stopped or Paused shows the play icon.
                if (this.playlist.isCurrentIndex(position))
                {
                    if (this.playlist.playerState == AudioService.State.Stopped) {
                        viewHolder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                    } else if (this.playlist.playerState == AudioService.State.Paused) {
                        viewHolder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    } else {
                        viewHolder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    }
                    viewHolder.playMarker.setVisibility(View.VISIBLE);
                }
                else
                {
                    // INVISIBLE, unlike GONE, keeps the marker's space in the row.
                    viewHolder.playMarker.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (viewHolder.titleView != null) {
                viewHolder.titleView.setText("Error: item " + position + " is null");
            }
            if (viewHolder.descriptionView != null) {
                viewHolder.descriptionView.setText("");
            }
        }
    }

    /**
     * Inflates the item views which is designed in xml layout file
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false gives the row the parent's layout
        // parameters and leaves attaching to RecyclerView.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(this.layoutResId, parent, false);
        return new TrackViewHolder(view);
    }

    public final Object getItem(int position) {
        // Returns the AudioItem as an Object, or null when no playlist is set.
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }
}

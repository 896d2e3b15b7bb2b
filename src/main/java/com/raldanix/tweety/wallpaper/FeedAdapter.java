/*
 * Binds feed rows from a cursor to grid cells; the cursor, thumbnail size and title colour are all
 * set from outside, and each setter redraws every cell. A click on a cell or on its Share button
 * moves the shared cursor to that cell's row and hands it, with the position, to the listener
 * given to the constructor. Until swapCursor supplies a cursor the grid is empty.
 */
package com.raldanix.tweety.wallpaper;

import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The feed's grid: each item shows its cached thumbnail (_data), its title and a Share button.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void shareItem(Cursor cursor, int position);
    }

    private final OnItemClickListener clickListener;
    private final OnItemShareListener shareListener;
    private Cursor cursor;
    /**
     * 0 until setItemSize gives a width; onBindViewHolder resizes only when it is positive.
     */
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Starts at 0, a transparent background, until setToolbarColor is called.
     */
    private int toolbarColor;

    public FeedAdapter(OnItemClickListener clickListener, OnItemShareListener shareListener) {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    /**
     * Sizes each thumbnail; 0 keeps the layout's size.
     */
    public void setItemSize(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
        notifyDataSetChanged();
    }

    public void clearItemSize() {
        setItemSize(0, 0);
    }

    public void setToolbarColor(int color) {
        toolbarColor = color;
        notifyDataSetChanged();
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_item, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not captured here, because the holder is reused
            // for other rows.
            cursor.moveToPosition(holder.getAdapterPosition());
            // The listener gets the cursor already placed on the clicked row.
            clickListener.onItemClick(cursor, holder.getAdapterPosition());
        });
        holder.itemView.findViewById(R.id.share).setOnClickListener(v -> {
            cursor.moveToPosition(holder.getAdapterPosition());
            shareListener.shareItem(cursor, holder.getAdapterPosition());
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The shared cursor is moved on every bind, so no other code can rely on where it was
        // left.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.title.setBackgroundColor(toolbarColor);
        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        // A row without a cached thumbnail clears the image, so a recycled cell does not keep the
        // previous row's picture.
        holder.thumb.setImageURI((path == null) ? null : Uri.parse(path));
        if (thumbWidth > 0) {
            // Height follows width: a width of 0 leaves both at the layout's values, whatever
            // height was given.
            holder.thumb.getLayoutParams().width = thumbWidth;
            holder.thumb.getLayoutParams().height = thumbHeight;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding does not search the view tree again.
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}

/*
 * Shows a row per background resource id in a RecyclerView and marks one row as selected with a
 * border. The constructor's list gives both the row count and each row's image, except row 1,
 * which shows the bitmap passed in. A tap moves the selection, rebinds the old and new rows, then
 * reports the tapped position to the BackgroundSelectListener.
 */
package com.zalratec.pip.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.pip.listener.BackgroundSelectListener;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.util.ArrayList;

public class BackgroundAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private BackgroundSelectListener listener;
    ArrayList<Integer> items = null;
    /**
     * Index of the bordered row, starting at 0; it is public, and within this class only a tap
     * changes it.
     */
    public int selectedPosition = 0;
    Bitmap customBitmap;

    public BackgroundAdapter(Context context, ArrayList<Integer> items, Bitmap customBitmap, BackgroundSelectListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.items = items;
        this.customBitmap = customBitmap;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BackgroundViewHolder) holder, position);
    }

    public void bindItem(BackgroundViewHolder holder, int position) {
        // Every bind sets the border one way or the other, so a recycled holder never keeps the
        // border of the row it showed before.
        holder.selectionBorder.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        // Position 1 shows the custom bitmap instead of a resource
        if (position == 1) {
            holder.thumbnail.setImageBitmap(customBitmap);
        } else {
            // Reached for every position but 1; the entry at index 1 still counts toward
            // getItemCount(), but its resource id is never drawn.
            holder.thumbnail.setImageResource(items.get(position));
        }
    }

    public BackgroundViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_my_background_application_man, parent, false);
        BackgroundViewHolder viewHolder = new BackgroundViewHolder(view);
        return viewHolder;
    }

    public class BackgroundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;
        TextView selectionBorder;

        public BackgroundViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.ivMyAppIcons);
            selectionBorder = (TextView) view.findViewById(R.id.selectedBorder);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Keep the old position so both the old and new rows go through notifyItemChanged() after
            // selectedPosition changes.
            int previousPosition = selectedPosition;
            selectedPosition = getAdapterPosition();
            // Example: with row 0 selected, a tap on row 3 rebinds row 0 without its border and
            // row 3 with it.
            BackgroundAdapter.this.notifyItemChanged(previousPosition);
            BackgroundAdapter.this.notifyItemChanged(selectedPosition);
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}

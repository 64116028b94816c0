/*
 * Shows style frames as thumbnails in a RecyclerView, loading each from its path string or, for
 * the "offLine" marker, from its resource id. One row carries a selection border. A tap moves it,
 * rebinds the old and new rows, then tells the PipStyleListListener the tapped position.
 * selectPosition lets a caller move the border the same way without a listener call.
 */
package com.zalratec.pip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalratec.pip.listener.PipStyleListListener;
import com.zalratec.pip.model.FrameItem2;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.util.ArrayList;

public class PipStyleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public int selectedPosition = 0;
    /**
     * Replaced by the constructor's list, which supplies the row count and each row's path and
     * resource id.
     */
    ArrayList<FrameItem2> items = new ArrayList<>();
    Context context;
    private PipStyleListListener listener;

    public PipStyleListAdapter(Context context, ArrayList<FrameItem2> items, PipStyleListListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pip_style_item_row, parent, false);
        return new PipStyleListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PipStyleListViewHolder pipStyleListViewHolder = (PipStyleListViewHolder) holder;
        // Set on each bind in both directions, so a recycled holder drops the border of the row it
        // last showed.
        pipStyleListViewHolder.selectionBorder.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        // Online items load from their URL, offline ones from a bundled resource
        if (!items.get(position).getPath().equalsIgnoreCase("offLine")) {
            // A path other than the marker goes straight to Glide, which loads it as a bitmap into
            // the thumbnail.
            String imageUrl = items.get(position).getPath();
            Glide.with(context).asBitmap()
                    .load(imageUrl)
                    .into(pipStyleListViewHolder.thumbnail);
        } else {
            // Offline rows also go through Glide, with the item's resource id as the source.
            int resourceId = items.get(position).getResourceId();
            Glide.with(context).asBitmap()
                    .load(resourceId)
                    .into(pipStyleListViewHolder.thumbnail);
        }
    }

    /**
     * Saves the old selection first, so both the old and new rows reach notifyItemChanged().
     */
    public void selectPosition(int position) {
        int previousPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(previousPosition);
        notifyItemChanged(selectedPosition);
    }

    class PipStyleListViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        TextView selectionBorder;

        PipStyleListViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.img_filter);
            nameText = (TextView) itemView.findViewById(R.id.tv_filter);
            selectionBorder = (TextView) itemView.findViewById(R.id.selectedBorder);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: with row 1 selected, a tap on row 3 rebinds rows 1 and 3, then
                    // reports 3 to the listener.
                    int previousPosition = selectedPosition;
                    selectedPosition = getAdapterPosition();
                    PipStyleListAdapter.this.notifyItemChanged(previousPosition);
                    PipStyleListAdapter.this.notifyItemChanged(selectedPosition);
                    listener.onPipStyleSelected(getAdapterPosition());
                }
            });
        }
    }

}

/*
 * Lists style frames as thumbnails in a RecyclerView, loading each from its path or, when the path
 * is the marker "offLine", from its resource id. A tap does not change the selection; it passes
 * the tapped position and the current selection to the OnFrameClickListener. The border moves only
 * when updateSelection or selectPosition is then called.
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
import com.zalratec.pip.listener.OnFrameClickListener;
import com.zalratec.pip.model.FrameItem2;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.util.ArrayList;

public class PipStyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public int selectedPosition = 0;
    /**
     * The empty list is replaced by the constructor's list, so getItemCount() and every bind read
     * the caller's list.
     */
    ArrayList<FrameItem2> items = new ArrayList<>();
    Context context;
    private OnFrameClickListener listener;

    public PipStyleAdapter(Context context, ArrayList<FrameItem2> items, OnFrameClickListener listener) {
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
        return new PipStyleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PipStyleViewHolder pipStyleViewHolder = (PipStyleViewHolder) holder;
        pipStyleViewHolder.selectionBorder.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        // Online items load from their URL, offline ones from a bundled resource
        if (!items.get(position).getPath().equalsIgnoreCase("offLine")) {
            String imageUrl = items.get(position).getPath();
            Glide.with(context).asBitmap()
                    .load(imageUrl)
                    .into(pipStyleViewHolder.thumbnail);
        } else {
            int resourceId = items.get(position).getResourceId();
            Glide.with(context).asBitmap()
                    .load(resourceId)
                    .into(pipStyleViewHolder.thumbnail);
        }
    }

    /**
     * Unlike selectPosition, the caller supplies the previous index, so the row passed in is the
     * one rebound, whatever selectedPosition held.
     */
    public void updateSelection(int previousPosition, int position) {
        selectedPosition = position;
        notifyItemChanged(previousPosition);
        notifyItemChanged(selectedPosition);
    }

    public void selectPosition(int position) {
        int previousPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(previousPosition);
        notifyItemChanged(selectedPosition);
    }

    class PipStyleViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        TextView selectionBorder;

        PipStyleViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.img_filter);
            nameText = (TextView) itemView.findViewById(R.id.tv_filter);
            selectionBorder = (TextView) itemView.findViewById(R.id.selectedBorder);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: with row 2 selected, a tap on row 6 calls onFrameClick(6, 2), and
                    // the border stays on row 2 until one of the select methods runs.
                    listener.onFrameClick(getAdapterPosition(), selectedPosition);
                }
            });
        }
    }

}

/*
 * Lists filter thumbnails, each with its name, in a RecyclerView and tracks one selected row with
 * a border. Every thumbnail is drawn at the same rotation given to the constructor. A tap moves
 * the selection, rebinds the previous and the new row, and passes the tapped item's filter to the
 * FilterSelectListener.
 */
package com.zalratec.pip.adapter;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratec.pip.listener.FilterSelectListener;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.util.List;

import com.zomato.photofilters.utils.ThumbnailItem;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public int selectedPosition = 0;
    private FilterSelectListener listener;
    private List<ThumbnailItem> items;
    private int rotation;

    public FilterAdapter(List<ThumbnailItem> items, int rotation, FilterSelectListener listener) {
        this.items = items;
        this.listener = listener;
        this.rotation = rotation;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item_row, parent, false);
        return new FilterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
        ThumbnailItem item = items.get(position);
        // Set both ways on every bind, since a recycled holder may still show the border of
        // another row.
        filterViewHolder.selectionBorder.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        // The rotation is set on the view, not the bitmap, so item.image is drawn turned but stays
        // as supplied.
        filterViewHolder.thumbnail.setRotation(rotation);
        filterViewHolder.thumbnail.setImageBitmap(item.image);
        filterViewHolder.nameText.setText(item.filterName);
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView thumbnail;
        TextView nameText;
        TextView selectionBorder;

        FilterViewHolder(View itemView) {
            super(itemView);
            thumbnail = (AppCompatImageView) itemView.findViewById(R.id.img_filter);
            nameText = (TextView) itemView.findViewById(R.id.tv_filter);
            selectionBorder = (TextView) itemView.findViewById(R.id.selectedBorder);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saved before overwriting so both rows get notifyItemChanged(); e.g. with row
                    // 2 selected, a tap on row 5 rebinds row 2 without the border and row 5 with
                    // it.
                    int previousPosition = selectedPosition;
                    selectedPosition = getAdapterPosition();
                    FilterAdapter.this.notifyItemChanged(previousPosition);
                    FilterAdapter.this.notifyItemChanged(selectedPosition);
                    // The listener gets the ThumbnailItem's filter object, not its position or
                    // name.
                    listener.onFilterSelected(items.get(getAdapterPosition()).filter);
                }
            });
        }
    }

}

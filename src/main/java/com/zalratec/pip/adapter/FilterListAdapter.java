/*
 * Shows filter thumbnails with names in a RecyclerView, one of them bordered as selected, all
 * turned by the rotation given at construction. Binding and taps work as in the other filter list:
 * a tap moves the selection, rebinds the old and new rows, and hands the tapped ThumbnailItem's
 * filter to the FilterSelectListener.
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

public class FilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index of the bordered row, 0 at first; since it is public it can be set from outside, which
     * shows only when the affected rows are next bound.
     */
    public int selectedPosition = 0;
    private FilterSelectListener listener;
    private List<ThumbnailItem> filters;
    private int rotation;

    public FilterListAdapter(List<ThumbnailItem> filters, int rotation, FilterSelectListener listener) {
        this.filters = filters;
        this.listener = listener;
        this.rotation = rotation;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item_row, parent, false);
        return new FilterListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilterListViewHolder filterViewHolder = (FilterListViewHolder) holder;
        ThumbnailItem item = filters.get(position);
        // Decided on each bind for each holder, as holders are reused across positions and would
        // otherwise keep a stale border.
        filterViewHolder.selectionBorder.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        // Rotation turns the view, so the bitmap in item.image is drawn turned without being
        // changed.
        filterViewHolder.thumbnail.setRotation(rotation);
        filterViewHolder.thumbnail.setImageBitmap(item.image);
        filterViewHolder.nameText.setText(item.filterName);
    }

    class FilterListViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView thumbnail;
        TextView nameText;
        TextView selectionBorder;

        FilterListViewHolder(View itemView) {
            super(itemView);
            thumbnail = (AppCompatImageView) itemView.findViewById(R.id.img_filter);
            nameText = (TextView) itemView.findViewById(R.id.tv_filter);
            selectionBorder = (TextView) itemView.findViewById(R.id.selectedBorder);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The previous position is saved before overwriting, so the old and new rows
                    // both reach notifyItemChanged().
                    int previousPosition = selectedPosition;
                    selectedPosition = getAdapterPosition();
                    // Example: with row 0 selected, a tap on row 4 gives previousPosition 0 and
                    // selectedPosition 4, so rows 0 and 4 are rebound.
                    FilterListAdapter.this.notifyItemChanged(previousPosition);
                    FilterListAdapter.this.notifyItemChanged(selectedPosition);
                    listener.onFilterSelected(filters.get(getAdapterPosition()).filter);
                }
            });
        }
    }

}

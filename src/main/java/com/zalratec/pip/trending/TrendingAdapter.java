package com.zalratec.pip.trending;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.zalratec.pip.listener.TrendingSelectListener;

import java.util.List;

/**
 * Rows of the trending carousel. A tap reports the holder's adapter position (the carousel's,
 * which the caller maps back to an item itself) together with the tapped item's title.
 */
public class TrendingAdapter extends RecyclerView.Adapter<TrendingAdapter.TrendingViewHolder> {
    private final List<TrendingItem> items;
    private final TrendingSelectListener listener;

    public TrendingAdapter(List<TrendingItem> items, TrendingSelectListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public TrendingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_trending, parent, false);
        return new TrendingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrendingViewHolder holder, int position) {
        TrendingItem item = items.get(position);
        holder.item = item;
        holder.icon.setImageResource(item.getIcon());
        holder.title.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class TrendingViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        private TrendingItem item;

        public TrendingViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.ivTrending);
            title = (TextView) view.findViewById(R.id.tvTrending);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Taps during a layout change have no position yet.
                    if (position == RecyclerView.NO_POSITION || item == null || listener == null) {
                        return;
                    }
                    // Inside an endless wrapper the adapter position exceeds the list, so the
                    // title comes from the item bound to this row.
                    listener.onItemSelected(v, position, item.getTitle());
                }
            });
        }
    }
}

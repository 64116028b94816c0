/*
 * Shows a row of share-target logos, one image per drawable resource id in the given array, and
 * tells an ItemClickListener which row was tapped. Each view holder registers itself as its row's
 * click handler and reports the adapter position at click time. The row count and the images come
 * straight from the array passed to the constructor.
 */
package com.zalratec.pip.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.pip.listener.ItemClickListener;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

public class ShareOptionAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Drawable resource ids; their order sets the row order and their length the item count.
     */
    private int[] logoIds;
    private ItemClickListener listener;

    public ShareOptionAdapter(Context context, int[] logoIds, ItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;
        this.logoIds = logoIds;
    }

    @Override
    public int getItemCount() {
        return this.logoIds.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only place this adapter creates holders,
        // and it always builds a ShareOptionViewHolder.
        bindLogo((ShareOptionViewHolder) holder, position);
    }

    public void bindLogo(ShareOptionViewHolder holder, int position) {
        holder.logoView.setImageResource(this.logoIds[position]);
    }

    public ShareOptionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new ShareOptionViewHolder(this.inflater.inflate(R.layout.row_share_option_list, parent, false));
    }

    public class ShareOptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AppCompatImageView logoView;

        public ShareOptionViewHolder(View v) {
            super(v);
            this.logoView = (AppCompatImageView) v.findViewById(R.id.ivShareOptionLogo);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A null listener is allowed, and taps are then ignored. The position is read when the
            // tap happens, so it follows the row's current binding rather than the first one.
            if (ShareOptionAdapter.this.listener != null) {
                ShareOptionAdapter.this.listener.onItemClick(getAdapterPosition());
            }
        }
    }
}

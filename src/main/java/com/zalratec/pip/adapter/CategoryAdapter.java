/*
 * Shows each resource id from the constructor's array as a square icon in a RecyclerView row and
 * reports taps to a BackgroundSelectListener. It keeps no selection, so a tap rebinds nothing and
 * only passes the tapped view and its adapter position on.
 */
package com.zalratec.pip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.pip.custom.SquareImageView;
import com.zalratec.pip.listener.BackgroundSelectListener;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

public class CategoryAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private BackgroundSelectListener listener;
    /**
     * Read on every getItemCount() and bind, so the array's length fixes the row count and index i
     * gives row i's icon.
     */
    int[] resourceIds = null;


    public CategoryAdapter(Context context, int[] resourceIds, BackgroundSelectListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.resourceIds = resourceIds;
    }

    @Override
    public int getItemCount() {
        return resourceIds.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CategoryViewHolder) holder, position);
    }

    public void bindItem(CategoryViewHolder holder, int position) {
        holder.icon.setImageResource(resourceIds[position]);
    }

    public CategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_category, parent, false);
        CategoryViewHolder viewHolder = new CategoryViewHolder(view);
        return viewHolder;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView icon;

        public CategoryViewHolder(View view) {
            super(view);
            icon = (SquareImageView) view.findViewById(R.id.ivCategoryIcons);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than stored at bind time, so it
                    // follows the row if rows move after binding.
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }
}

/*
 * Lists sticker categories as rows with a name and an icon, and forwards a tapped row's view and
 * position to a BackgroundSelectListener. Each holder installs its click handler once, in its
 * constructor, while bindCategory only swaps the text and drawable when a holder is reused for
 * another position. The list is held by reference, so changes made to it elsewhere appear only
 * after the adapter is notified.
 */
package com.zalratec.pip.adapter;

import android.app.Activity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalratec.pip.listener.BackgroundSelectListener;
import com.zalratec.pip.model.StickerCategory;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.util.ArrayList;

public class StickerCategoryAdapter extends RecyclerView.Adapter {
    Activity activity;
    ArrayList<StickerCategory> categories;
    /**
     * Must be non-null, because the click handler calls it without a check.
     */
    BackgroundSelectListener listener;

    public StickerCategoryAdapter(Activity activity, ArrayList<StickerCategory> categories, BackgroundSelectListener listener) {
        this.activity = activity;
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null. An empty list shows no rows and can produce no clicks.
        return this.categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only place this adapter creates holders.
        bindCategory((CategoryViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        // Name and icon come from the same category object, so a row never pairs one category's
        // name with another's icon.
        holder.nameText.setText(this.categories.get(position).getName());
        holder.thumbnail.setImageDrawable(this.categories.get(position).getIcon());
    }

    public CategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, so the stored activity plays no part in building
        // rows.
        return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sticker_category, parent, false));
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public AppCompatImageView thumbnail;
        RelativeLayout mainLayout;

        public CategoryViewHolder(final View itemView) {
            super(itemView);
            this.thumbnail = (AppCompatImageView) itemView.findViewById(R.id.img_thumbnail);
            this.nameText = (TextView) itemView.findViewById(R.id.tv_species);
            this.mainLayout = (RelativeLayout) itemView.findViewById(R.id.rel_main);
            // The name is made visible on every holder, whatever visibility the layout declares.
            this.nameText.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("TAG", "clicked position:" + CategoryViewHolder.this.getLayoutPosition());
                    // getLayoutPosition() is read when the click happens, not stored when the holder is created,
                    // so it follows the row's current binding.
                    StickerCategoryAdapter.this.listener.onItemClick(itemView, CategoryViewHolder.this.getLayoutPosition());
                }
            });
        }
    }
}

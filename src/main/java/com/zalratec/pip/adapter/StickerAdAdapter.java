/*
 * Lists sticker items in a RecyclerView with native ad rows mixed in; an item whose icon URL is
 * empty becomes an ad row. getItemViewType chooses the layout, onCreateViewHolder inflates it, and
 * onBindViewHolder switches on the holder's type. Ad rows bind the shared NativeAd or a
 * placeholder. Sticker rows load their icon only while the network is available and show an
 * overlay while the item is not downloaded. Sticker taps go to an optional ItemClickListener set
 * after construction.
 */
package com.zalratec.pip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zalratec.pip.custom.SquareImageView;
import com.zalratec.pip.model.FrameItem;
import com.zalratec.pip.utils.CacheManager;
import com.zalratec.pip.utils.ConnectionUtils;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<FrameItem> items;
    /**
     * Read once at construction from CacheManager's "baseUrl" entry; later changes to that entry
     * are not seen here.
     */
    private String baseUrl = "";
    /**
     * Null until setItemClickListener is called; taps on sticker rows are dropped while it is
     * null.
     */
    private ItemClickListener itemClickListener;
    /**
     * One ad object shared by all ad rows, so every ad row shows the same ad, and a null one makes
     * every ad row show the placeholder.
     */
    private NativeAd nativeAd = null;

    /**
     * Receives the tapped row view and its adapter position; only sticker rows call it.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public StickerAdAdapter(Context context, List<FrameItem> items, NativeAd nativeAd) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.baseUrl = CacheManager.getInstance().getString("baseUrl", "");
        this.nativeAd = nativeAd;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // View type 1 is a native ad slot (empty URL), 2 a sticker
    @Override
    public int getItemViewType(int position) {
        // A placeholder is only added while online, and stays an ad slot after the connection is
        // lost, as it has no frame to show or open.
        if (items.get(position).getIconUrl().equalsIgnoreCase("")) {
            return 1;
        } else return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the ad layout and type 2 the sticker row layout; getItemViewType decides
        // which from each item's icon URL.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_layout_app, parent, false);
            return new NativeAdViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_more_frame_item, parent, false);
            return new StickerViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switching on the holder's own type keeps each cast matched to the layout inflated for
        // it.
        switch (holder.getItemViewType()) {
            case 1:
                NativeAdViewHolder nativeAdViewHolder = (NativeAdViewHolder) holder;
                // The ad is bound only when non-null and nativeAd.isAdLoaded() is true. Otherwise
                // bindAd(null) shows the placeholder.
                nativeAdViewHolder.bindAd(nativeAd != null && nativeAd.isAdLoaded() ? nativeAd : null);
                break;
            case 2:
                StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

                // Offline, no image is requested for the row, and a recycled row drops the image
                // of the item it showed before.
                if (ConnectionUtils.isNetworkAvailable(context)) {
                    Glide.with(context).load(items.get(position).getIconUrl())
                            .into(stickerViewHolder.stickerImage);
                } else {
                    Glide.with(context).clear(stickerViewHolder.stickerImage);
                }
                // Both branches set the overlay, so a recycled row does not keep the state of the
                // item it showed before; a downloaded item hides selectView, and one not yet
                // downloaded shows it.
                if (items.get(position).isDownloaded()) {
                    stickerViewHolder.selectView.setVisibility(View.GONE);
                } else {
                    stickerViewHolder.selectView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it names a place in the list, not a particular item.
        return position;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public class NativeAdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout adViewLayout;
        View emptyView;
        LinearLayout nativeAdLayout;
        LinearLayout adChoicesContainer;
        AdIconView adIcon;
        TextView adTitle;
        TextView socialContext;
        TextView adBody;
        MediaView adMedia;
        Button callToAction;

        NativeAdViewHolder(View v) {
            super(v);
            adViewLayout = (LinearLayout) v.findViewById(R.id.adViewLayout);
            emptyView = v.findViewById(R.id.emptyView);
            nativeAdLayout = (LinearLayout) v.findViewById(R.id.native_ad_layout);
            adChoicesContainer = (LinearLayout) v.findViewById(R.id.ad_choices_container);
            adIcon = (AdIconView) v.findViewById(R.id.native_ad_icon);
            adTitle = (TextView) v.findViewById(R.id.native_ad_title);
            adMedia = (MediaView) v.findViewById(R.id.native_ad_media);
            socialContext = (TextView) v.findViewById(R.id.native_ad_social_context);
            adBody = (TextView) v.findViewById(R.id.native_ad_body);
            callToAction = (Button) v.findViewById(R.id.native_ad_call_to_action);

        }

        /**
         * Null shows emptyView and hides the ad layout; otherwise the texts are filled and the ad
         * is re-registered against this holder's views.
         */
        public void bindAd(NativeAd ad) {
            if (ad == null) {
                emptyView.setVisibility(View.VISIBLE);
                adViewLayout.setVisibility(View.GONE);

            } else {
                adViewLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adTitle.setText(ad.getAdvertiserName());
                socialContext.setText(ad.getAdSocialContext());
                adBody.setText(ad.getAdBodyText());
                callToAction.setText(ad.getAdCallToAction());


                // A recycled holder may bind the same shared ad again, so any earlier view
                // registration is dropped first.
                ad.unregisterView();

                // Emptied first, so a rebind does not leave two AdChoicesView children in the
                // container.
                adChoicesContainer.removeAllViews();

                AdChoicesView adChoicesView = new AdChoicesView(context, ad, true);
                adChoicesContainer.addView(adChoicesView);
                // Register the Title and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(adTitle);
                clickableViews.add(callToAction);
                // The ad is registered with the AdChoices container and again with the whole ad
                // layout plus icon, both times with the title and call-to-action button as
                // clickable views.
                ad.registerViewForInteraction(adChoicesContainer, adMedia, clickableViews);
                ad.registerViewForInteraction(nativeAdLayout, adMedia, adIcon, Arrays.<View>asList(adTitle, callToAction));
            }
        }
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SquareImageView stickerImage;
        ProgressBar progressBar;
        View selectView;

        public StickerViewHolder(View itemView) {
            super(itemView);
            stickerImage = (SquareImageView) itemView.findViewById(R.id.ivSticker);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            selectView = itemView.findViewById(R.id.view_select);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position is read at tap time, so it matches the row's current place
            // after inserts or removals.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}

/*
 * Fills a RecyclerView from a list of photo files, mixing in native ad rows. getItemViewType gives
 * type 1 to null entries and type 2 to files; onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder switches on the holder's type to either load the file with Glide or bind the
 * shared NativeAd. Photo taps report the file's absolute path to the OnPhotoClickListener, and ad
 * rows have no tap handler of their own.
 */
package com.zalratec.pip.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zalratec.pip.listener.OnPhotoClickListener;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists photo files with native ad slots mixed in. A null entry marks an ad slot.
 * nativeAd may be null, and ad slots then show the placeholder.
 */
public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnPhotoClickListener listener;
    private LayoutInflater inflater;
    /**
     * The adapter never inserts ad slots itself; each null the caller places in this list becomes
     * an ad row and counts toward getItemCount().
     */
    private ArrayList<File> photoFiles;
    private Context context;
    /**
     * One ad object shared by every ad slot, so all ad rows show the same ad.
     */
    private NativeAd nativeAd = null;

    public PhotoAdapter(Context context, ArrayList<File> photoFiles, OnPhotoClickListener listener, NativeAd nativeAd) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.photoFiles = photoFiles;
        this.nativeAd = nativeAd;
    }

    @Override
    public int getItemCount() {
        return photoFiles.size();
    }

    // View type 1 is a native ad slot (null entry), 2 a photo
    @Override
    public int getItemViewType(int position) {
        // A null slot is only added while online, and stays an ad slot after the connection is
        // lost, as it has no photo to show.
        if (photoFiles.get(position) == null) {
            return 1;
        } else return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, so a null entry always gets the ad layout and
        // never reaches the photo branch below.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_layout_app, parent, false);
            return new NativeAdViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_photos, parent, false);
            return new PhotoViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                NativeAdViewHolder nativeAdViewHolder = (NativeAdViewHolder) holder;
                // The ad is shown only if nativeAd is non-null and nativeAd.isAdLoaded() holds. Otherwise
                // the placeholder is shown.
                nativeAdViewHolder.bindAd(nativeAd != null && nativeAd.isAdLoaded() ? nativeAd : null);
                break;
            case 2:
                PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
                // Only type 2 holders reach this branch, so photoFiles.get(position) is a file
                // here; Glide loads it from a file URI into the thumbnail.
                Glide.with(context).load(Uri.fromFile(photoFiles.get(position)))
                        .into(photoViewHolder.thumbnail);
                break;
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AppCompatImageView thumbnail;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (AppCompatImageView) itemView.findViewById(R.id.ivMyPhotos);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is optional; with none set, taps on photos do nothing.
            if (listener != null) {
                listener.onPhotoClick(photoFiles.get(getAdapterPosition()).getAbsolutePath());
            }
        }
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
         * A null ad shows emptyView and hides the ad layout; a non-null ad fills the texts, then
         * rebuilds its registration on this holder's views.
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


                // A recycled holder may be bound to the same shared ad again, so the ad is first
                // detached from the views it was registered with before.
                ad.unregisterView();

                // Cleared before adding, so a rebound row does not stack a second AdChoicesView in
                // the container.
                adChoicesContainer.removeAllViews();

                AdChoicesView adChoicesView = new AdChoicesView(context, ad, true);
                adChoicesContainer.addView(adChoicesView);
                // Register the Title and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(adTitle);
                clickableViews.add(callToAction);
                // The ad is registered twice, first against the AdChoices container and then
                // against the whole ad layout with its icon, each time with the title and
                // call-to-action button as clickable views.
                ad.registerViewForInteraction(adChoicesContainer, adMedia, clickableViews);
                ad.registerViewForInteraction(nativeAdLayout, adMedia, adIcon, Arrays.<View>asList(adTitle, callToAction));
            }
        }
    }
}

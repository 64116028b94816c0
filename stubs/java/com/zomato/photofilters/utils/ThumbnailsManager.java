// Stand-in for the photofilters library (com.zomato.photofilters): queues previews and renders them
// as filtered thumbnails.
package com.zomato.photofilters.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import java.util.ArrayList;
import java.util.List;

public final class ThumbnailsManager {
    private static final int THUMBNAIL_DP = 64;
    private static final List<ThumbnailItem> filterThumbs = new ArrayList<>();

    private ThumbnailsManager() {
    }

    public static synchronized void addThumb(ThumbnailItem thumbnailItem) {
        filterThumbs.add(thumbnailItem);
    }

    public static synchronized void clearThumbs() {
        filterThumbs.clear();
    }

    /**
     * Gives each queued item a square thumbnail of its image with its filter applied, returns the
     * items in the order they were added and empties the queue.
     */
    public static synchronized List<ThumbnailItem> processThumbs(Context context) {
        float density = context == null ? 2f : context.getResources().getDisplayMetrics().density;
        int size = Math.max(1, Math.round(THUMBNAIL_DP * density));
        List<ThumbnailItem> processed = new ArrayList<>();
        for (ThumbnailItem item : filterThumbs) {
            if (item.image != null) {
                Bitmap thumb = ThumbnailUtils.extractThumbnail(item.image, size, size);
                if (thumb == item.image) {
                    thumb = item.image.copy(Bitmap.Config.ARGB_8888, true);
                }
                item.image = item.filter == null ? thumb : item.filter.processFilter(thumb);
            }
            processed.add(item);
        }
        filterThumbs.clear();
        return processed;
    }
}

// Stand-in for the photofilters library (com.zomato.photofilters): one filter preview (name, image, filter).
package com.zomato.photofilters.utils;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;

public class ThumbnailItem {
    public String filterName;
    public Bitmap image;
    /** Starts as an empty filter (the unfiltered image) until a real one is set. */
    public Filter filter;

    public ThumbnailItem() {
        image = null;
        filter = new Filter();
    }
}

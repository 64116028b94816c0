// Stand-in for the photofilters library (com.zomato.photofilters): one image operation of a Filter.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public interface SubFilter {
    /** Processes the image (in place when it is a mutable ARGB_8888 bitmap) and returns the result. */
    Bitmap process(Bitmap inputImage);
}

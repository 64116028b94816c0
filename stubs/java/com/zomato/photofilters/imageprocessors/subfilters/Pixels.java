// Stand-in helper for the photofilters library sub-filters: moves pixels between a bitmap and the native code.
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

final class Pixels {
    private Pixels() {
    }

    /** The bitmap itself when it is mutable ARGB_8888, else such a copy. */
    static Bitmap writable(Bitmap image) {
        return image.isMutable() && image.getConfig() == Bitmap.Config.ARGB_8888
                ? image : image.copy(Bitmap.Config.ARGB_8888, true);
    }

    static int[] read(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    static Bitmap write(Bitmap image, int[] pixels) {
        image.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return image;
    }
}

package com.zalratec.pip.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    private static final int MAX_SIDE = 1024;

    /**
     * Decodes the file at path, down-sampled by a power of two so that neither side exceeds
     * 1024 px. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeBitmap(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        // Decoders round partial pixels up, so compare the rounded-up sizes.
        while (ceilDiv(bounds.outWidth, sampleSize) > MAX_SIDE || ceilDiv(bounds.outHeight, sampleSize) > MAX_SIDE) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }
}

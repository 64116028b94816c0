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

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(bounds, MAX_SIDE);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The power-of-two sample size that brings both sides of the picture whose bounds were read
     * down to maxSide or below.
     */
    public static int getSampleSize(BitmapFactory.Options bounds, int maxSide) {
        int sampleSize = 1;
        // Decoders round partial pixels up, so compare the rounded-up sizes.
        while (ceilDiv(bounds.outWidth, sampleSize) > maxSide || ceilDiv(bounds.outHeight, sampleSize) > maxSide) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }
}

// Stand-in for the photofilters library (com.zomato.photofilters): changes saturation (0 = grey, 1 = unchanged, above 1 = more vivid).
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.NativeImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class SaturationSubfilter implements SubFilter {
    private final float level;

    public SaturationSubfilter(float level) {
        this.level = level;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        // This stub copies an immutable or non-ARGB_8888 input, while the library writes into the
        // input bitmap itself.
        Bitmap image = Pixels.writable(inputImage);
        int[] pixels = Pixels.read(image);
        NativeImageProcessor.doSaturation(pixels, level, image.getWidth(), image.getHeight());
        return Pixels.write(image, pixels);
    }
}

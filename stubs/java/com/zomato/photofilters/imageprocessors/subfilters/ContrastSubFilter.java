// Stand-in for the photofilters library (com.zomato.photofilters): scales contrast around mid-grey (1 = unchanged).
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.NativeImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class ContrastSubFilter implements SubFilter {
    private final float contrast;

    public ContrastSubFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        // This stub copies an immutable or non-ARGB_8888 input, while the library writes into the
        // input bitmap itself.
        Bitmap image = Pixels.writable(inputImage);
        int[] pixels = Pixels.read(image);
        NativeImageProcessor.doContrast(pixels, contrast, image.getWidth(), image.getHeight());
        return Pixels.write(image, pixels);
    }
}

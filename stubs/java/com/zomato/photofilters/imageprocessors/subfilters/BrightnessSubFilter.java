// Stand-in for the photofilters library (com.zomato.photofilters): adds brightness (-255..255) to every colour channel.
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.NativeImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class BrightnessSubFilter implements SubFilter {
    private final int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        // This stub copies an immutable or non-ARGB_8888 input, while the library writes into the
        // input bitmap itself.
        Bitmap image = Pixels.writable(inputImage);
        int[] pixels = Pixels.read(image);
        NativeImageProcessor.doBrightness(pixels, brightness, image.getWidth(), image.getHeight());
        return Pixels.write(image, pixels);
    }
}

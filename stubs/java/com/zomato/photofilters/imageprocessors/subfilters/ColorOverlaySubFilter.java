// Stand-in for the photofilters library (com.zomato.photofilters): tints by adding depth * (red, green, blue).
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.NativeImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class ColorOverlaySubFilter implements SubFilter {
    private final int colorOverlayDepth;
    private final float colorOverlayRed;
    private final float colorOverlayGreen;
    private final float colorOverlayBlue;

    /** depth: strength in channel levels (0..255); red, green, blue: how much of it each channel gets. */
    public ColorOverlaySubFilter(int depth, float red, float green, float blue) {
        this.colorOverlayDepth = depth;
        this.colorOverlayRed = red;
        this.colorOverlayGreen = green;
        this.colorOverlayBlue = blue;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        Bitmap image = Pixels.writable(inputImage);
        int[] pixels = Pixels.read(image);
        NativeImageProcessor.doColorOverlay(pixels, colorOverlayDepth, colorOverlayRed, colorOverlayGreen,
                colorOverlayBlue, image.getWidth(), image.getHeight());
        return Pixels.write(image, pixels);
    }
}

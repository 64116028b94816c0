// Stand-in for the photofilters library (com.zomato.photofilters): tone curves through control points
// (x = input level, y = output level, 0..255), one for all channels then one per channel; null = straight line.
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.zomato.photofilters.imageprocessors.NativeImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

import java.util.Arrays;
import java.util.Comparator;

public class ToneCurveSubFilter implements SubFilter {
    private final int[] red;
    private final int[] green;
    private final int[] blue;

    public ToneCurveSubFilter(Point[] rgbKnots, Point[] redKnots, Point[] greenKnots, Point[] blueKnots) {
        int[] rgb = curve(rgbKnots);
        red = compose(rgb, curve(redKnots));
        green = compose(rgb, curve(greenKnots));
        blue = compose(rgb, curve(blueKnots));
    }

    /** A 256-entry table through the knots, straight between them and flat beyond the ends. */
    static int[] curve(Point[] knots) {
        int[] lut = new int[256];
        if (knots == null || knots.length == 0) {
            for (int i = 0; i < 256; i++) {
                lut[i] = i;
            }
            return lut;
        }
        Point[] k = knots.clone();
        Arrays.sort(k, new Comparator<Point>() {
            @Override
            public int compare(Point a, Point b) {
                return a.x - b.x;
            }
        });
        int j = 0;
        for (int x = 0; x < 256; x++) {
            while (j < k.length - 1 && k[j + 1].x <= x) {
                j++;
            }
            float y;
            if (x <= k[0].x) {
                y = k[0].y;
            } else if (j == k.length - 1) {
                y = k[j].y;
            } else {
                // Interpolates in a straight line between neighbouring knots, unlike the
                // photofilters library, which fits a Bezier spline through them, so this stub
                // gives corners at the knots where the library's curves are smooth.
                float t = (x - k[j].x) / (float) (k[j + 1].x - k[j].x);
                y = k[j].y + t * (k[j + 1].y - k[j].y);
            }
            lut[x] = Math.max(0, Math.min(255, Math.round(y)));
        }
        return lut;
    }

    private static int[] compose(int[] first, int[] then) {
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            lut[i] = then[first[i]];
        }
        return lut;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        Bitmap image = Pixels.writable(inputImage);
        int[] pixels = Pixels.read(image);
        NativeImageProcessor.applyRGBCurve(pixels, red, green, blue, image.getWidth(), image.getHeight());
        return Pixels.write(image, pixels);
    }
}

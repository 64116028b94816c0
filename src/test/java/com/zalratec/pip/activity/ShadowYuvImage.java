/*
 * Robolectric shadow that replaces YuvImage's JPEG compression: it converts NV21 pixels to RGB in
 * Java and writes them out as JPEG through ImageIO.
 */
package com.zalratec.pip.activity;

import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * YuvImage's JPEG encoder is native code that Robolectric's runtime lacks: this encodes the NV21
 * data in Java instead (registered in robolectric.properties).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
            int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int l = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                // NV21 stores one V,U byte pair per 2x2 block; for x = 5, y = 3 this reads chroma
                // row 1 at byte offset 4.
                int vu = offsets[1] + y / 2 * strides[1] + x / 2 * 2;
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                // Standard full-range YCbCr-to-RGB coefficients; each channel is rounded and
                // clamped to 0..255 before packing as 0xRRGGBB.
                image.setRGB(x, y, clamp(l + 1.402 * v) << 16 | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u));
            }
        }
        // ImageIO.write returns false when no JPEG writer is available, which becomes this
        // method's result.
        return ImageIO.write(image, "jpg", stream);
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }
}

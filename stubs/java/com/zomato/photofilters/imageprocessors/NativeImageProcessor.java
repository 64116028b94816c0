// Stand-in for the photofilters library (com.zomato.photofilters): JNI entry points of
// libNativeImageProcessor (stubs/cpp/NativeImageProcessor.c). Each works in place on ARGB pixels
// (keeping alpha) and returns the same array.
package com.zomato.photofilters.imageprocessors;

public final class NativeImageProcessor {
    static {
        try {
            System.loadLibrary("NativeImageProcessor"); // the app loads it too; a second load is a no-op
        } catch (UnsatisfiedLinkError e) {
            // Left to the caller: the native methods then fail when called.
        }
    }

    private NativeImageProcessor() {
    }

    /** Adds value to red, green and blue. */
    public static native int[] doBrightness(int[] pixels, int value, int width, int height);

    /** Scales each channel's distance from mid-grey (128) by value; 1 leaves the image unchanged. */
    public static native int[] doContrast(int[] pixels, float value, int width, int height);

    /** Moves each colour away from (level > 1) or towards (level < 1) its luminance; 0 gives grey. */
    public static native int[] doSaturation(int[] pixels, float level, int width, int height);

    /** Adds depth * red, depth * green and depth * blue to the channels. */
    public static native int[] doColorOverlay(int[] pixels, int depth, float red, float green, float blue,
                                              int width, int height);

    /** Maps each channel through its 256-entry lookup table (null = unchanged). */
    public static native int[] applyRGBCurve(int[] pixels, int[] red, int[] green, int[] blue,
                                             int width, int height);
}

package com.zalratec.pip.utils;

/**
 * Holds the number of online frames from the last frame list that was loaded.
 */
public class FrameCountStore {

    private static int frameCount;

    public static void setFrameCount(int count) {
        frameCount = count;
    }

    public static int getFrameCount() {
        return frameCount;
    }
}

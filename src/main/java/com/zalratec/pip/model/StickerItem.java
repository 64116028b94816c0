package com.zalratec.pip.model;

/**
 * A sticker, given by its remote URL or its local file path.
 */
public class StickerItem {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

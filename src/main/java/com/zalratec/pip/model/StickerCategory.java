/*
 * Mutable holder for a named sticker group with a drawable icon and its StickerItem list. The list
 * starts empty rather than null, and getStickers and setStickers hand the same list object back
 * and forth without copying it.
 */
package com.zalratec.pip.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class StickerCategory {
    private String name;
    private Drawable icon;
    private ArrayList<StickerItem> stickers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public ArrayList<StickerItem> getStickers() {
        return stickers;
    }

    public void setStickers(ArrayList<StickerItem> stickers) {
        this.stickers = stickers;
    }
}

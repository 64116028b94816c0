package com.zalratec.pip.StickerViewApp;

import android.view.MotionEvent;

/**
 * Receives the touch phases of a StickerView's current sticker. StickerView calls these for a
 * gesture that started on a sticker; a gesture that missed every sticker never reaches them.
 */
public interface StickerTouchListener {
    void onTouchDown(StickerView stickerView, MotionEvent event);

    void onTouchMove(StickerView stickerView, MotionEvent event);

    void onTouchUp(StickerView stickerView, MotionEvent event);
}

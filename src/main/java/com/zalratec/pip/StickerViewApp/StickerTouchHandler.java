/*
 * Turns sticker touches into view calls: a touch down does nothing, each move drags the current
 * sticker through moveCurrentSticker, and a lift reports the finished drag to the view's sticker
 * listener.
 */
package com.zalratec.pip.StickerViewApp;

import android.view.MotionEvent;

public class StickerTouchHandler implements StickerTouchListener {
    @Override
    public void onTouchDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onTouchMove(StickerView stickerView, MotionEvent event) {
        stickerView.moveCurrentSticker(event);
    }

    @Override
    public void onTouchUp(StickerView stickerView, MotionEvent event) {
        if (stickerView.getStickerListener() != null) {
            stickerView.getStickerListener().onStickerDragFinished(stickerView.getCurrentSticker());
        }
    }
}

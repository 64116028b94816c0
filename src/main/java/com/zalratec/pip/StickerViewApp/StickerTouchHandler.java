package com.zalratec.pip.StickerViewApp;

import android.view.MotionEvent;

/**
 * Touch down does nothing; only move and release act on the current sticker.
 */
public class StickerTouchHandler implements StickerTouchListener {
    @Override
    public void onTouchDown(StickerView stickerView, MotionEvent MotionEvent) {
    }

    @Override
    public void onTouchMove(StickerView stickerView, MotionEvent MotionEvent) {
        stickerView.moveCurrentSticker(MotionEvent);
    }

    @Override
    public void onTouchUp(StickerView stickerView, MotionEvent MotionEvent) {
        // The operation listener is optional; without one, release has no effect.
        if (stickerView.getOnStickerOperationListener() != null) {
            stickerView.getOnStickerOperationListener().onStickerDragFinished(stickerView.getCurrentSticker());
        }
    }
}

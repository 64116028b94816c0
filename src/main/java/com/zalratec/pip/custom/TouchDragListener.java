package com.zalratec.pip.custom;

import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the touched view with the finger by shifting its translation. Raw (screen) coordinates
 * are used because the view's own coordinates move with it.
 */
public class TouchDragListener implements View.OnTouchListener {
    private float lastRawX;
    private float lastRawY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                view.setTranslationX(view.getTranslationX() + event.getRawX() - lastRawX);
                view.setTranslationY(view.getTranslationY() + event.getRawY() - lastRawY);
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
        }
        return true;
    }
}

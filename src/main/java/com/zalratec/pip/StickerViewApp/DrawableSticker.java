package com.zalratec.pip.StickerViewApp;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A sticker showing a Drawable at its intrinsic size, placed by the sticker matrix. A drawable
 * without an intrinsic size (a colour, say) is given DEFAULT_SIZE; a null drawable draws nothing.
 */
public class DrawableSticker extends Sticker {
    private static final int DEFAULT_SIZE = 200;

    private final Drawable drawable;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        canvas.save();
        canvas.concat(getMatrix());
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        int width = drawable == null ? 0 : drawable.getIntrinsicWidth();
        return width > 0 ? width : DEFAULT_SIZE;
    }

    @Override
    public int getHeight() {
        int height = drawable == null ? 0 : drawable.getIntrinsicHeight();
        return height > 0 ? height : DEFAULT_SIZE;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }
}

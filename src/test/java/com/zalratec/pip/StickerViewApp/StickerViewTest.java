/*
 * Robolectric tests of StickerView covering where added stickers are placed, touch selection,
 * dragging, the constrained mode and the delete handle with and without lock. A dynamic proxy
 * stands in for the sticker listener and records the name of each callback in order, so the tests
 * can assert the exact sequence of listener events.
 */
package com.zalratec.pip.StickerViewApp;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerViewTest {
    private final List<String> events = new ArrayList<>();
    private final StickerView view = new StickerView(RuntimeEnvironment.getApplication());

    {
        // Each listener call appends the method's name to events and returns null.
        view.setStickerListener((StickerView.StickerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{StickerView.StickerListener.class}, (proxy, method, args) -> events.add(method.getName()) ? null : null));
    }

    /** A width x 50 sticker, added, and moved to (x, 0) when x >= 0. */
    private Sticker add(int width, float x) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(50);
        Sticker sticker = new DrawableSticker(drawable);
        view.addSticker(sticker);
        // setTranslate replaces the whole matrix, so the scaling and centring done on add are
        // dropped and the sticker keeps its drawable size at (x, 0).
        if (x >= 0) sticker.getMatrix().setTranslate(x, 0);
        return sticker;
    }

    private boolean touch(int action, float x, float y) {
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void anAddedStickerIsCentredAtHalfTheViewAndBecomesCurrent() {
        // Added before layout: the 100x50 sticker still ends up 200x100 and centred at (200, 200)
        // of the 400x400 view, while the 50x50 sticker added after layout becomes 200x200; both
        // come out 200 px wide, half the view.
        Sticker early = add(100, -1);
        view.layout(0, 0, 400, 400);
        Sticker late = add(50, -1);

        assertEquals(new RectF(100, 150, 300, 250), early.getMappedBound());
        assertEquals(new RectF(100, 100, 300, 300), late.getMappedBound());
        assertSame(late, view.getCurrentSticker());
        assertEquals("[onStickerAdded, onStickerAdded]", events.toString());
    }

    @Test
    public void aTouchSelectsTheTopStickerThereAndADragMovesIt() {
        view.layout(0, 0, 400, 400);
        Sticker below = add(100, 0);
        Sticker above = add(100, 50);

        // (75, 25) lies in both stickers (below spans x 0..100, above spans x 50..150), and the
        // one added later is picked.
        touch(ACTION_DOWN, 75, 25);
        assertSame(above, view.getCurrentSticker());
        // A down and up with no move in between reports onStickerClicked; the down, move and up
        // below report onStickerDragFinished instead.
        touch(ACTION_UP, 75, 25);
        touch(ACTION_DOWN, 25, 25);
        // Moving by (20, 10) shifts below from (0, 0, 100, 50) to (20, 10, 120, 60).
        touch(ACTION_MOVE, 45, 35);
        touch(ACTION_UP, 45, 35);
        assertSame(below, view.getCurrentSticker());
        assertEquals(new RectF(20, 10, 120, 60), below.getMappedBound());
        assertEquals("[onStickerAdded, onStickerAdded, onStickerTouchedDown, onStickerClicked, onStickerTouchedDown, "
                + "onStickerDragFinished]", events.toString());

        // Constrained, a sticker's centre stays on the view.
        view.setConstrained(true);
        // (30, 55) lies inside below at its new place; dragging 530 px left would carry its centre
        // off the view, but constrained mode holds the centre's x at 0.
        touch(ACTION_DOWN, 30, 55);
        touch(ACTION_MOVE, -500, 55);
        assertEquals(0, below.getMappedCenterPoint().x, 0.01);
    }

    @Test
    public void theDeleteHandleRemovesTheCurrentStickerUnlessLocked() {
        view.layout(0, 0, 400, 400);
        Sticker below = add(100, 0);
        add(100, 200);
        // (380, 380) hits no sticker and no handle, so the view does not consume the event.
        assertFalse(touch(ACTION_DOWN, 380, 380));

        view.setLocked(true);
        // (200, 0) is the top-left corner of the current sticker, the second one at x 200; while
        // locked, the tap there removes nothing.
        touch(ACTION_DOWN, 200, 0);
        assertEquals(2, view.getStickerCount());

        view.setLocked(false);
        touch(ACTION_DOWN, 200, 0);
        // After the current sticker is deleted, the first sticker is the only one left and is
        // therefore the last.
        assertSame(below, view.getLastSticker());
        assertEquals(1, view.getStickerCount());
        assertEquals("onStickerDeleted", events.get(events.size() - 1));
    }
}

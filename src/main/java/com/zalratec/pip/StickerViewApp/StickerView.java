/*
 * Keeps an ordered list of stickers drawn after the layout's children, the last one on top, and
 * turns touch gestures into changes to the current sticker's matrix. onInterceptTouchEvent claims
 * a down that lands on a sticker or on the delete handle, and onTouchEvent then steps through
 * mode: a down on a sticker starts a drag, a second finger starts a zoom, and lifting a finger
 * ends either one. Drag phases are passed to a StickerTouchHandler through its
 * StickerTouchListener calls. Zoom steps rebuild the matrix from a copy saved when the second
 * finger went down. A drag that never passes the touch slop counts as a click, and stickers added
 * before layout wait in unplacedStickers until onSizeChanged gives the view a size.
 */
package com.zalratec.pip.StickerViewApp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A RelativeLayout that draws stickers over its children. draw(canvas) therefore renders the
 * children and the stickers together. While unlocked, the current sticker gets a border and a
 * delete handle at its left-top corner, and touches on stickers move (one finger) or scale and
 * rotate (two fingers) the current sticker. Touches that miss every sticker, and every touch
 * while locked, go to the children.
 */
public class StickerView extends RelativeLayout {

    /**
     * Each callback is skipped while no listener is set; onStickerTouchedDown also fires for a
     * touch on the delete handle, just before that sticker is removed.
     */
    public interface StickerListener {
        void onStickerAdded(Sticker sticker);

        void onStickerClicked(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerTouchedDown(Sticker sticker);

        void onStickerZoomFinished(Sticker sticker);

        void onDoubleTapped(Sticker sticker);
    }

    /**
     * NONE ignores moves, DRAG forwards moves to touchHandler, and ZOOM scales and rotates from
     * two fingers.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    /**
     * Index 0 is drawn first, at the bottom; hit tests search from the end, so the topmost sticker
     * wins.
     */
    private final List<Sticker> stickers = new ArrayList<>();
    // Stickers added before the view had a size; they are placed in onSizeChanged.
    private final List<Sticker> unplacedStickers = new ArrayList<>();
    /**
     * Gets every down on a sticker and every move of a drag, but the up only when the drag passed
     * the touch slop; an unmoved up becomes a click instead.
     */
    private final StickerTouchListener touchHandler = new StickerTouchHandler();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Matrix at the second finger's down; each zoom step starts again from it, so scale and
     * rotation don't compound.
     */
    private final Matrix downMatrix = new Matrix();
    /**
     * Scratch matrix reused on every zoom step; setMatrix copies it into the sticker.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final PointF zoomCenter = new PointF();
    /**
     * The delete handle's radius in pixels, 12dp, for example 36 px at density 3.
     */
    private final float handleRadius;
    private final int touchSlop;

    private Sticker currentSticker;
    private StickerListener stickerListener;
    private boolean locked;
    private boolean constrained;
    private int mode = MODE_NONE;
    /**
     * Becomes true once a drag passes touchSlop or a zoom starts, and decides between click and
     * drag end.
     */
    private boolean moved;
    /**
     * downX and downY fix the slop origin for the whole gesture, while lastX and lastY follow each
     * move, so moveCurrentSticker applies only the increment.
     */
    private float downX, downY, lastX, lastY;
    /**
     * Finger distance and angle at the second finger's down; they are the baselines for the zoom
     * ratio and the rotation delta.
     */
    private float oldDistance, oldRotation;
    private Sticker lastClickedSticker;
    private long lastClickTime;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // RelativeLayout starts with willNotDraw set; clearing it marks this view as drawing
        // content of its own.
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.RED);
        handlePaint.setStyle(Paint.Style.FILL);
        crossPaint.setColor(Color.WHITE);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(2 * density);
        crossPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // Redraws so the selection border and handle appear or vanish at once.
        invalidate();
    }

    /**
     * When constrained, a moved sticker's centre is kept inside the view.
     */
    public void setConstrained(boolean constrained) {
        // Only moves made through moveCurrentSticker are constrained; zooming and placing are not.
        this.constrained = constrained;
    }

    public void setStickerListener(StickerListener listener) {
        this.stickerListener = listener;
    }

    public StickerListener getStickerListener() {
        return stickerListener;
    }

    /**
     * Adds the sticker on top, scaled to fit half the view's smaller side and centred, and makes it
     * the current sticker.
     */
    public void addSticker(Sticker sticker) {
        if (sticker == null) {
            return;
        }
        // Placing needs the view's size, which is 0 before the first layout; the sticker still
        // joins stickers now, so it keeps its drawing order.
        if (getWidth() > 0 && getHeight() > 0) {
            placeSticker(sticker);
        } else {
            unplacedStickers.add(sticker);
        }
        stickers.add(sticker);
        currentSticker = sticker;
        invalidate();
        if (stickerListener != null) {
            stickerListener.onStickerAdded(sticker);
        }
    }

    /**
     * Returns false, without notifying, when the sticker is not in this view.
     */
    public boolean removeSticker(Sticker sticker) {
        // A sticker that isn't listed ends the call here, before anything changes.
        if (sticker == null || !stickers.remove(sticker)) {
            return false;
        }
        // Dropped from the pending list too, so a later onSizeChanged doesn't place a removed
        // sticker.
        unplacedStickers.remove(sticker);
        if (currentSticker == sticker) {
            currentSticker = null;
            // Clearing mode stops a running drag or zoom from acting on a sticker that is gone.
            mode = MODE_NONE;
        }
        invalidate();
        if (stickerListener != null) {
            stickerListener.onStickerDeleted(sticker);
        }
        return true;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public Sticker getLastSticker() {
        // The topmost sticker, which need not be the current one.
        return stickers.isEmpty() ? null : stickers.get(stickers.size() - 1);
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    /**
     * Makes the sticker at index current; an index out of range (e.g. -1) changes nothing.
     */
    public void selectSticker(int index) {
        if (index >= 0 && index < stickers.size()) {
            currentSticker = stickers.get(index);
            invalidate();
        }
    }

    public int indexOfSticker(Sticker sticker) {
        return stickers.indexOf(sticker);
    }

    /**
     * Moves the current sticker by the finger's movement since the last touch point.
     */
    public void moveCurrentSticker(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (currentSticker != null) {
            currentSticker.getMatrix().postTranslate(x - lastX, y - lastY);
            if (constrained) {
                constrainSticker(currentSticker);
            }
            invalidate();
        }
        // Updated even without a current sticker, so the next move doesn't jump.
        lastX = x;
        lastY = y;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // getWidth and getHeight already return w and h here, so placeSticker uses the new size.
        if (w > 0 && h > 0 && !unplacedStickers.isEmpty()) {
            for (Sticker sticker : unplacedStickers) {
                placeSticker(sticker);
            }
            unplacedStickers.clear();
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children first, then stickers in list order, then the selection, so the border and
        // handle sit above every sticker.
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (!locked && currentSticker != null) {
            drawSelection(canvas, currentSticker);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Take the gesture from the children only when it starts on a sticker or its handle.
        if (!locked && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX();
            float y = ev.getY();
            // The handle is checked first because it can stick out past every sticker's bounds or
            // lie over another sticker.
            return isOnDeleteHandle(x, y) || findStickerAt(x, y) != null;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false declines the gesture, so its later events don't reach this view.
                return onTouchDown(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                startZoom(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    // For example, with a slop of 24 px a finger 12 px right and 16 px down is 20
                    // px away and still counts as a click.
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                        moved = true;
                    }
                    touchHandler.onTouchMove(this, event);
                } else if (mode == MODE_ZOOM) {
                    zoomCurrentSticker(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == MODE_ZOOM && currentSticker != null && stickerListener != null) {
                    stickerListener.onStickerZoomFinished(currentSticker);
                }
                // The finger left on the screen does nothing until it is lifted.
                mode = MODE_NONE;
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                break;
        }
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }

    private boolean onTouchDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Reset first, so a down that misses keeps no mode from an earlier gesture.
        mode = MODE_NONE;
        if (isOnDeleteHandle(x, y)) {
            // The handle belongs to the current sticker: the touch lands on it before it goes.
            if (stickerListener != null) {
                stickerListener.onStickerTouchedDown(currentSticker);
            }
            // removeSticker then sends onStickerDeleted and clears currentSticker and mode.
            removeSticker(currentSticker);
            return true;
        }
        Sticker touched = findStickerAt(x, y);
        if (touched == null) {
            return false;
        }
        currentSticker = touched;
        // Both pairs start at the down point.
        downX = lastX = x;
        downY = lastY = y;
        moved = false;
        mode = MODE_DRAG;
        touchHandler.onTouchDown(this, event);
        invalidate();
        if (stickerListener != null) {
            stickerListener.onStickerTouchedDown(touched);
        }
        return true;
    }

    private void onTouchUp(MotionEvent event) {
        if (mode == MODE_DRAG && currentSticker != null) {
            // A zoom ends the mode at ACTION_POINTER_UP, so only a pure drag reaches this choice.
            if (moved) {
                touchHandler.onTouchUp(this, event);
            } else {
                onStickerClicked(currentSticker, event.getEventTime());
            }
        }
        mode = MODE_NONE;
    }

    private void onStickerClicked(Sticker sticker, long time) {
        if (stickerListener == null) {
            return;
        }
        stickerListener.onStickerClicked(sticker);
        // Times are event times; if the timeout is 300 ms, clicks at 1000 and 1250 make a double
        // tap, and clearing lastClickedSticker makes a third click start a new pair.
        if (sticker == lastClickedSticker && time - lastClickTime <= ViewConfiguration.getDoubleTapTimeout()) {
            lastClickedSticker = null;
            stickerListener.onDoubleTapped(sticker);
        } else {
            lastClickedSticker = sticker;
            lastClickTime = time;
        }
    }

    private void startZoom(MotionEvent event) {
        // With no current sticker, for example right after the delete handle removed it, a second
        // finger does nothing.
        if (currentSticker == null || event.getPointerCount() < 2) {
            return;
        }
        mode = MODE_ZOOM;
        moved = true;
        oldDistance = distance(event);
        oldRotation = rotation(event);
        // The centre is fixed here, so the whole zoom turns around one point even while the
        // sticker's centre shifts.
        zoomCenter.set(currentSticker.getMappedCenterPoint());
        downMatrix.set(currentSticker.getMatrix());
    }

    /**
     * Scales by the change in finger distance and rotates by the change in finger angle, both
     * around the sticker's centre as it was when the second finger went down.
     */
    private void zoomCurrentSticker(MotionEvent event) {
        // oldDistance is 0 when both fingers started on one point; the check prevents dividing by
        // it.
        if (currentSticker == null || event.getPointerCount() < 2 || oldDistance <= 0) {
            return;
        }
        // For example, fingers 100 px apart at the start and 150 px now give a scale of 1.5.
        float scale = distance(event) / oldDistance;
        zoomMatrix.set(downMatrix);
        zoomMatrix.postScale(scale, scale, zoomCenter.x, zoomCenter.y);
        zoomMatrix.postRotate(rotation(event) - oldRotation, zoomCenter.x, zoomCenter.y);
        currentSticker.setMatrix(zoomMatrix);
        invalidate();
    }

    private static float distance(MotionEvent event) {
        // Only pointers 0 and 1 count; any further fingers are ignored.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float rotation(MotionEvent event) {
        // Angle in degrees of the line from pointer 0 to pointer 1, in -180..180.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    private Sticker findStickerAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private boolean isOnDeleteHandle(float x, float y) {
        if (locked || currentSticker == null) {
            return false;
        }
        float[] points = currentSticker.getMappedBoundPoints();
        // For example, a 36 px radius accepts touches up to 54 px from the mapped left-top corner.
        return Math.hypot(x - points[0], y - points[1]) <= handleRadius * 1.5f;
    }

    private void placeSticker(Sticker sticker) {
        // Example: in a 1080x1920 view the target is 540; a 200x100 sticker gets scale 2.7,
        // becomes 540x270, and is moved by 270 and 825.
        float target = Math.min(getWidth(), getHeight()) / 2f;
        float scale = Math.min(target / sticker.getWidth(), target / sticker.getHeight());
        Matrix matrix = sticker.getMatrix();
        // Reset discards any earlier placement before scaling.
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f,
                (getHeight() - sticker.getHeight() * scale) / 2f);
    }

    private void constrainSticker(Sticker sticker) {
        // Only the centre is kept in the view, so up to half the sticker can hang outside; a
        // centre at x -30 moves right by 30.
        PointF center = sticker.getMappedCenterPoint();
        float dx = 0;
        float dy = 0;
        if (center.x < 0) {
            dx = -center.x;
        } else if (center.x > getWidth()) {
            dx = getWidth() - center.x;
        }
        if (center.y < 0) {
            dy = -center.y;
        } else if (center.y > getHeight()) {
            dy = getHeight() - center.y;
        }
        sticker.getMatrix().postTranslate(dx, dy);
    }

    /**
     * Border through the four mapped corners, and a red circle with a white X on the left-top one.
     */
    private void drawSelection(Canvas canvas, Sticker sticker) {
        float[] p = sticker.getMappedBoundPoints();
        // Corner pairs are left-top, right-top, left-bottom, right-bottom, so the lines run LT,
        // RT, RB, LB and back.
        canvas.drawLine(p[0], p[1], p[2], p[3], borderPaint);
        canvas.drawLine(p[2], p[3], p[6], p[7], borderPaint);
        canvas.drawLine(p[6], p[7], p[4], p[5], borderPaint);
        canvas.drawLine(p[4], p[5], p[0], p[1], borderPaint);
        canvas.drawCircle(p[0], p[1], handleRadius, handlePaint);
        // Each arm of the X is 0.45 of the radius, keeping it inside the circle.
        float arm = handleRadius * 0.45f;
        canvas.drawLine(p[0] - arm, p[1] - arm, p[0] + arm, p[1] + arm, crossPaint);
        canvas.drawLine(p[0] - arm, p[1] + arm, p[0] + arm, p[1] - arm, crossPaint);
    }
}

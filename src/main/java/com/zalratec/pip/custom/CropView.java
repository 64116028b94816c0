/*
 * updateMatrix builds drawMatrix, which maps bitmap pixels to view pixels with the bitmap fitted
 * and centred, and inverseMatrix, which maps touch points back to bitmap pixels. It runs whenever
 * the bitmap or the view size changes. On ACTION_DOWN, hitTest works in view pixels to choose
 * dragMode and stores downPoint and startRect. Each later MOVE rebuilds cropRect from startRect
 * plus the total finger delta, so clamping never builds up error. onDraw maps cropRect back to the
 * view to dim the area around it and draw the border and handles.
 */
package com.zalratec.pip.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted and centred with a crop rectangle over it. Dragging inside the rectangle
 * moves it; dragging a corner handle resizes it. The rectangle is kept in bitmap pixels, inside
 * the bitmap, and never smaller than about 48dp on screen (or the bitmap's smaller side).
 */
public class CropView extends View {
    private static final int NONE = -1;
    /**
     * The value 4 keeps MOVE apart from the corner indices 0..3 that dragMode also holds.
     */
    private static final int MOVE = 4;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final RectF cropRect = new RectF();
    /**
     * This is the crop rectangle as it was at ACTION_DOWN. The rectangle during a drag is always
     * computed from it.
     */
    private final RectF startRect = new RectF();
    private final PointF downPoint = new PointF();
    private final float handleRadius;
    /**
     * This is in view pixels; minCropSize turns it into bitmap pixels.
     */
    private final float minCropViewSize;

    private Bitmap bitmap;
    // View pixels per bitmap pixel; 0 until both the view and the bitmap have a size.
    private float viewScale;
    // NONE, MOVE, or the index 0..3 of the dragged corner (left-top, right-top, left-bottom,
    // right-bottom).
    private int dragMode = NONE;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 8 * density;
        minCropViewSize = 48 * density;
        // This is ARGB: about 60% opaque black over the area outside the crop.
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the bitmap with the crop rectangle on its largest centred square.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // For example, a 400x300 bitmap gets side 300, left 50 and top 0, so the crop is
            // (50,0,350,300).
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int left = (bitmap.getWidth() - side) / 2;
            int top = (bitmap.getHeight() - side) / 2;
            cropRect.set(left, top, left + side, top + side);
        }
        // A new bitmap changes the fit scale, so the matrices are rebuilt before the redraw.
        updateMatrix();
        invalidate();
    }

    /**
     * The crop rectangle in bitmap pixels.
     */
    public Rect getCropRect() {
        Rect rect = new Rect();
        cropRect.round(rect);
        // Rounds to the nearest pixel, then clips to the bitmap; a rectangle wholly outside it
        // comes back empty.
        if (bitmap != null && !rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            rect.setEmpty();
        }
        return rect;
    }

    /**
     * Sets the crop rectangle in bitmap pixels, clipped to the bitmap.
     */
    public void setCropRect(Rect rect) {
        cropRect.set(rect);
        if (bitmap != null && !cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            cropRect.setEmpty();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawMatrix.mapRect(image);
        RectF crop = new RectF(cropRect);
        drawMatrix.mapRect(crop);
        // These are four bands: full-width bands above and below the crop, and side bands only
        // between the crop's top and bottom, so no area is dimmed twice.
        canvas.drawRect(image.left, image.top, image.right, crop.top, dimPaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, dimPaint);
        canvas.drawRect(crop, borderPaint);
        // The corners come in the order left-top, right-top, left-bottom, right-bottom, which
        // matches the dragMode corner indices.
        float[] corners = corners(crop);
        for (int i = 0; i < 8; i += 2) {
            canvas.drawCircle(corners[i], corners[i + 1], handleRadius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // The point is converted to bitmap pixels because drag deltas are applied to cropRect,
        // which is in bitmap pixels; hitTest still gets view pixels.
        PointF point = toBitmap(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hitTest(event.getX(), event.getY());
                if (dragMode == NONE) {
                    // Returning false for ACTION_DOWN means the rest of this gesture does not come
                    // to this view.
                    return false;
                }
                downPoint.set(point);
                startRect.set(cropRect);
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the gesture partway through a
                    // drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) {
                    moveTo(point.x - downPoint.x, point.y - downPoint.y);
                } else if (dragMode != NONE) {
                    resizeCorner(point.x - downPoint.x, point.y - downPoint.y);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = NONE;
                return true;
        }
        return true;
    }

    /**
     * A corner index when the view point is on a corner handle, MOVE inside the rectangle, else
     * NONE.
     */
    private int hitTest(float x, float y) {
        RectF crop = new RectF(cropRect);
        drawMatrix.mapRect(crop);
        float[] corners = corners(crop);
        // The reach is three handle radii, so 24dp for an 8dp handle. Corners are tested before
        // the inside, so a touch near a corner resizes instead of moving.
        float reach = handleRadius * 3;
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - corners[2 * i], y - corners[2 * i + 1]) <= reach) {
                return i;
            }
        }
        return crop.contains(x, y) ? MOVE : NONE;
    }

    private void moveTo(float dx, float dy) {
        // The delta is limited so the moved rectangle stays in the bitmap. With startRect 50..350
        // in a 400px-wide bitmap, dx is kept within -50..50.
        dx = clamp(dx, -startRect.left, bitmap.getWidth() - startRect.right);
        dy = clamp(dy, -startRect.top, bitmap.getHeight() - startRect.bottom);
        cropRect.set(startRect);
        cropRect.offset(dx, dy);
    }

    private void resizeCorner(float dx, float dy) {
        float min = minCropSize();
        cropRect.set(startRect);
        // Corners 0 and 2 move the left edge and corners 1 and 3 move the right edge; the opposite
        // edge stays at startRect, and the rectangle is kept at least min wide.
        if (dragMode == 0 || dragMode == 2) {
            cropRect.left = clamp(startRect.left + dx, 0, startRect.right - min);
        } else {
            cropRect.right = clamp(startRect.right + dx, startRect.left + min, bitmap.getWidth());
        }
        if (dragMode == 0 || dragMode == 1) {
            cropRect.top = clamp(startRect.top + dy, 0, startRect.bottom - min);
        } else {
            cropRect.bottom = clamp(startRect.bottom + dy, startRect.top + min, bitmap.getHeight());
        }
    }

    private float minCropSize() {
        // For example, at density 2 the limit is 96 view px, which at viewScale 0.5 is 192 bitmap
        // px. The result is capped at the bitmap's smaller side and never falls below 1.
        float min = viewScale > 0 ? minCropViewSize / viewScale : 1f;
        return Math.max(1f, Math.min(min, Math.min(bitmap.getWidth(), bitmap.getHeight())));
    }

    private PointF toBitmap(float x, float y) {
        float[] point = {x, y};
        inverseMatrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    private void updateMatrix() {
        drawMatrix.reset();
        viewScale = 0;
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            // The smaller ratio fits the whole bitmap. A 1080x1080 view with a 400x300 bitmap
            // gives 2.7, so the bitmap is drawn 1080x810 and moved down 135px.
            viewScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            drawMatrix.setScale(viewScale, viewScale);
            drawMatrix.postTranslate((getWidth() - bitmap.getWidth() * viewScale) / 2f,
                    (getHeight() - bitmap.getHeight() * viewScale) / 2f);
        }
        // With no bitmap or no size, drawMatrix stays identity, so touch points pass through
        // unchanged.
        drawMatrix.invert(inverseMatrix);
    }

    private static float[] corners(RectF r) {
        return new float[]{r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom};
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}

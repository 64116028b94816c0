package com.zalratec.pip.StickerViewApp;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Something drawn over a StickerView. Its content lives in the rectangle 0..getWidth() x
 * 0..getHeight(), which the matrix places (moves, scales and rotates) on the view.
 */
public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];

    public abstract void draw(Canvas canvas);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Drawable getDrawable();

    /**
     * The live matrix; changes to it move the sticker.
     */
    public Matrix getMatrix() {
        return matrix;
    }

    public Sticker setMatrix(Matrix m) {
        matrix.set(m);
        return this;
    }

    /**
     * Corners in sticker coordinates, as x/y pairs: left-top, right-top, left-bottom, right-bottom.
     */
    public float[] getBoundPoints() {
        return new float[]{0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
    }

    /**
     * The corners of getBoundPoints() mapped onto the view.
     */
    public float[] getMappedBoundPoints() {
        float[] points = getBoundPoints();
        matrix.mapPoints(points);
        return points;
    }

    /**
     * The axis-aligned bounds of the mapped corners on the view.
     */
    public RectF getMappedBound() {
        RectF bounds = new RectF();
        RectFUtils.calculateBounds(bounds, getMappedBoundPoints());
        return bounds;
    }

    public PointF getMappedCenterPoint() {
        float[] center = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(center);
        return new PointF(center[0], center[1]);
    }

    /**
     * Whether the view point (x, y) lies inside the sticker's mapped (possibly rotated) quad.
     */
    public boolean contains(float x, float y) {
        RectF bounds = getMappedBound();
        if (x < bounds.left || x > bounds.right || y < bounds.top || y > bounds.bottom) {
            return false;
        }
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }

    /**
     * The uniform scale of the matrix, e.g. 2 after postScale(2, 2), whatever the rotation.
     */
    public float getCurrentScale() {
        matrix.getValues(matrixValues);
        return (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
    }

    /**
     * The rotation of the matrix in degrees, in -180..180.
     */
    public float getCurrentAngle() {
        matrix.getValues(matrixValues);
        return (float) Math.toDegrees(Math.atan2(matrixValues[Matrix.MSKEW_Y], matrixValues[Matrix.MSCALE_X]));
    }
}

/*
 * fitImage sets the base matrix whenever the drawable or the view size changes, and it resets
 * currentScale to 1. Pinch and drag are then added onto imageMatrix as post-operations. After each
 * one, keepImageInView shifts the image back against the view edges, and setImageMatrix applies
 * the result. Every touch event reaches the scale detector first, so isInProgress reflects the
 * current pinch before a drag is applied.
 */
package com.zalratec.pip.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that starts with the image fitted and centred, then zooms by pinching (1x to 4x of
 * the fitted size) and pans by dragging. Panning stops at the image edges; an image smaller than
 * the view on one axis stays centred on that axis.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private Matrix imageMatrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted size, kept between MIN_SCALE and MAX_SCALE.
     */
    private float currentScale = 1f;
    private float lastX;
    private float lastY;
    /**
     * Only true after ACTION_DOWN. A second finger clears it, and panning does not resume until
     * the next ACTION_DOWN.
     */
    private boolean dragging;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageMatrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The requested zoom is clamped, and only the ratio actually reached is applied.
                // For example, at 3.5 with factor 1.5, the zoom is clamped to 4 and the matrix
                // scales by 4/3.5, about 1.14.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
                float factor = newScale / currentScale;
                currentScale = newScale;
                // The image matrix works inside the padding, touch points include it.
                imageMatrix.postScale(factor, factor,
                        detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
                keepImageInView();
                setImageMatrix(imageMatrix);
                return true;
            }
        });
        // The MATRIX scale type is needed for setImageMatrix to affect drawing.
        setScaleType(ScaleType.MATRIX);
        // The view has no size yet, so this usually returns early; onSizeChanged fits the image
        // later.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change refits the image and discards the current zoom and pan.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && !scaleDetector.isInProgress()) {
                    // The image moves by the finger movement since the previous event, and the
                    // last point is updated only after that.
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepImageInView();
                    setImageMatrix(imageMatrix);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    /**
     * Resets to the image fitted and centred in the view, once both have a size.
     */
    private void fitImage() {
        // setImageDrawable can run inside the super constructor, before the matrix exists.
        Drawable drawable = getDrawable();
        if (imageMatrix == null || drawable == null) {
            return;
        }
        // This is the content area inside the padding, the space the image matrix works in.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        // For example, a 1000x500 area and a 2000x2000 image give scale 0.25, so the image is
        // drawn 500x500 and shifted 250px right.
        float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        currentScale = 1f;
        setImageMatrix(imageMatrix);
    }

    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(image);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each axis is corrected separately from the image bounds after they are mapped through
        // the matrix.
        imageMatrix.postTranslate(correction(image.left, image.right, viewWidth),
                correction(image.top, image.bottom, viewHeight));
    }

    /**
     * The shift that centres a span shorter than the view, or else closes any gap at either end.
     */
    private static float correction(float start, float end, float viewSize) {
        // A span that fits is centred. For example, with start 40, end 340 and a view of 500, the
        // shift is 100-40, which is 60. A wider span that starts at 20 is moved back by 20.
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}

/*
 * CameraController calls start with the camera's sensor orientation and a mirror flag, and calls
 * stop before it changes camera or renderer. start installs a preview callback that passes each
 * frame to drawFrame. drawFrame decodes the frame with decodeFrame, builds the transform with
 * fillViewport and draws it on the locked Surface canvas. The rotation and mirror fields are set
 * by start and read by fillViewport on every frame. setViewport can be called at any time; the
 * next frame that is drawn uses the new viewport.
 */
package com.zalratec.pip.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.Surface;

import java.io.ByteArrayOutputStream;

/**
 * Draws camera preview frames onto a Surface. Each NV21 frame is decoded to a bitmap, turned to
 * the camera's orientation (and mirrored for the front camera), and scaled to fill the viewport,
 * cropping the overflow around the centre.
 */
public class PreviewRenderer {
    private final Surface surface;
    private final Rect viewport;
    /**
     * FILTER_BITMAP_FLAG smooths the frame bitmap when the matrix scales it up or down.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * This one matrix is reused for every frame; fillViewport rebuilds it from setRotate, so no
     * earlier state carries over.
     */
    private final Matrix frameMatrix = new Matrix();
    /**
     * Degrees taken from CameraInfo.orientation and applied as a clockwise turn about the origin.
     */
    private int rotation;
    private boolean mirror;

    public PreviewRenderer(Surface surface, int width, int height) {
        this.surface = surface;
        this.viewport = new Rect(0, 0, width, height);
    }

    /**
     * Takes a position and a size rather than two corners, so (10, 20, 100, 50) becomes the rect
     * 10,20 to 110,70 in surface pixels.
     */
    public void setViewport(int x, int y, int width, int height) {
        viewport.set(x, y, x + width, y + height);
    }

    /**
     * Draws every preview frame of the camera, then starts its preview.
     */
    void start(Camera camera, int rotation, boolean mirror) {
        this.rotation = rotation;
        this.mirror = mirror;
        // The callback is set before startPreview so that the first frame is drawn too.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                drawFrame(data, cam);
            }
        });
        camera.startPreview();
    }

    void stop(Camera camera) {
        // The callback is cleared first so that no further frame reaches drawFrame once the
        // preview stops.
        camera.setPreviewCallback(null);
        camera.stopPreview();
    }

    private void drawFrame(byte[] data, Camera camera) {
        if (data == null || !surface.isValid() || viewport.isEmpty()) {
            return;
        }
        // The preview size is read on every frame, so the frame is decoded at whatever size the
        // camera reports at that moment.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = decodeFrame(data, size.width, size.height);
        if (frame == null) {
            return;
        }
        Canvas canvas;
        try {
            // lockCanvas can throw or return null; each exit path recycles the decoded frame so
            // its memory is freed.
            canvas = surface.lockCanvas(null);
        } catch (IllegalArgumentException | Surface.OutOfResourcesException e) {
            frame.recycle();
            return;
        }
        if (canvas == null) {
            frame.recycle();
            return;
        }
        try {
            // The whole surface is cleared to black, and the clip then keeps the overflowing part
            // of the scaled frame inside the viewport.
            canvas.drawColor(Color.BLACK);
            canvas.save();
            canvas.clipRect(viewport);
            canvas.drawBitmap(frame, fillViewport(frame.getWidth(), frame.getHeight()), paint);
            canvas.restore();
        } finally {
            // The locked canvas must always be posted back, so this runs even if drawing throws.
            surface.unlockCanvasAndPost(canvas);
            frame.recycle();
        }
    }

    /**
     * NV21 -> JPEG -> Bitmap; null when the data is shorter than a width x height NV21 frame.
     */
    private static Bitmap decodeFrame(byte[] data, int width, int height) {
        // NV21 holds width*height luma bytes plus half as many interleaved chroma bytes; for
        // example, 640x480 needs 460800 bytes.
        if (width <= 0 || height <= 0 || data.length < width * height * 3 / 2) {
            return null;
        }
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The frame goes through JPEG at quality 80 because YuvImage can only produce JPEG, and
        // BitmapFactory then decodes that JPEG.
        if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 80, jpeg)) {
            return null;
        }
        byte[] bytes = jpeg.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private Matrix fillViewport(int frameWidth, int frameHeight) {
        frameMatrix.setRotate(rotation);
        if (mirror) {
            frameMatrix.postScale(-1, 1);
        }
        RectF bounds = new RectF(0, 0, frameWidth, frameHeight);
        // Maps the frame bounds through the rotation and mirror. A 640x480 frame turned 90 degrees
        // gives (-480,0,0,640), and the translate then moves it to (0,0,480,640).
        frameMatrix.mapRect(bounds);
        frameMatrix.postTranslate(-bounds.left, -bounds.top);
        // The larger ratio is used so the frame covers the viewport. For a 1080x1920 viewport and
        // 480x640 bounds, 2.25 and 3 give 3, so the frame becomes 1440x1920 and the translate
        // shifts it by -180, cutting 180px off each side.
        float scale = Math.max(viewport.width() / bounds.width(), viewport.height() / bounds.height());
        frameMatrix.postScale(scale, scale);
        frameMatrix.postTranslate(viewport.left + (viewport.width() - bounds.width() * scale) / 2f,
                viewport.top + (viewport.height() - bounds.height() * scale) / 2f);
        return frameMatrix;
    }
}

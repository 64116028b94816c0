package com.zalratec.pip.camera;

import android.hardware.Camera;

/**
 * Opens one android.hardware.Camera at a time and runs its preview into the attached
 * PreviewRenderer. The preview runs only while both a camera and a renderer are present.
 */
public class CameraController {
    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private PreviewRenderer renderer;
    private Session session;

    /**
     * Gives access to the open camera; getCamera() is null while none is open.
     */
    public class Session {
        public Camera getCamera() {
            return camera;
        }
    }

    /**
     * Starts from no open camera and no renderer.
     */
    public void initialize() {
        closeCamera();
        renderer = null;
        session = new Session();
    }

    public Session getSession() {
        return session;
    }

    public void startBackCamera() {
        startCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public void startFrontCamera() {
        startCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Keeps the renderer and, if a camera is open, starts the preview into it.
     */
    public void attachSurface(PreviewRenderer previewRenderer) {
        stopPreview();
        renderer = previewRenderer;
        startPreview();
    }

    /**
     * Stops the preview and forgets the renderer, if it is the attached one.
     */
    public void detachSurface(PreviewRenderer previewRenderer) {
        if (renderer == previewRenderer) {
            stopPreview();
            renderer = null;
        }
    }

    /**
     * Restarts the preview so it uses the renderer's current viewport.
     */
    public void updatePreview() {
        stopPreview();
        startPreview();
    }

    public void closeCamera() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            cameraInfo = null;
        }
    }

    public void release() {
        closeCamera();
        renderer = null;
    }

    /**
     * Closes any open camera, then opens the first camera facing that way. When there is no such
     * camera, or it cannot be opened (e.g. another app holds it), no camera stays open.
     */
    private void startCamera(int facing) {
        closeCamera();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    camera = null;
                }
                if (camera != null) {
                    cameraInfo = info;
                    startPreview();
                }
                return;
            }
        }
    }

    private void startPreview() {
        if (camera != null && renderer != null) {
            // Frames come in sensor orientation; the front camera is also shown mirrored.
            renderer.start(camera, cameraInfo.orientation,
                    cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    private void stopPreview() {
        if (camera != null && renderer != null) {
            renderer.stop(camera);
        }
    }
}

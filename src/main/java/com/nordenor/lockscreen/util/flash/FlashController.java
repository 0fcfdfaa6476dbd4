/*
 * Drives the camera flash as a torch through the legacy Camera API. The camera is opened lazily on
 * first use and kept until release. turnOn sets torch mode and starts the preview, while turnOff
 * only switches the mode to off and leaves the camera open. release stops the preview and frees
 * the camera, so a later open can succeed.
 */
package com.nordenor.lockscreen.util.flash;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Camera torch. Some cameras light the torch only while a preview runs, so attachSurface gives the
 * camera a surface and starts the preview.
 */
public class FlashController {
    private Camera camera;

    public FlashController(Context context) {
    }

    public void attachSurface(SurfaceHolder holder) throws IOException {
        // openCamera does nothing when a camera is already held, so attachSurface and turnOn share
        // one camera.
        openCamera();
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    public void turnOn() {
        openCamera();
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.startPreview();
    }

    public void turnOff() {
        // Does nothing if the camera was never opened.
        if (camera != null) {
            setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Cleared so that a later turnOn or attachSurface opens the camera again.
            camera = null;
        }
    }

    private void openCamera() {
        if (camera == null) {
            camera = Camera.open();
        }
    }

    private void setFlashMode(String flashMode) {
        // Reads the full parameter set, changes only the flash mode and writes it all back, so the
        // other camera settings are kept.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }
}

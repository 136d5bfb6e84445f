/*
 * Owns one Camera from opening to release, and the previewing flag makes start and stop harmless
 * to repeat. The expected order is openDriver with a ready surface, then startPreview, then one
 * requestPreviewFrame per wanted frame, and finally closeDriver, which stops the preview first.
 * openDriver picks a preview size near the screen and a continuous or auto focus mode. It then
 * records the size the camera actually accepted, so frames are reported with their real
 * dimensions.
 */
package com.dortarex.mixin.widget.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for the scanner, shows its preview on a SurfaceHolder in portrait and
 * hands single preview frames to a decode handler.
 */
public class CameraManager {

    private final Context context;
    private Camera camera;
    private Camera.Size previewSize;
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Throws IOException when no camera can be opened or the preview cannot be shown.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // An open camera is reused, so a second call only rebinds the surface and reapplies the
        // parameters.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.setPreviewDisplay(holder);
        // The 90 degree turn affects only the on-screen preview. Frame bytes stay in the sensor's
        // landscape layout.
        camera.setDisplayOrientation(90);

        Camera.Parameters parameters = camera.getParameters();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The sensor is landscape, so the screen's long side is compared with the preview width.
        Camera.Size best = findPreviewSize(parameters.getSupportedPreviewSizes(),
                Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is preferred and auto focus is the fallback. If neither is supported,
        // the camera's default stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        // The size is read back from the camera, so it is the one in use, even when best was null.
        previewSize = camera.getParameters().getPreviewSize();
    }

    /**
     * The supported size nearest to the screen, by the sum of the side differences.
     */
    private static Camera.Size findPreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Aspect ratio is not weighed. For a 1920x1080 screen, 1920x1080 scores 0 and 1280x720
            // scores 640 + 360 = 1000.
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            // The strict comparison keeps the earliest size on a tie.
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback drops a frame that was requested but not yet
            // delivered.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame is sent to handler as message what, with the frame width and height
     * as arg1 and arg2 and the NV21 bytes as obj.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera == null || !previewing) {
            return;
        }
        // A one-shot callback delivers exactly one frame, so each further frame needs another
        // request.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (handler != null && previewSize != null) {
                    handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget();
                }
            }
        });
    }
}

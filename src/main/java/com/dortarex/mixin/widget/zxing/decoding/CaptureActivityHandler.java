/*
 * Main-thread handler that drives a decode thread. The state is SUCCESS after a result, PREVIEW
 * while a frame is requested or being decoded, and DONE after quitting. The constructor builds the
 * reader, starts the thread, starts the preview and requests the first frame. Each frame travels
 * from the camera to decodeHandler as DECODE, which replies here with success or failure. A
 * failure requests the next frame, so scanning loops until a code is found or quitSynchronously
 * runs.
 */
package com.dortarex.mixin.widget.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dortarex.mixin.app.message.activity.CaptureActivity;
import com.dortarex.mixin.widget.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan loop of CaptureActivity: preview frames are decoded on a background thread, a
 * failed frame asks for the next one, and a decoded code goes to CaptureActivity.handleDecode.
 */
public class CaptureActivityHandler extends Handler {

    /**
     * DECODE is handled only on the decode thread, and the other two codes only on this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private enum State {PREVIEW, SUCCESS, DONE}

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    /**
     * decodeFormats null means QR codes; characterSet null leaves the reader's default.
     */
    public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        // The main looper makes replies and handleDecode run on the UI thread, whichever thread
        // builds this handler.
        super(Looper.getMainLooper());
        this.activity = activity;
        // CaptureActivity exposes its CameraManager through refresh().
        this.cameraManager = activity.refresh();

        // One reader is confined to the decode thread and reused for every frame.
        final MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Vector<BarcodeFormat> formats = decodeFormats;
        // An empty format list is treated the same as null.
        if (formats == null || formats.isEmpty()) {
            formats = new Vector<>();
            formats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what != DECODE) {
                    return;
                }
                byte[] data = (byte[]) message.obj;
                int width = message.arg1;
                int height = message.arg2;
                Result result = null;
                try {
                    // The whole frame is used, uncropped and unmirrored. Luminance comes from the
                    // first width times height bytes, the NV21 Y plane.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException | IllegalArgumentException e) {
                    // No code in this frame.
                } finally {
                    // The reader is reset after every attempt, so no state carries over from one
                    // frame to the next.
                    reader.reset();
                }
                Message reply = result != null
                        ? Message.obtain(CaptureActivityHandler.this, DECODE_SUCCEEDED, result)
                        : Message.obtain(CaptureActivityHandler.this, DECODE_FAILED);
                reply.sendToTarget();
            }
        };

        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (state == State.DONE) {
            return;
        }
        switch (message.what) {
            case DECODE_SUCCEEDED:
                state = State.SUCCESS;
                // The state stays SUCCESS, and no further frame is requested here after a result.
                activity.handleDecode((Result) message.obj, null);
                break;
            case DECODE_FAILED:
                state = State.PREVIEW;
                // The failed frame's reply asks the camera for one more frame, which closes the
                // loop.
                cameraManager.requestPreviewFrame(decodeHandler, DECODE);
                break;
            default:
                break;
        }
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
            // drawViewfinder on the activity restarts the scan line for the new scan.
            activity.drawViewfinder();
        }
    }

    /**
     * Stops the preview and the decode thread; no result is delivered afterwards.
     */
    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        // quit ends the decode looper. join waits up to 500 ms for a decode in progress, then
        // carries on regardless.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers still see the interruption.
            Thread.currentThread().interrupt();
        }
        // Replies queued before the quit are dropped here. Any that arrive later are ignored by
        // the DONE check.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}

// Stand-in for com.cjt2325.cameralibrary.JCameraView (CameraView library, not served; a camera device).
// A plain view with one capture button: as the library does, it takes a picture through
// android.hardware.Camera (features 257 and 259) or records a video through MediaRecorder with the
// camera as its video source (258: the first tap starts, the second stops), and hands the result to
// its listener. It shows no preview.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cjt2325.cameralibrary.lisenter.ErrorListener;
import com.cjt2325.cameralibrary.lisenter.JCameraListener;

import java.io.File;

public class JCameraView extends FrameLayout {

    /** features: 0x101 pictures only, 0x102 videos only, 0x103 both (a tap takes a picture). */
    private static final int ONLY_RECORDER = 0x102;

    private ErrorListener errorListener;
    private JCameraListener cameraListener;
    private String saveVideoPath;
    private int features;
    private int mediaQuality;
    private final Button capture;
    private Camera camera;
    private MediaRecorder recorder;
    private String videoPath;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        capture = new Button(context);
        addView(capture, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        capture.setOnClickListener(v -> {
            try {
                // Only 0x102 records in this stub; with 0x103 the library also records on a long
                // press of its capture button, which is not handled here.
                if (features != ONLY_RECORDER) {
                    takePicture();
                } else if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            } catch (Exception e) {
                release();
                if (errorListener != null) errorListener.onError();
            }
        });
        setFeatures(0);
    }

    private void takePicture() {
        camera = Camera.open();
        camera.takePicture(null, null, (data, taken) -> {
            release();
            if (cameraListener != null) cameraListener.captureSuccess(BitmapFactory.decodeByteArray(data, 0, data.length));
        });
    }

    private void startRecording() throws Exception {
        camera = Camera.open();
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoEncodingBitRate(mediaQuality);
        new File(saveVideoPath).mkdirs();
        videoPath = new File(saveVideoPath, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        recorder.setOutputFile(videoPath);
        recorder.prepare();
        recorder.start();
        capture.setText("Stop");
    }

    private void stopRecording() {
        recorder.stop();
        release();
        // The first frame is always null here; the library passes a bitmap of the recorded video's
        // first frame.
        if (cameraListener != null) cameraListener.recordSuccess(videoPath, null);
    }

    private void release() {
        if (recorder != null) recorder.release();
        recorder = null;
        if (camera != null) camera.release();
        camera = null;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setJCameraLisenter(JCameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void setSaveVideoPath(String saveVideoPath) {
        this.saveVideoPath = saveVideoPath;
    }

    public void setFeatures(int features) {
        this.features = features;
        capture.setText(features == ONLY_RECORDER ? "Record" : "Take photo");
    }

    public void setMediaQuality(int mediaQuality) {
        this.mediaQuality = mediaQuality;
    }

    /**
     * Does nothing in this stub, whereas the library's view restarts its camera preview and resets
     * its capture state in onResume.
     */
    public void onResume() {
    }

    public void onPause() {
        release();
    }
}

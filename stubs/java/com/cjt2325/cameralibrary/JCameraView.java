// Stand-in for com.cjt2325.cameralibrary.JCameraView (CameraView library, not served; a camera device).
// A plain view: it keeps its settings and shows no preview, as no camera is driven here.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cjt2325.cameralibrary.lisenter.ErrorListener;
import com.cjt2325.cameralibrary.lisenter.JCameraListener;

public class JCameraView extends FrameLayout {

    private ErrorListener errorListener;
    private JCameraListener cameraListener;
    private String saveVideoPath;
    private int features;
    private int mediaQuality;

    public JCameraView(Context context) {
        super(context);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
    }

    public void setMediaQuality(int mediaQuality) {
        this.mediaQuality = mediaQuality;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}

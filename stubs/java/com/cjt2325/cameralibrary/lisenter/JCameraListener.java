// Stand-in for com.cjt2325.cameralibrary.lisenter.JCameraListener (CameraView library, not served).
package com.cjt2325.cameralibrary.lisenter;

import android.graphics.Bitmap;

public interface JCameraListener {
    void captureSuccess(Bitmap bitmap);

    void recordSuccess(String url, Bitmap firstFrame);
}

// Stand-in for com.cjt2325.cameralibrary.lisenter.ErrorListener (CameraView library, not served).
package com.cjt2325.cameralibrary.lisenter;

public interface ErrorListener {
    /** The camera could not be used. */
    void onError();

    /** The camera permission is missing. */
    void cameraPermissionError();

    /** The audio permission is missing. */
    void audioPermissionError();
}

package com.dortarex.mixin.app.safebox.presenter;

/**
 * Recording of one voice note into a safe box folder.
 */
public interface SafeRecorderPresenter {
    void startRecording();

    void stopRecording();

    void pauseRecording();

    /**
     * Stores the recording under name (".amr" is added) with its length in milliseconds.
     */
    void saveAndEncrypt(String name, long duration);

    boolean isRecording();
}

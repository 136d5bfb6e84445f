/*
 * The file written at stop is as long as the wall-clock time since start at the sampling rate
 * (8000 Hz when none is set, so 2.5 s gives 20000 samples), not what a real encoder captured.
 */
package com.dortarex.mixin.device;

// Stands in for the phone's recording codec behind android.media.MediaRecorder (Robolectric shadow
// over its own ShadowMediaRecorder): from start to stop it records what the Microphone hears and
// writes it to the output file at stop, as 16-bit WAV whatever format was asked for (there is no
// AMR encoder here, as with the AmrEncoder stand-in); getMaxAmplitude reports the loudest sample
// heard since the previous call. With the camera as its video source it records a video instead,
// the video file the start names for the camera (ShadowFrameCamera).

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;

@Implements(MediaRecorder.class)
public class MicrophoneRecorder extends ShadowMediaRecorder {

    private long startNanos;
    private long heard;

    private int rate() {
        return getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
    }

    private long now() {
        return (System.nanoTime() - startNanos) * rate() / 1_000_000_000L;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startNanos = System.nanoTime();
        heard = 0;
    }

    @Implementation
    @Override
    protected void stop() {
        long count = now();
        super.stop();
        try {
            if (getVideoSource() == MediaRecorder.VideoSource.CAMERA) {
                ShadowFrameCamera.record(getOutputPath());
                return;
            }
            Microphone.writeWav(getOutputPath(), count, rate());
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + getOutputPath(), e);
        }
    }

    @Implementation
    protected int getMaxAmplitude() {
        long until = now();
        int max = 0;
        for (; heard < until; heard++) max = Math.max(max, Math.abs(Microphone.sample(heard, rate())));
        return Math.min(max, 32767);
    }
}

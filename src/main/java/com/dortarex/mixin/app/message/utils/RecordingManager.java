package com.dortarex.mixin.app.message.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecordingManager
{

    /**
     * Checks if Recording is actually supported by the device.
     * @return true if recording is supported.
     */
    public static boolean isRecordingSupported()
    {
        // Initialize Audio Recorder.
        AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                                    44100,
                                                    AudioFormat.CHANNEL_IN_MONO,
                                                    AudioFormat.ENCODING_DEFAULT,
                                                    44100
        );
        Boolean recordingSupported = true;

        // The finally releases the recorder even when startRecording throws. That exception is
        // caught and reported as false.
        try {
            // Check if the device gives access to an AudioRecord object.
            if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
                recordingSupported = false;

            // Start Recording.
            audioRecorder.startRecording();

            // Check if the device is able to record
            if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecorder.stop();
                recordingSupported = false;
            }

            // Stop Recording. The manager has no more need to be available.
            audioRecorder.stop();
        }
        catch (IllegalStateException e)
        {
            recordingSupported = false;
        }
        finally
        {
            // Release the memory allocated to the AudioRecord instance.
            audioRecorder.release();
        }

        // False when the recorder was not stopped before starting, did not reach RECORDING after
        // starting, or threw IllegalStateException.
        return recordingSupported;
    }

}

/*
 * Tests AudioFactory's silence check with a scripted microphone. Each recording runs for 3.5 s,
 * long enough for the check, then stops. The handler records every message's what code in one list
 * shared by both recordings. Speech must keep recording and produce data with a 301 message.
 * Silence must stop the recording by itself and post 300.
 */
package com.dortarex.mixin.app.safebox.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dortarex.mixin.device.Microphone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Integer> messages = new ArrayList<>();
    /**
     * Messages arrive on the main looper, so they are collected only when the test idles it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };

    /** Records for the time the silence check needs (its first ten reads and one more). */
    private File record(String heard) throws Exception {
        Microphone.hear(heard);
        // The output file is named after the input with spaces turned into underscores, so "tone
        // 440" writes tone_440.
        File raw = new File(folder.getRoot(), heard.replace(' ', '_'));
        AudioFactory factory = new AudioFactory(raw.getPath(), handler);
        factory.startRecord();
        Thread.sleep(3500);
        // isRecording is read before stopRecord, so it shows whether the factory stopped on its
        // own during the 3.5 s.
        boolean still = factory.isRecording();
        factory.stopRecord();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return still ? raw : null;
    }

    @Test
    public void speechIsRecordedAndSilenceStopsTheRecording() throws Exception {
        // an ordinary speaking level: the sum of squares of a read passes the int range
        File speech = record("tone 440");
        // Speech must both keep recording and leave more than 8000 bytes in the raw file.
        assertTrue(speech != null && speech.length() > 8000);
        // This must be checked before the silent recording, because the message list is never
        // cleared and the silent run adds 300.
        assertFalse(messages.contains(300));
        assertTrue(messages.contains(301));

        assertTrue(record("off") == null);
        assertTrue(messages.contains(300));
    }
}

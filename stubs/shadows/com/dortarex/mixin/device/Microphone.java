/*
 * Each AudioRecord gets its own Source that starts at sample zero, so recordings made one after
 * another each hear a WAV file from its beginning, where a real microphone hears one ongoing
 * sound.
 */
package com.dortarex.mixin.device;

// Stands in for the phone's microphone, which a JVM doesn't have. What it hears is set by the start
// (action "microphone") or a test: a tone, the samples of a WAV file (16-bit PCM, played once), or
// silence. AudioRecord reads it through Robolectric's ShadowAudioRecord source hook, as fast as a
// real microphone delivers samples; MediaRecorder writes it to its output file (MicrophoneRecorder).

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public final class Microphone {

    /** The loudness of a tone: a quarter of the 16-bit range, an ordinary speaking level. */
    static final int TONE_LEVEL = 8000;

    private static volatile double toneHz;
    private static volatile short[] sound;
    private static volatile int soundRate;

    private Microphone() {
    }

    /** "tone HZ", the path of a WAV file, or "off"; AudioRecord hears it from now on. */
    public static void hear(String what) throws IOException {
        String[] words = what.trim().split("\\s+");
        toneHz = 0;
        sound = null;
        if (words[0].equals("tone")) {
            toneHz = Double.parseDouble(words[1]);
        } else if (!words[0].equals("off")) {
            readWav(new File(what.trim()));
        }
        ShadowAudioRecord.setSourceProvider(record -> new Source(record.getSampleRate()));
    }

    /** Sample number index (counted from the start of a recording) at this sample rate. */
    static short sample(long index, int rate) {
        short[] heard = sound;
        if (heard != null) {
            long at = index * soundRate / rate;
            return at < heard.length ? heard[(int) at] : 0;
        }
        double hz = toneHz;
        return hz > 0 ? (short) (TONE_LEVEL * Math.sin(2 * Math.PI * hz * index / rate)) : 0;
    }

    /** Writes count samples at this rate as a 16-bit mono WAV file. */
    static void writeWav(String path, long count, int rate) throws IOException {
        ByteBuffer data = ByteBuffer.allocate((int) count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (long i = 0; i < count; i++) data.putShort(sample(i, rate));
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(data.capacity());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.write(header.array());
            out.write(data.array());
        }
    }

    /** A 16-bit PCM WAV file; several channels are mixed into one. */
    private static void readWav(File file) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        in.position(12);
        while (in.remaining() >= 8) {
            byte[] id = new byte[4];
            in.get(id);
            int size = in.getInt();
            int next = in.position() + size;
            if (new String(id).equals("fmt ")) {
                int format = in.getShort();
                channels = in.getShort();
                soundRate = in.getInt();
                in.position(in.position() + 6);
                if (format != 1 || in.getShort() != 16) throw new IOException(file + " is not 16-bit PCM");
            } else if (new String(id).equals("data") && channels > 0) {
                short[] samples = new short[Math.min(size, in.remaining()) / 2 / channels];
                for (int i = 0; i < samples.length; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += in.getShort();
                    samples[i] = (short) (sum / channels);
                }
                sound = samples;
                return;
            }
            in.position(next + (size & 1));
        }
        throw new IOException(file + " has no WAV sound");
    }

    /** One recording: the samples from its start, delivered no faster than the sample rate. */
    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private long position;
        private long startNanos;

        Source(int rate) {
            this.rate = rate;
        }

        /**
         * The blocking flag is ignored: every read fills all size samples and then sleeps until
         * they are due, whereas a real AudioRecord read with READ_NON_BLOCKING returns at once
         * with only the samples already captured, possibly fewer.
         */
        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            if (position == 0) startNanos = System.nanoTime();
            for (int i = 0; i < size; i++) buffer[offset + i] = sample(position++, rate);
            long due = startNanos + position * 1_000_000_000L / rate - System.nanoTime();
            if (due > 0) {
                try {
                    Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size;
        }
    }
}

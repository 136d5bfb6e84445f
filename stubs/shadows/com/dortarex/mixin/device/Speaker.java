package com.dortarex.mixin.device;

// Stands in for the phone's media decoder and speaker behind android.media.MediaPlayer: Robolectric's
// ShadowMediaPlayer plays for the duration that this gives, which it reads from a WAV file's header
// (the Microphone and the AmrEncoder stand-in write WAV). Other files can't be decoded here and are
// refused as a player refuses an unknown format.

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Speaker implements ShadowMediaPlayer.MediaInfoProvider {

    /** MediaPlayer plays through this from now on. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new Speaker());
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        try {
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            File file = new File(String.valueOf(path.get(source)));
            byte[] header = new byte[44];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.readFully(header);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (!new String(header, 0, 4).equals("RIFF") || !new String(header, 8, 4).equals("WAVE")) return null;
            // as a decoder does: frames of the format's channels and sample size at its sample rate
            long bytesPerSecond = (long) wav.getInt(24) * wav.getShort(22) * wav.getShort(34) / 8;
            return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / bytesPerSecond), 0);
        } catch (Exception e) {
            return null;
        }
    }
}

package com.dortarex.mixin.device;

// Stands in for the phone's media decoder and speaker behind android.media.MediaPlayer: Robolectric's
// ShadowMediaPlayer plays for the duration that this gives, which it reads from a WAV file's header
// (the Microphone and the AmrEncoder stand-in write WAV) or an MP4 file's movie header (which the
// VideoDecoder reads; the media store lists that duration too). Other files can't be decoded here and are refused as a player refuses an
// unknown format.

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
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
            String name = String.valueOf(path.get(source));
            // a file: Uri (MediaPlayer.create) names the same file
            int duration = duration(new File(name.startsWith("file:") ? java.net.URI.create(name).getPath() : name));
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** How long a WAV or MP4 file plays, in milliseconds; -1 for a file that can't be decoded here. */
    public static int duration(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (new String(header, 0, 4).equals("RIFF") && new String(header, 8, 4).equals("WAVE")) {
                // as a decoder does: frames of the format's channels and sample size at its sample rate
                long bytesPerSecond = (long) wav.getInt(24) * wav.getShort(22) * wav.getShort(34) / 8;
                // Every byte after the first 44 counts as sound, where a decoder takes the length
                // from the data chunk's own size, so a WAV file with extra chunks plays a little
                // longer here: 88244 bytes of 16-bit mono at 44100 Hz give (88244 - 44) * 1000 /
                // 88200 = 1000 ms.
                return (int) ((file.length() - 44) * 1000 / bytesPerSecond);
            }
            VideoDecoder.Movie movie = VideoDecoder.read(file);
            return movie == null ? -1 : (int) movie.millis;
        }
    }
}

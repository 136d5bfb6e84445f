package com.dortarex.mixin.device;

// Stands in for the phone's MP4 parser and video decoder behind android.media.MediaMetadataRetriever
// (Robolectric shadow over its own ShadowMediaMetadataRetriever; video thumbnails, durations and
// sizes): it reads an MP4 file, named by its path or handed over open (a file descriptor, as the
// album's image loader hands it), its movie and track headers and its sample table, and decodes the frames
// of a Motion-JPEG track (each sample a JPEG picture, as start/media/waves.mp4 holds) with the
// picture decoder. A track in another codec gives no frame, as a phone without its decoder gives
// none. The Speaker reads its durations from here too.

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaMetadataRetriever.class)
public class VideoDecoder extends ShadowMediaMetadataRetriever {

    /** What an MP4 file's headers tell: how long it plays and its video track. */
    static final class Movie {
        long millis;
        final List<Track> tracks = new ArrayList<>();

        Track video() {
            for (Track track : tracks) if ("vide".equals(track.handler)) return track;
            return null;
        }
    }

    static final class Track {
        String handler;
        String codec;
        int width;
        int height;
        long scale = 1;
        long[] chunkOffsets = new long[0];
        int[] chunkRuns = new int[0];
        int[] sizes = new int[0];
        int[] durations = new int[0];
    }

    private String path;
    /** Or the file the caller opened and handed over; it stays the caller's to close. */
    private FileDescriptor descriptor;

    /** What the decoder reads from a source: the file's channel in, positioned where asked. */
    private interface Reading<T> {
        T from(FileChannel in) throws IOException;
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
        this.descriptor = null;
        super.setDataSource(path);
    }

    /** The callers hand over a whole file (setDataSource(FileDescriptor): offset 0), read from its start. */
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        // The offset and length are not used, and every read seeks from the start of the
        // descriptor's file, where the platform reads only that slice of the file.
        this.descriptor = fd;
        this.path = null;
        super.setDataSource(fd, offset, length);
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        Movie movie = movie();
        Track video = movie == null ? null : movie.video();
        if (movie == null) return super.extractMetadata(key);
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(movie.millis);
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                // Any file that begins with an ftyp box is reported as video/mp4, even one with no
                // video track, where the platform reports the type from the content, for example
                // audio/mp4 for an audio-only file.
                return "video/mp4";
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return video != null ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video != null ? String.valueOf(video.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video != null ? String.valueOf(video.height) : null;
            default:
                return super.extractMetadata(key);
        }
    }

    /**
     * The option is ignored: the frame returned is always the one whose time span holds timeUs,
     * where the platform picks the previous, next or nearest sync frame, or the closest frame, as
     * option asks. params is also ignored whenever a frame is decoded here.
     */
    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = frame(timeUs);
        return frame != null ? frame : super.getFrameAtTime(timeUs, option, params);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        // Here a negative time always gives the first frame, where the platform may return any
        // frame it takes as representative.
        Bitmap frame = frame(-1);
        return frame != null ? frame : super.getFrameAtTime();
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = frame(timeUs);
        return frame != null ? frame : super.getFrameAtTime(timeUs, option);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height, MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = frame(timeUs);
        if (frame == null) return super.getScaledFrameAtTime(timeUs, option, width, height);
        // fits the frame in the size asked for, keeping its shape
        float fit = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * fit)),
                Math.max(1, Math.round(frame.getHeight() * fit)), true);
    }

    private Movie movie() {
        try {
            return path == null && descriptor == null ? null : reading(VideoDecoder::read);
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the source: the file at the path, closed after, or the descriptor handed over, left open. */
    private <T> T reading(Reading<T> reading) throws IOException {
        if (descriptor != null) return reading.from(new FileInputStream(descriptor).getChannel());
        try (FileChannel in = FileChannel.open(new File(path).toPath())) {
            return reading.from(in);
        }
    }

    /** The frame shown at that time (the first one for a negative time), decoded; null if it can't be. */
    private Bitmap frame(long timeUs) {
        Movie movie = movie();
        Track video = movie == null ? null : movie.video();
        if (video == null || !"jpeg".equals(video.codec) || video.sizes.length == 0) return null;
        // the sample whose time span holds the time asked for
        int sample = 0;
        long start = 0;
        for (int i = 0; i < video.durations.length - 1 && timeUs >= 0; i++) {
            start += video.durations[i];
            if (start * 1_000_000L / video.scale > timeUs) break;
            sample = i + 1;
        }
        // the sample's place: the chunks hold runs of samples one after another
        int first = 0;
        for (int chunk = 0; chunk < video.chunkOffsets.length; chunk++) {
            int run = video.chunkRuns[Math.min(chunk, video.chunkRuns.length - 1)];
            if (sample < first + run) {
                long at = video.chunkOffsets[chunk];
                for (int i = first; i < sample; i++) at += video.sizes[i];
                byte[] picture = new byte[video.sizes[sample]];
                long place = at;
                try {
                    reading(in -> {
                        seek(in, place).readFully(picture);
                        return picture;
                    });
                } catch (IOException e) {
                    return null;
                }
                return BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
            first += run;
        }
        return null;
    }

    /** The headers of an MP4 file; null for a file of another kind. */
    static Movie read(File file) throws IOException {
        try (FileChannel in = FileChannel.open(file.toPath())) {
            return read(in);
        }
    }

    private static Movie read(FileChannel file) throws IOException {
        if (file.size() < 8) return null;
        if (!type(seek(file, 4)).equals("ftyp")) return null;
        Movie movie = new Movie();
        walk(file, 0, file.size(), movie);
        return movie;
    }

    /** The file read on from that place. */
    private static DataInputStream seek(FileChannel file, long place) throws IOException {
        return new DataInputStream(Channels.newInputStream(file.position(place)));
    }

    private static void walk(FileChannel file, long from, long to, Movie movie) throws IOException {
        for (long at = from; at + 8 <= to; ) {
            DataInputStream in = seek(file, at);
            long size = in.readInt() & 0xffffffffL;
            String type = type(in);
            if (size < 8) return;
            if (type.equals("trak")) movie.tracks.add(new Track());
            if (type.matches("moov|trak|mdia|minf|stbl")) {
                walk(file, at + 8, at + size, movie);
            } else if (type.equals("mvhd")) {
                boolean wide = in.read() == 1;
                in.skipBytes(wide ? 19 : 11);
                long scale = in.readInt();
                movie.millis = (wide ? in.readLong() : in.readInt() & 0xffffffffL) * 1000 / scale;
            } else if (!movie.tracks.isEmpty()) {
                leaf(in, type, movie.tracks.get(movie.tracks.size() - 1));
            }
            at += size;
        }
    }

    /** A track's box, read from just after its header. */
    private static void leaf(DataInputStream in, String type, Track track) throws IOException {
        boolean wide = in.read() == 1;
        in.skipBytes(3);
        switch (type) {
            case "tkhd":
                in.skipBytes((wide ? 32 : 20) + 52);
                track.width = in.readInt() >> 16;
                track.height = in.readInt() >> 16;
                break;
            case "mdhd":
                in.skipBytes(wide ? 16 : 8);
                track.scale = in.readInt();
                break;
            case "hdlr":
                in.skipBytes(4);
                track.handler = type(in);
                break;
            case "stsd":
                in.skipBytes(8);
                track.codec = type(in);
                break;
            case "stts": {
                List<Integer> durations = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    int count = in.readInt();
                    int delta = in.readInt();
                    for (int i = 0; i < count; i++) durations.add(delta);
                }
                track.durations = durations.stream().mapToInt(Integer::intValue).toArray();
                break;
            }
            case "stsc": {
                // runs of samples a chunk holds, from each entry's first chunk on
                int[] firsts = new int[in.readInt()];
                int[] runs = new int[firsts.length];
                for (int i = 0; i < firsts.length; i++) {
                    firsts[i] = in.readInt() - 1;
                    runs[i] = in.readInt();
                    in.skipBytes(4);
                }
                // (the last entry's run goes on for the chunks after it)
                track.chunkRuns = new int[firsts.length == 0 ? 1 : firsts[firsts.length - 1] + 1];
                for (int chunk = 0, entry = 0; chunk < track.chunkRuns.length; chunk++) {
                    while (entry + 1 < firsts.length && firsts[entry + 1] <= chunk) entry++;
                    track.chunkRuns[chunk] = firsts.length == 0 ? 1 : runs[entry];
                }
                break;
            }
            case "stsz": {
                int same = in.readInt();
                track.sizes = new int[in.readInt()];
                for (int i = 0; i < track.sizes.length; i++) track.sizes[i] = same != 0 ? same : in.readInt();
                break;
            }
            case "stco":
            case "co64":
                track.chunkOffsets = new long[in.readInt()];
                for (int i = 0; i < track.chunkOffsets.length; i++) {
                    track.chunkOffsets[i] = type.equals("co64") ? in.readLong() : in.readInt() & 0xffffffffL;
                }
                break;
            default:
                break;
        }
    }

    private static String type(DataInputStream in) throws IOException {
        byte[] type = new byte[4];
        in.readFully(type);
        return new String(type, StandardCharsets.ISO_8859_1);
    }
}

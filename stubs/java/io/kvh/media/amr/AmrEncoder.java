// Stand-in for io.kvh.media.amr.AmrEncoder (a native AMR-NB codec, not served).
// Plain: it does not encode. The output file receives the input WAV audio unchanged, so the
// recording is kept and still plays from the output path.
package io.kvh.media.amr;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AmrEncoder {

    public static void wavToAmr(String wavPath, String amrPath) throws IOException {
        try (InputStream in = new FileInputStream(wavPath); OutputStream out = new FileOutputStream(amrPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}

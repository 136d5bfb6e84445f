/*
 * Shrinks an image file so its longer side is at most MAX_SIDE and writes it out again as a JPEG.
 * zoomcompress measures the source, decodes it with coarse subsampling and passes the bitmap to
 * compressBitmap, which scales it to the exact size and writes the file. Both methods answer false
 * instead of throwing when the source cannot be decoded or the destination cannot be opened.
 */
package com.android.ndk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortarex.mixin.base.album.utils.CropUtil;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * JPEG compression of photos before they are encrypted and sent. Paths come as bytes of the
 * platform charset, as the callers pass them. The optimize switch asked the old encoder for
 * optimized Huffman tables; Android's encoder has no such switch, so it does not change the output.
 */
public class ImageNativeUtil {

    /**
     * Longest side, in pixels, that zoomcompress keeps.
     */
    private static final int MAX_SIDE = 1280;

    /**
     * Reads the image at srcPath, scales it so that its longer side is at most MAX_SIDE and writes
     * it as a JPEG of the given quality to destPath. Writes nothing when the source cannot be read.
     */
    public static boolean zoomcompress(byte[] srcPath, byte[] destPath, boolean optimize, int quality) {
        String src = new String(srcPath);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass only reads the header: it fills outWidth and outHeight without allocating
        // pixels, and for a file that is not an image they are left at or below zero, which the
        // next check catches.
        BitmapFactory.decodeFile(src, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Power-of-two subsampling while decoding keeps memory low; the exact scale follows.
        options.inSampleSize = 1;
        // The loop stops before the decoded long side would fall under MAX_SIDE, so the exact
        // scale later only ever shrinks: for a long side of 5000, 5000/2=2500 passes and
        // 5000/4=1250 does not, so inSampleSize is 2; for 1280 or less it stays 1.
        while (longSide / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Capped at 1 so small images are never enlarged; a 2500 x 1875 decode gives 1280/2500 =
        // 0.512, so the output is 1280 x 960.
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(width, height));
        return compressBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), quality, destPath, optimize);
    }

    /**
     * Writes bitmap, scaled to width x height, as a JPEG of the given quality to the file path.
     */
    public static boolean compressBitmap(Bitmap bitmap, int width, int height, int quality, byte[] path, boolean optimize) {
        Bitmap scaled = bitmap;
        // Scaling runs only when the size actually changes, and the filter flag gives a smoothed
        // rather than nearest-pixel result.
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        FileOutputStream out = null;
        try {
            // A destination that cannot be opened throws FileNotFoundException, an IOException, so
            // the method answers false.
            out = new FileOutputStream(new String(path));
            return scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on every path, also after compress has already produced the return value.
            CropUtil.closeQuietly(out);
        }
    }
}

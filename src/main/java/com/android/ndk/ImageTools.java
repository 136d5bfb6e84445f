/*
 * Holds the JPEG quality levels passed to ImageNativeUtil.zoomcompress and two orientation
 * helpers: one reads a file's recorded rotation through CropUtil, the other turns the pixels of a
 * file and writes them back over it.
 */
package com.android.ndk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.dortarex.mixin.base.album.utils.CropUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers around ImageNativeUtil: the JPEG quality levels it is called with, and the EXIF
 * orientation of a photo.
 */
public class ImageTools {

    /**
     * JPEG quality (0-100) handed to ImageNativeUtil.zoomcompress.
     */
    public enum Quality {
        /**
         * The only level; its value is the quality number passed on.
         */
        BIG(90);

        private final int value;

        Quality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Clockwise rotation (0, 90, 180 or 270) recorded in the image's EXIF orientation; 0 when the
     * file has none or cannot be read.
     */
    public static int readPictureDegree(String path) {
        return CropUtil.getExifRotation(new File(path));
    }

    /**
     * Turns the image file at path by degree clockwise and writes it back in place (PNG for a
     * .png file, JPEG otherwise). Returns false when nothing was written.
     */
    public static boolean rotateImage(String path, int degree) {
        // Any multiple of 360, including 0 and -360, leaves the image unchanged, so the file is
        // not rewritten.
        if (degree % 360 == 0) {
            return false;
        }
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return false;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // For 90 or 270 degrees the new bitmap has width and height swapped; the filter flag
        // smooths the resampled pixels.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        boolean png = path.toLowerCase().endsWith(".png");
        FileOutputStream out = null;
        try {
            // The whole image is already decoded in memory, so opening the same path, which
            // truncates the file, does not lose the pixels being written.
            out = new FileOutputStream(path);
            // Quality 100 keeps the JPEG as close as possible to the pixels; PNG is lossless and
            // ignores the quality.
            return rotated.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            CropUtil.closeQuietly(out);
        }
    }
}

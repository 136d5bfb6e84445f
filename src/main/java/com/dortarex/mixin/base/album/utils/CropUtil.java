/*
 * Resolves image files and their metadata for cropping. getFileFromUri turns a file or content Uri
 * into a File, and falls back to copyUriToCacheFile when the provider exposes no path column.
 * copyUriToCacheFile streams the content into a temp file named by createTempImagePath.
 * getExifRotation reduces the EXIF orientation to clockwise degrees, and closeQuietly closes
 * streams without letting errors escape. Each method reports failure with null or 0 instead of
 * throwing.
 */
package com.dortarex.mixin.base.album.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropUtil {
    /**
     * Catches Throwable rather than only IOException, so errors thrown by close are swallowed too.
     * A null argument does nothing.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the three pure rotations map to degrees, e.g. ORIENTATION_ROTATE_270 gives 270. A null
     * file, an unreadable file, an undefined tag and the mirrored or transposed orientations all
     * give 0.
     */
    public static int getExifRotation(File imageFile) {
        if (imageFile == null) {
            return 0;
        }
        ExifInterface exif;
        try {
            exif = new ExifInterface(imageFile.getAbsolutePath());
        } catch (IOException e) {
            return 0;
        }
        int orientation =
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    @Nullable
    public static File getFileFromUri(Context context, ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        } else if ("content".equals(uri.getScheme())) {
            final String[] filePathColumn = {"_data", "_display_name"};
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, filePathColumn, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Uris from the gallery3d provider are read through the display-name column;
                    // all other content Uris use _data.
                    final int columnIndex = (uri.toString().startsWith("content://com.google.android.gallery3d"))
                        ? cursor.getColumnIndex("_display_name")
                        : cursor.getColumnIndex("_data");
                    // A column the cursor lacks, or an empty value, falls through to the null at
                    // the end.
                    if (columnIndex != -1) {
                        String filePath = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(filePath)) {
                            return new File(filePath);
                        }
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // No usable path column: copy the content into the cache instead
                return copyUriToCacheFile(context, resolver, uri);
            } catch (SecurityException ignored) {
                // No permission to read this uri
                return null;
            } finally {
                // Runs on every exit, including the returns inside the try, so the cursor is
                // closed even when the copy fallback is taken.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    private static String createTempImagePath(Context context) throws IOException {
        return File.createTempFile("image", "tmp", context.getCacheDir()).getAbsolutePath();
    }

    @Nullable
    private static File copyUriToCacheFile(Context context, ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // Opened read-only. A null descriptor skips the copy and returns null.
            ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(uri, "r");
            if (fileDescriptor != null) {
                FileDescriptor fd = fileDescriptor.getFileDescriptor();
                inputStream = new FileInputStream(fd);
                String outputPath = createTempImagePath(context);
                outputStream = new FileOutputStream(outputPath);
                byte[] buf = new byte[4096];
                int len;
                // Copies in 4096-byte chunks until read returns -1, so a source of any length is
                // never held whole in memory.
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                return new File(outputPath);
            }
        } catch (IOException ignored) {
        } finally {
            // Both streams are closed on success and on failure. An IOException anywhere in the
            // copy leads to the null return.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return null;
    }
}

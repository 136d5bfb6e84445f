/*
 * Four accepted media types, each holding its MIME string. toString returns that string, while
 * name() still gives the constant's name, such as "JPEG".
 */
package com.dortarex.mixin.base.album.utils;

/**
 * The media types the picker accepts; toString gives the MIME string MediaStore stores.
 */
public enum MimeType {
    MPEG("video/mpeg"),
    MP4("video/mp4"),
    JPEG("image/jpeg"),
    PNG("image/png");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    @Override
    public String toString() {
        return mimeTypeName;
    }
}

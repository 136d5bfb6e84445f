/*
 * Private constructor blocks instantiation; the class holds only a tag constant.
 */
package com.dortarex.mixin.base.album.utils;

final class ExifInterfaceCompat {

    private static final String TAG = "ExifInterfaceCompat";

    private ExifInterfaceCompat() {
    }

}

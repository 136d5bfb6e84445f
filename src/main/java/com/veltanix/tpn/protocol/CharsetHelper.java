/*
 * Encodes text to UTF-8 bytes through one cached Charset; a null text throws NullPointerException.
 */
package com.veltanix.tpn.protocol;

import java.nio.charset.Charset;

/**
 * Text encoding of the TPN UDP protocol (UTF-8).
 */
public class CharsetHelper {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static byte[] getBytes(String text) {
        return text.getBytes(UTF_8);
    }
}

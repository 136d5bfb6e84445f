/*
 * Single-method interface, so a lambda can serve as the callback.
 */
package com.lanbemex.oti;

/**
 * Receives the response of an APDU sent without waiting (null when it failed).
 */
public interface ByteArrayCallback {
    void byteArrayResponse(byte[] response);
}

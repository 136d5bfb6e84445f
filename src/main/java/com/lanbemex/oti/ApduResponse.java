/*
 * Keeps the first byte of a reply as an unsigned int from 0 to 255. parse overwrites the value on
 * every call, so a later null or empty reply sets it back to -1.
 */
package com.lanbemex.oti;

/**
 * Reply of the applet to ApduUtil.QUERY_APDU (status word already removed): its first byte is the
 * OTI type that Card.getOtiType reports. -1 until a reply is parsed, or for an empty one.
 */
public class ApduResponse {

    private int status = -1;

    public void parse(byte[] data) {
        status = (data != null && data.length > 0) ? (data[0] & 0xFF) : -1;
    }

    public int getStatus() {
        return status;
    }
}

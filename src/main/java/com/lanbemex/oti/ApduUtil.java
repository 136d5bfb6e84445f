/*
 * Static helpers shared by the OTI card classes: conversion between bytes and hex, extraction of
 * the status word, and debug logging. The array conversions hand their work to DesUtil, and every
 * log call does nothing while printLog is false.
 */
package com.lanbemex.oti;

import android.util.Log;

/**
 * Hex and logging helpers of the OTI card classes. Hex text is uppercase, two digits a byte.
 */
public class ApduUtil {

    private static final String TAG = "OTI";

    /**
     * Log switch, set by Card.setPrintLog.
     */
    public static boolean printLog = false;

    /**
     * Sent right after the applet is selected: asks it for its one-byte OTI type (Le = 1); the
     * reply's first byte is what ApduResponse.parse reads (see Card.getOtiType for the values).
     */
    public static final byte[] QUERY_APDU = {(byte) 0xB0, (byte) 0xFA, 0x00, 0x00, 0x01};

    /**
     * Uppercase hex of the bytes, or null for null (Card takes null for "no response").
     */
    public static String byteArrayToHex(byte[] bytes) {
        return bytes == null ? null : DesUtil.bytesToHex(bytes);
    }

    /**
     * Bytes of the hex text; null for null or an odd number of digits.
     */
    public static byte[] hexToByteArray(String hex) {
        return DesUtil.hexToBytes(hex);
    }

    public static String byteToHex(byte value) {
        // Masking with 0xFF first turns a negative byte into 0..255, so (byte) 0x9A prints "9A"
        // and not a sign-extended value.
        return String.format("%02X", value & 0xFF);
    }

    /**
     * Low byte of the value as two hex digits (an APDU length or index byte).
     */
    public static String intToHex(int value) {
        // Only the low byte is kept, so 300 (0x12C) gives "2C".
        return String.format("%02X", value & 0xFF);
    }

    public static String shortToHex(short value) {
        // Always four digits; masking with 0xFFFF makes a negative short such as -1 print "FFFF".
        return String.format("%04X", value & 0xFFFF);
    }

    /**
     * The last two bytes of a response (SW1 SW2) as hex, e.g. "9000"; "" when there are fewer.
     */
    public static String getStatusWord(byte[] response) {
        if (response == null || response.length < 2) {
            return "";
        }
        // Only the last two bytes are read, so any data in front of them is ignored, and a
        // two-byte response gives its status word alone.
        return byteToHex(response[response.length - 2]) + byteToHex(response[response.length - 1]);
    }

    public static void log(String message) {
        if (printLog) {
            Log.d(TAG, message);
        }
    }

    public static void logStackTrace(StackTraceElement[] trace) {
        // Each frame goes out as its own debug line, indented like a Java stack trace; a null
        // trace logs nothing.
        if (printLog && trace != null) {
            for (StackTraceElement element : trace) {
                Log.d(TAG, "    at " + element);
            }
        }
    }
}

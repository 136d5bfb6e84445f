/*
 * Builds client names by prefixing "tpnClient_": "UDPUtils" becomes "tpnClient_UDPUtils".
 */
package com.veltanix.tpn.utils;

public class CommonUtils {
    public static String formatClientName(String name) {
        return String.format("tpnClient_%s", name);
    }
}

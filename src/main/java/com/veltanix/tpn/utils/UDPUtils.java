/*
 * Holds only a private tag, "tpnClient_UDPUtils", built through CommonUtils.
 */
package com.veltanix.tpn.utils;

public class UDPUtils {

    private static final String clientTag = CommonUtils.formatClientName(UDPUtils.class.getSimpleName());

}

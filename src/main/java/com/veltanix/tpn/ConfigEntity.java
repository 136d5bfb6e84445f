/*
 * Static, unsynchronized settings that other SDK classes read directly. setSenseMode copies the
 * chosen interval into KeepAliveDaemon.intervalMs, so a mode takes effect through that field;
 * nothing here records which mode was chosen.
 */
package com.veltanix.tpn;

import com.veltanix.tpn.udp.KeepAliveDaemon;

/**
 * Settings of the TPN client: the push server and the heartbeat pace.
 */
public class ConfigEntity {

    /**
     * Extra logging in the SDK classes.
     */
    public static boolean debug = false;

    /**
     * Push server; TpnCoreSDK.init sets it from its arguments (empty keeps this value).
     */
    public static String serverIp = null;

    /**
     * UDP port of the push server; TpnCoreSDK.init sets it unless given 0.
     */
    public static int serverPort = 8110;

    /**
     * Heartbeat interval: every 3 s while the screen is on, every 9 s while it is off.
     */
    public enum SenseMode {
        MODE_3S(3000),
        MODE_9S(9000);

        /**
         * Milliseconds, exactly as they are written into KeepAliveDaemon.intervalMs.
         */
        private final int intervalMs;

        SenseMode(int intervalMs) {
            this.intervalMs = intervalMs;
        }
    }

    public static void setSenseMode(SenseMode mode) {
        KeepAliveDaemon.intervalMs = mode.intervalMs;
    }
}

/*
 * Lazily created singleton that owns at most one DatagramSocket. getLocalUDPSocket and
 * closeLocalUDPSocket synchronize on the same instance, so a close cannot overlap the creation of
 * a socket. A closed socket, or one that failed to open, is replaced on the next get, which keeps
 * returning null while opening fails, so callers must check for null.
 */
package com.veltanix.tpn.udp;

import android.util.Log;

import com.veltanix.tpn.utils.CommonUtils;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Holds the client's local UDP socket: made on first use, closed when the network changes so the
 * next use makes a fresh one.
 */
public class LocalUDPSocketProvider {

    private static final String logTag = CommonUtils.formatClientName(LocalUDPSocketProvider.class.getSimpleName());

    private static LocalUDPSocketProvider instance;

    private DatagramSocket localUDPSocket;

    private LocalUDPSocketProvider() {
    }

    public static synchronized LocalUDPSocketProvider getInstance() {
        if (instance == null) {
            instance = new LocalUDPSocketProvider();
        }
        return instance;
    }

    /**
     * The open socket, or a new one; null when no socket can be opened.
     */
    public synchronized DatagramSocket getLocalUDPSocket() {
        // isClosed also catches a socket closed by someone else, not only one closed through
        // closeLocalUDPSocket; either way a new socket is bound to a port the system chooses.
        if (localUDPSocket == null || localUDPSocket.isClosed()) {
            try {
                localUDPSocket = new DatagramSocket();
            } catch (SocketException e) {
                Log.w(logTag, "cannot open the local UDP socket: " + e.getMessage());
                localUDPSocket = null;
            }
        }
        return localUDPSocket;
    }

    public synchronized void closeLocalUDPSocket() {
        if (localUDPSocket != null) {
            localUDPSocket.close();
            localUDPSocket = null;
        }
    }
}

/*
 * A single process-wide UDP client: tpnInit must run first to resolve the server and keep the
 * token, udpConnect then opens a socket tied to that server, and only after that do heartBeat and
 * receiveData do anything. Setup and socket replacement are synchronized on the instance;
 * heartBeat and receiveData are not, and read the socket field once into a local so that a
 * concurrent closeUdp cannot set it to null during the call. A socket closed under them just makes
 * them answer -1 or null.
 */
package com.android.ndk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * UDP client of the TPN push server, behind com.veltanix.tpn.impl.JniImpl. tpnInit keeps the
 * server and the token; the heartbeat sends the token's UTF-8 bytes; receiveData returns one
 * datagram from the server as UTF-8 text (LocalUDPDataReceiver polls it and keeps JSON objects).
 */
public class TpnUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * How long receiveData waits for a datagram; the receiver polls again 1.5 s later.
     */
    private static final int RECEIVE_TIMEOUT_MS = 1000;

    private static final int MAX_DATAGRAM = 8192;

    /**
     * Created on first use; getInstance is synchronized so two threads cannot make two instances.
     */
    private static TpnUtil instance;

    private InetAddress serverAddress;
    private int serverPort;
    private String token;
    private DatagramSocket socket;

    private TpnUtil() {
    }

    public static synchronized TpnUtil getInstance() {
        if (instance == null) {
            instance = new TpnUtil();
        }
        return instance;
    }

    /**
     * Resolves the server and keeps the token. 0 on success, -1 for a missing argument or an
     * unknown host.
     */
    public synchronized int tpnInit(String serverIp, int serverPort, String token) {
        // An empty token passes this check; only a null token, an empty host or a port of zero or
        // less is refused.
        if (serverIp == null || serverIp.length() == 0 || serverPort <= 0 || token == null) {
            return -1;
        }
        try {
            // The host name is resolved here, once and synchronously; an unknown host throws
            // UnknownHostException, an IOException, and the previous address is kept.
            this.serverAddress = InetAddress.getByName(serverIp);
        } catch (IOException e) {
            return -1;
        }
        this.serverPort = serverPort;
        this.token = token;
        return 0;
    }

    /**
     * Opens a UDP socket connected to the server. 1 when connected, -1 before tpnInit or on a
     * socket error.
     */
    public synchronized int udpConnect() {
        if (serverAddress == null) {
            return -1;
        }
        // Closing first means a repeated udpConnect replaces the old socket instead of leaving it
        // open.
        closeUdp();
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(RECEIVE_TIMEOUT_MS);
            // Connecting a UDP socket sends nothing; it fixes the peer, so sends need no address
            // and datagrams from other sources are not received.
            socket.connect(serverAddress, serverPort);
            return 1;
        } catch (IOException e) {
            // Leaves the field null so isUdpConnect reports -1 after a failed connect.
            closeUdp();
            return -1;
        }
    }

    /**
     * 0 when the socket is open and connected, -1 otherwise.
     */
    public synchronized int isUdpConnect() {
        // The connected case answers 0 here, unlike udpConnect, which answers 1.
        return socket != null && !socket.isClosed() && socket.isConnected() ? 0 : -1;
    }

    public synchronized void closeUdp() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Sends the token to the server. 0 when sent, -1 when not connected or the send failed.
     */
    public int heartBeat() {
        // One read of the field: the checks and the send below use the same socket even if
        // closeUdp runs meanwhile.
        DatagramSocket current = socket;
        if (current == null || token == null) {
            return -1;
        }
        byte[] data = token.getBytes(UTF_8);
        try {
            // The packet carries no address; it goes to the peer fixed by connect.
            current.send(new DatagramPacket(data, data.length));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * One datagram from the server as text, or null when none came within the timeout or the
     * socket is not open.
     */
    public String receiveData() {
        DatagramSocket current = socket;
        if (current == null) {
            return null;
        }
        // A datagram longer than 8192 bytes is cut to the buffer size; getLength gives the bytes
        // actually received.
        byte[] buffer = new byte[MAX_DATAGRAM];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            current.receive(packet);
            return new String(packet.getData(), 0, packet.getLength(), UTF_8);
        } catch (IOException e) {
            // a timeout (nothing sent to us yet) or a closed socket
            return null;
        }
    }
}

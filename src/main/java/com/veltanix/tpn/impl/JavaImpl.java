/*
 * Implements ICore in plain Java over the DatagramSocket from LocalUDPSocketProvider. Only
 * connect, the connection check and close do work; init and heartbeat report 0, and receive
 * returns null.
 */
package com.veltanix.tpn.impl;

import com.veltanix.tpn.ConfigEntity;
import com.veltanix.tpn.ICore;
import com.veltanix.tpn.udp.LocalUDPSocketProvider;
import com.veltanix.tpn.utils.CommonUtils;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *
 * Java 具体实现类
 */

public class JavaImpl extends ICore {

    /**
     * log tag
     */
    private static final String logTag = CommonUtils.formatClientName(JavaImpl.class.getSimpleName());

    /**
     * socket对象
     */
    private DatagramSocket socket=null;

    @Override
    public int tpnInit2(String serverIp, int serverPort, String token) {
        return 0;
    }

    @Override
    public int heartBeat2(byte[] data, int dataSize) {
        return 0;
    }

    @Override
    public int udpConnect2() {
        // 获取本地UDP socket并连接到服务器
        socket = LocalUDPSocketProvider.getInstance().getLocalUDPSocket();
        try {
            // DatagramSocket.connect only fixes the remote peer and sends nothing, so success here
            // does not show that the server is reachable.
            socket.connect(InetAddress.getByName(ConfigEntity.serverIp),ConfigEntity.serverPort);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return  202;
        }
        // LocalUDPDataSender.sendData counts any positive value as connected and then sends the
        // heartbeat.
        return  1;
    }

    @Override
    public boolean isUdpConnected() {
        if(socket!=null){
          return  socket.isConnected();
        }
        return  false;
    }

    @Override
    public void closeUdp2() {
        socket.close();
    }

    @Override
    public String receiveData2() {
        return null;
    }

}

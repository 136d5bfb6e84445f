/*
 * Forwards each ICore call to the native TpnUtil singleton, translating only the connection check.
 */
package com.veltanix.tpn.impl;

import com.android.ndk.TpnUtil;
import com.veltanix.tpn.ICore;

/**
 * 调用Jni具体实现类
 */

public class JniImpl extends ICore {
    @Override
    public int  tpnInit2(String serverIp, int serverPort, String token) {
        return TpnUtil.getInstance().tpnInit(serverIp, serverPort, token);
    }

    @Override
    public int udpConnect2() {
        return TpnUtil.getInstance().udpConnect();
    }

    @Override
    public boolean isUdpConnected() {
     // The native check reports a connected socket as 0, which maps to true.
     return   TpnUtil.getInstance().isUdpConnect() == 0 ? true : false;
    }

    @Override
    public void closeUdp2() {
        TpnUtil.getInstance().closeUdp();
    }

    @Override
    public int heartBeat2(byte[] data, int dataSize) {
        // data and dataSize are not passed on, because the native heartBeat takes no arguments.
        return TpnUtil.getInstance().heartBeat();
    }

    @Override
    public String receiveData2() {
        return TpnUtil.getInstance().receiveData();
    }
}

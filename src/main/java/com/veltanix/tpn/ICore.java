/*
 * Defines the operations of the server link (init, UDP connect, connection check, heartbeat,
 * receive and close) as abstract methods. getInstance hands every caller one shared
 * implementation.
 */
package com.veltanix.tpn;

import com.veltanix.tpn.impl.JniImpl;

/**
 * Jni与Java接口的统一
 */

public abstract class ICore {

    private static ICore instance;

    public static ICore getInstance(){
        // JNI实现
        if(instance == null){
            // The factory only ever creates JniImpl, so calls go to the native library.
            instance = new JniImpl();
        }
        return instance;
    }


    /**
     * 初始化
     */
    public abstract int  tpnInit2(String serverIp, int serverPort, String token);


    /**
     * 心跳包方法
     */
    public abstract int heartBeat2(byte[] data, int dataSize);


    /**
     * 创建UDP
     */
    public abstract int udpConnect2();

    /**
     * 判断 UDP是否连接
     */
    public abstract boolean isUdpConnected();

    /**
     * 关闭UDP连接
     */
    public abstract void closeUdp2();


    /**
     * 接收服务端的消息
     */
    public abstract String receiveData2();

}

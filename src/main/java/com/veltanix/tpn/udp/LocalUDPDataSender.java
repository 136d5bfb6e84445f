/*
 * Builds and sends the heartbeat. sendKeepAlive encodes the stored token with CharsetHelper.
 * sendData then checks, in order, that the SDK is initialized and the network is up, connects the
 * UDP link through ICore if it is not connected, and sends the heartbeat. The returned code goes
 * back to KeepAliveDaemon, which treats only 0 as success.
 */
package com.veltanix.tpn.udp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.veltanix.tpn.ICore;
import com.veltanix.tpn.TpnCoreSDK;
import com.veltanix.tpn.protocol.CharsetHelper;
import com.veltanix.tpn.utils.CommonUtils;

/**
 * UDP数据包的发送类
 */

public class LocalUDPDataSender {

    /**
     * log tag
     */
    private static final String logTag = CommonUtils.formatClientName(LocalUDPDataSender.class.getSimpleName());

    /**
     * Native 方法入口
     */
    private ICore core;

    /**
     * 全局对象
     */
    private static LocalUDPDataSender instance;

    /**
     * App Context
     */
    private Context context = null;

    /**
     * 私有构造
     *
     * @param appContext
     */
    private LocalUDPDataSender(Context appContext) {
        this.context = appContext;
    }

    /**
     * 获得实例<br>
     * 确保在本类内例实例化，其它类（包括不同调用接口）都只能用此方法获得实例
     *
     * @return 实例
     */
    public static LocalUDPDataSender getInstance(Context appContext) {
        if (instance == null) {
            instance = new LocalUDPDataSender(appContext);
        }

        return instance;
    }

    /**
     * 发心跳：C---》S
     */
    public int sendKeepAlive() {
        String token = TpnCoreSDK.getInstance().getToken();
        // Without a token nothing is sent and 5 comes back, which the daemon counts as a failed
        // heartbeat.
        if(!TextUtils.isEmpty(token)){
            byte[] bytes= CharsetHelper.getBytes(token);
           return sendData(bytes,bytes.length);
        }else{
            Log.w(logTag, "LocalUDPDataSender sendKeepAlive token is null ");
            return 5;
        }
    }

    /**
     * 封装发包公用处理逻辑,加上检查UDP发送可用性和初始化检查相关
     *
     * @return 错误号
     */
    private int sendData(byte[] data, int datasize) {
        //判断是否初始化
        if (!TpnCoreSDK.getInstance().isInitialized()) {
            Log.w(logTag, "还未初始化，心跳数据没有继续!");

            // 记错误号
            return 203;
        }


        //判断本地网络是否可用
        if (!TpnCoreSDK.getInstance().isNetworkAvailable()) {
            Log.w(logTag, "本地网络不能工作，心跳数据没有继续!");

            // 记错误号
            return 204;
        }

        core = ICore.getInstance();
        // Stays 0 when the link is already connected, which lets the heartbeat go out without a
        // new connect.
        int errorCode = 0;

        //先连接UDP
        if(!core.isUdpConnected()){

            // Example: a return of 1 fires onConnected and, since 1 >= 0, the heartbeat is sent. A
            // negative value fires onConnectFailed and sendData returns 3. A value of 0 fires
            // onConnectFailed yet still sends the heartbeat.
            errorCode = core.udpConnect2();
            Log.d(logTag, "udpConnect rev:"+errorCode);

            //连接成功
            if(errorCode>0){
                // 创建回调对象
                TpnCoreSDK.CallBack callBack = TpnCoreSDK.getInstance().getCallBack();
                if (TpnCoreSDK.getInstance().getCallBack() != null) {

                    // 回调onConnected连接上事件
                    callBack.onConnected();
                }


            }else{
                // 创建回调对象
                TpnCoreSDK.CallBack callBack = TpnCoreSDK.getInstance().getCallBack();
                if (TpnCoreSDK.getInstance().getCallBack() != null) {

                    // 回调onConnectFailed连接失败事件
                    callBack.onConnectFailed("创建socket失败！");
                }
            }

        }


        //再进行发送数据 大于0时代表创建成功或者以前已创建
        if(errorCode>=0){
            // The heartbeat result replaces the connect code, so a successful connect followed by
            // a heartbeat returning 0 yields 0.
            errorCode = core.heartBeat2(data,datasize);
        }else{
            Log.e(logTag,"udpConnect error！");
            return 3;
        }

        return errorCode;
    }




}

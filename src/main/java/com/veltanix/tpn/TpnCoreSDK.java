/*
 * Serves as the singleton entry point for the SDK. init stores the application context, token and
 * server address, registers a connectivity receiver and runs native init through ICore; only when
 * that returns 0 does it create the UDP receiver and set initialized. startListening starts the
 * receiver's polling thread, and release stops it and the heartbeat, closes the UDP link and
 * unregisters the receiver. The sender, heartbeat and receiver code read the flags, token and
 * callback held here.
 */
package com.veltanix.tpn;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.veltanix.tpn.udp.KeepAliveDaemon;
import com.veltanix.tpn.udp.LocalUDPDataReceiver;
import com.veltanix.tpn.udp.LocalUDPSocketProvider;
import com.veltanix.tpn.utils.CommonUtils;

/**
 * SDK 对外接口
 */

public class TpnCoreSDK {

    /**
     * log tag
     */
    private static final String logTag = CommonUtils.formatClientName(TpnCoreSDK.class.getSimpleName());

    /**
     * Native 方法入口
     */
    private ICore core;


    /**
     * 全局对象
     */
    private static TpnCoreSDK instance;


    /**
     * 标志位：是否已初始化
     */
    private boolean initialized = false;

    /**
     * 标志位：本地网络是否可用
     */
    private boolean networkAvailable = true;


    /**
     * App Context
     */
    private Context context = null;

    /**
     * 唯一标识
     */
    private String token;

    /**
     * Set by setCallBack and read by the heartbeat, sender and receiver code each time they fire
     * an event; while it is null, events are dropped.
     */
    private CallBack callBack;

    /**
     * 本地网络广播接收者
     */
    private NetBroadcastReceiver netReceiver = new NetBroadcastReceiver();




    /**
     * 隐藏构造函数
     */
    private TpnCoreSDK(){
        // 什么也不做
    }

    /**
     * 获得实例<br>
     * 确保在本类内例实例化，其它类（包括不同调用接口）都只能用此方法获得实例
     *
     * @return 实例
     */
    public static TpnCoreSDK getInstance() {
        if (instance == null) {
            instance = new TpnCoreSDK();
        }

        return instance;
    }

    /**
     * 初始化TPN环境
     *
     * @param appContext 全局App Context，理论上全局只初始化一次
     * @param token token值
     */
    public void init(Context appContext, String token, String serverIp, int serverPort) {
        // Repeated calls do nothing once native init has returned 0. After a failed native init
        // the flag stays false, and a later call repeats the whole setup, including receiver
        // registration.
        if (!this.initialized) {
            // 检查参数
            if (appContext == null) { throw new IllegalArgumentException("context can't be null!"); }

            if (appContext instanceof Application) {
                this.context = appContext;
            }
            else {
                this.context = appContext.getApplicationContext();
            }
            //设置token
            this.token=token;
            // 设置服务器地址和端口
            if(!TextUtils.isEmpty(serverIp)){
                // ConfigEntity fields are static, so an empty serverIp or a port of 0 keeps
                // whatever values they already hold, and overrides persist after release.
                ConfigEntity.serverIp=serverIp;
            }
            if(serverPort!=0){
                ConfigEntity.serverPort=serverPort;
            }
            // 监控本地网络变化
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.context.registerReceiver(netReceiver, filter);

            // Java调native之初始化
            core = ICore.getInstance();
            // Native init reports success as 0. Any other value leaves the SDK uninitialized, so
            // sendData returns 203 and startListening does nothing.
            int result = core.tpnInit2(ConfigEntity.serverIp, ConfigEntity.serverPort, this.token);
            if (result == 0) {
                // 创建udp数据接收实例：构造方法中完成handler的初始化
                LocalUDPDataReceiver.getInstance(this.context);
                this.initialized = true;
            }

        }
    }

    /**
     * 本地udp监听开始工作
     */
    public void startListening() {
        // Requires a successful init. Calling it again restarts the polling thread, because the
        // receiver stops any previous thread first.
        if (this.initialized) {
            // 开始接收数据
            LocalUDPDataReceiver.getInstance(this.context).startListening();

        }
    }


    /**
     * 全部释放掉
     */
    public void release() {
        // Clears initialized at the end, so a later init call runs the full setup again.
        Log.d(logTag, "ClientCoreSDK release");

        // 停止接收
        LocalUDPDataReceiver.getInstance(this.context).stopListening();

        // 停止心跳
        KeepAliveDaemon.getInstance(this.context).stop();

        if(core!=null){
            core.closeUdp2();
        }

        // 取消网络广播监听
        try {
            // Unregistering a receiver that is not registered throws, for example when release
            // runs twice; the catch logs the failure and ignores it.
            this.context.unregisterReceiver(netReceiver);
        }
        catch (Exception e) {
            Log.i(logTag, "还未注册android网络事件广播的监听器，本次取消注册已被正常忽略");
        }

        // 复位
        this.initialized = false;
    }


    /*******************************公开方法**********************************************/
    /**
     * 是否已经初始化
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * 获取本地网络是否可用
     */
    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * 自定义回调函数---长连接回调函数
     */
    public interface CallBack {

        void onConnected();

        void onConnectFailed(String msg);

        void onHeartbeat(String msg);

        void onMessage(String msg);

        void onDisconnected();
    }

    /**
     * 设置对应的自定义回调函数
     *
     * @param callBack 自定义回调参数
     */
    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * @return the callBack
     */
    public CallBack getCallBack() {
        if (callBack != null) {
            return callBack;
        }
        return null;
    }

    /**
     * 本地网络广播接收者，当本地网络出现变化时更新网络状态
     */
    final class NetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo ethernetNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

            // Any of mobile, Wi-Fi or Ethernet being connected counts as available. Each
            // getNetworkInfo result may be null on devices without that network type.
            if (
                    (mobileNetwork != null && mobileNetwork.isConnected())
                            ||
                            (wifiNetwork != null && wifiNetwork.isConnected())
                            ||
                            (ethernetNetwork != null && ethernetNetwork.isConnected())
                    ) {
                // 已连接
                if (ConfigEntity.debug)
                    Log.e(logTag, "【本地网络通知】检测本地网络已连接上了!");
                // Read by sendData, which refuses to send and returns 204 while the flag is false;
                // the flag starts true until the first broadcast arrives.
                TpnCoreSDK.this.networkAvailable = true;

                // 网络变化时关闭本地udp socket
                LocalUDPSocketProvider.getInstance().closeLocalUDPSocket();
            }
            else {
                // 已断开
                if (ConfigEntity.debug)
                    Log.e(logTag, "【本地网络通知】检测本地网络连接断开了!");
                // Both branches close the local UDP socket held by LocalUDPSocketProvider, so a
                // network switch drops it as well as a loss.
                TpnCoreSDK.this.networkAvailable = false;

                // 网络变化时关闭本地udp socket
                LocalUDPSocketProvider.getInstance().closeLocalUDPSocket();
            }
        }

    }


}

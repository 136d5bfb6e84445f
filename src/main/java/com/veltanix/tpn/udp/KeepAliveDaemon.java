/*
 * Sends a heartbeat through LocalUDPDataSender every intervalMs on a Handler-driven chain. Each
 * posted run starts an AsyncTask that sends in the background; back on the Handler's thread it
 * records success, fires onHeartbeat and reposts itself. start posts the first run and sets
 * running, while stop removes pending posts and clears running and the last success time. When no
 * successful heartbeat has arrived for timeoutMs after an earlier success, the daemon stops itself
 * and notifies the observer.
 */
package com.veltanix.tpn.udp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.veltanix.tpn.ConfigEntity;
import com.veltanix.tpn.TpnCoreSDK;
import com.veltanix.tpn.utils.CommonUtils;

import java.util.Observer;

/**
 * keep a link alive daemons<br>
 * 管理UDP连接的心跳
 */

public class KeepAliveDaemon {
    /**
     * log tag
     */
    private static final String logTag = CommonUtils.formatClientName(KeepAliveDaemon.class.getSimpleName());

    /**
     * keepalive timeout
     */
    public static int timeoutMs=50000;

    /**
     * keepalive exec interval
     */
    public static int intervalMs =3000;

    /**
     * 全局对象
     */
    private static KeepAliveDaemon instance;

    /**
     * 状态标志位
     */
    private boolean running = false;

    /**
     * 最后一次心跳时间，以便检查是否超时
     */
    private long lastHeartbeatTime = 0;

    /**
     * 心跳超时通知回调
     */
    private Observer observer =null;


    /**
     * 后台定时器
     */
    private Handler handler = null;

    /**
     * 后台定时任务，用于发心跳
     */
    private Runnable heartbeatTask = null;

    /**
     * Set on the background thread when a send starts and cleared in handleResult. A run that
     * fires while a send is pending therefore starts nothing, and the pending task's handleResult
     * reposts the next run.
     */
    private boolean inProgress = false;

    /**
     * 初始标志位
     */
    private boolean initialized = false;

    /**
     * App Context对象，构造函数中传入
     */
    private Context context = null;

    /**
     * 私有构造
     * @param appContext
     */
    private KeepAliveDaemon(Context appContext) {
        this.context = appContext;
        // new Handler() in setupHeartbeat binds to the Looper of whichever thread makes the first
        // getInstance call, and Android rejects that call on a thread without one.
        setupHeartbeat();
    }

    /**
     * 获得实例<br>
     * 确保在本类内例实例化，其它类（包括不同调用接口）都只能用此方法获得实例
     *
     * @return 实例
     */
    public static KeepAliveDaemon getInstance(Context appContext) {
        if (instance == null) {
            instance = new KeepAliveDaemon(appContext);
        }
        return instance;
    }

    /**
     * 初始化心跳任务
     *
     */
    private void setupHeartbeat() {
        if (this.initialized)
            return;

        this.handler = new Handler();
        this.heartbeatTask = new Runnable() {

            @Override
            @SuppressLint("StaticFieldLeak")
            public void run() {
                if(!inProgress){
                    // AsyncTask.execute has to run on the main thread, and onPostExecute delivers
                    // handleResult there.
                    new AsyncTask<Object, Integer, Integer>() {
                        private boolean stopped = false;

                        @Override
                        protected Integer doInBackground(Object... params) {
                            return sendHeartbeat(params);
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            handleResult(result);
                        }

                        protected Integer sendHeartbeat(Object... params) {
                            inProgress = true;
                            if (ConfigEntity.debug){
                                Log.e(logTag, "心跳线程执行中...");
                            }
                            // 发心跳
                            return LocalUDPDataSender.getInstance(context).sendKeepAlive();
                        }

                        // A zero lastHeartbeatTime means there has been no success since
                        // construction or the last stop, and the timeout check is skipped. If
                        // sends keep failing from the start, the daemon retries every intervalMs
                        // without ever timing out.
                        protected void handleResult(Integer result) {
                            // 第一次心跳不做超时检查
                            boolean isFirstHeartbeat = KeepAliveDaemon.this.lastHeartbeatTime == 0;

                            // Only 0 from sendKeepAlive counts as success; codes such as 203 or
                            // 204 from sendData all count as failures.
                            if (result == 0) {
                                KeepAliveDaemon.this.lastHeartbeatTime = System.currentTimeMillis();

                                // 创建回调对象
                                TpnCoreSDK.CallBack callBack = TpnCoreSDK.getInstance().getCallBack();
                                if (TpnCoreSDK.getInstance().getCallBack() != null) {

                                    // 回调onHeartbeat心跳事件
                                    callBack.onHeartbeat("udp heartbeat...");
                                }
                            }

                            // 超时未收到成功的心跳，则判定服务器有问题，关闭心跳，发送通知
                            if (!isFirstHeartbeat && (System.currentTimeMillis() - KeepAliveDaemon.this.lastHeartbeatTime) >= timeoutMs) {
                                // Example: with the defaults, a last success at 10 000 ms and
                                // failed sends every 3 s or so, the first handleResult at or after
                                // 60 000 ms stops the daemon.
                                Log.e(logTag, "onPostExecute 检测5次心跳失败，认为服务器有问题！需要关闭心跳");

                                // 停止心跳
                                KeepAliveDaemon.this.stop();

                                // 通知观察者
                                if (KeepAliveDaemon.this.observer != null) {
                                    // The observer is called with null arguments. stop has already
                                    // cleared running, so no further run is posted.
                                    KeepAliveDaemon.this.observer.update(null, null);
                                }

                                // 内部停止标志
                                stopped = true;
                            }

                            KeepAliveDaemon.this.inProgress = false;

                            // 递归调用后续心跳
                            if (!stopped && KeepAliveDaemon.this.running)
                                KeepAliveDaemon.this.handler.postDelayed(KeepAliveDaemon.this.heartbeatTask, intervalMs);
                        }
                    }.execute();
                }
            }
        };
    }

    /**
     * 停止心跳保活包
     */
    public void stop() {
        // This removes only pending posts. A heartbeat already running in its AsyncTask still
        // reaches handleResult, but does not repost itself once running is false.
        this.handler.removeCallbacks(this.heartbeatTask);
        // Clearing lastHeartbeatTime makes the next start behave like a first heartbeat, skipping
        // the timeout check until a success.
        this.running = false;
        // 重置重要参数
        this.lastHeartbeatTime = 0;

        Log.d(logTag, "ClientCoreSDK release KeepAliveDaemon stop");
    }

    /**
     * 启动心跳保活包
     *
     * @param isImmediately 是否立即发送第一次心跳
     */
    public void start(boolean isImmediately) {
        // 先关老的
        this.stop();

        // 以Delayed方式启动
        this.handler.postDelayed(this.heartbeatTask, isImmediately ? 0 : intervalMs);

        // running must be true for handleResult to repost the next run. stop, called first here,
        // clears the flag and removes any queued run.
        this.running = true;
    }

    /**
     * 心跳是否在运行
     */
    public boolean isRunning() {
        return running;
    }


}

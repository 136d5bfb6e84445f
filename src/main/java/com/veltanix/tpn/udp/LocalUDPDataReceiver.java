/*
 * Receives server messages by polling. startListening launches a thread whose loop calls
 * ICore.receiveData2 every 1.5 s and posts each non-empty string to MessageHandler, which runs on
 * the Looper of the thread that created this singleton. The handler trims the text, drops it
 * unless it parses as a JSON object, and passes the trimmed text to onMessage. stopListening
 * clears the listening flag and interrupts the thread; an interrupt during the sleep ends the loop
 * with an exception, which reports onDisconnected.
 */
package com.veltanix.tpn.udp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.veltanix.tpn.ConfigEntity;
import com.veltanix.tpn.ICore;
import com.veltanix.tpn.TpnCoreSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收UDP数据的处理类
 */

public class LocalUDPDataReceiver {

    /**
     * log tag
     */
    private static final String logTag = "LocalUDPDataReceiver";

    /**
     * Fetched again from ICore.getInstance on every loop pass.
     */
    private ICore core;

    /**
     * 全局对象
     */
    private static LocalUDPDataReceiver instance;

    /**
     * 本地UDP数据处理handler
     */
    private MessageHandler messageHandler = null;

    /**
     * 监听子线程
     */
    private Thread listenThread = null;

    /**
     * 初始化标志位
     */
    private boolean handlerReady = false;

    /**
     * app context对象，构造中法传入
     */
    private Context context = null;

    /**
     * 接收监听标志：真在接收
     */
    private boolean listening = true;

    /**
     * 私有构造
     *
     * @param appContext
     */
    private LocalUDPDataReceiver(Context appContext) {
        this.context = appContext;

        initHandler();
    }

    /**
     * 获得实例<br>
     * 确保在本类内例实例化，其它类（包括不同调用接口）都只能用此方法获得实例
     *
     * @return 实例
     */
    public static LocalUDPDataReceiver getInstance(Context appContext) {
        if (instance == null) {
            instance = new LocalUDPDataReceiver(appContext);
        }
        return instance;
    }

    /**
     * 初始化handler
     */
    private void initHandler() {
        // 已初始化则不重新处理，直接跳过
        if (this.handlerReady) return;

        // 处理响应的接收
        this.messageHandler = new MessageHandler(this.context);

        // 置初始标识
        this.handlerReady = true;

    }

    /**
     * 停止接收UDP数据
     */
    public void stopListening() {
        // 复位标识
        this.listening = false;
        // Interrupting wakes the thread from Thread.sleep at once, and the thread then reports
        // onDisconnected through its catch block.
        if (this.listenThread != null) {
            this.listenThread.interrupt();
            this.listenThread = null;
        }

        Log.d(logTag, "ClientCoreSDK release LocalUDPDataReceiver stop");
    }

    /**
     * 本地UDP监听开始工作
     */
    public void startListening() {
        // 先停止之前的监听
        this.stopListening();

        // 开始接收事件
        this.listening = true;

        // 启动监听线程
        try {
            // startListening stops the old thread first, so a restart also makes the old thread
            // report onDisconnected when its sleep is interrupted.
            this.listenThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Any exception, including the InterruptedException from stopListening, ends
                    // the thread and is reported as onDisconnected; nothing restarts the thread.
                    try {
                        receiveLoop();
                    } catch (Exception e) {

                        // 创建回调对象
                        TpnCoreSDK.CallBack callBack = TpnCoreSDK.getInstance().getCallBack();
                        if (TpnCoreSDK.getInstance().getCallBack() != null) {

                            // 回调onDisconnected断开连接事件
                            callBack.onDisconnected();
                        }
                        Log.e(logTag, "本地UDP监听停止了(socket被关闭了?)：" + e.getMessage() + "，应该是用户退出登陆或网络断开了。");
                    }
                }
            });

            this.listenThread.start();
        } catch (Exception e) {
            Log.w(logTag, "本地UDPSocket监听开启时发生异常," + e.getMessage(), e);
        }
    }

    /**
     * 接收循环处理
     *
     * @throws InterruptedException
     */
    private void receiveLoop() throws InterruptedException {
        while (this.listening) {
            //接收到的数据
            core = ICore.getInstance();
            String  bytes  = core.receiveData2();
            Log.d(logTag,"iCore.receiveData():"+bytes);
            // Empty strings, including the null that JavaImpl returns, are not posted.
            if (!TextUtils.isEmpty(bytes)) {
                // Message.obtain reuses pooled messages; the string goes in obj, and the handler
                // reads it back with a cast.
                Message msgObj = Message.obtain();
                msgObj.obj = bytes;

                // 交给handler处理
                this.messageHandler.sendMessage(msgObj);
            }

            // 每次轮询间隔1.5秒
            Thread.sleep(1500);
        }
    }

    /**
     * UDP 数据处理
     */
    private static class MessageHandler extends Handler {

        /**
         * App Context对象，构造函数中传入
         */
        private Context context = null;

        /**
         * json数据象
         */
        private JSONObject parsedMessage = null;

        /**
         * 默认构造
         */
        public MessageHandler(Context appContext) {
            this.context = appContext;
        }

        /**
         * Runs on the Looper thread this handler was created on, so onMessage is called there and
         * not on the polling thread.
         */
        @Override
        public void handleMessage(Message msg) {
            //服务器传输的数据
            String servermessage = (String) msg.obj;

            // 保护
            if (servermessage == null) {
                return;
            }

            //去除首尾空白
            String clientMessage = servermessage.trim();

            if (ConfigEntity.debug && clientMessage != null){
                Log.d(logTag, "udp message -->" + clientMessage);
            }
            // 重置解析结果
            this.parsedMessage = null;

            // The JSON parse only validates the text; the parsed object is not handed on. A
            // whitespace-only string trims to empty and fails here.
            try {
                //json对象组装
                this.parsedMessage = new JSONObject(clientMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 保护，如果是错误包则直接跳过了
            if (parsedMessage == null) {
                Log.d(logTag, " server data error -->" + clientMessage);
                return;
            }

            // 创建回调对象
            TpnCoreSDK.CallBack callBack = TpnCoreSDK.getInstance().getCallBack();
            if (TpnCoreSDK.getInstance().getCallBack() != null) {

                // 回调onMessage服务器消息事件
                callBack.onMessage(clientMessage);
            }
        }
    }
}

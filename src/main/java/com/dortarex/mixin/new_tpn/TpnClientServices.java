/*
 * Keeps one non-blocking TCP connection to the push server named by ServerConfig, driven by a
 * single background thread that checkConnect starts. The thread first writes a JSON "pub" message
 * with the session token and the RSA public key made in onCreate. Replies are JSON whose token
 * field is encrypted to that key and decrypts to "cmd,value". After the server confirms pub,
 * pubSuccess is set and later writes become numbered heartbeats, while mdm and mixin counts above
 * zero become broadcasts. The channel, last key and pubSuccess are static, so the static helpers
 * closeConnection and resetIfIdle can drop the connection.
 */
package com.dortarex.mixin.new_tpn;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.example.tpnlibrary.tpnben.Heartbeat;
import com.example.tpnlibrary.utils.RsaUtils;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.broadcast.NewTpnMessageReceiver;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.ServerConfig;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.service.HeartBeatService;
import com.dortarex.mixin.utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TpnClientServices extends Service {
    /**
     * Yields "tpnClient_TpnClientServices".
     */
    private static final String tag = buildTag(TpnClientServices.class.getSimpleName());
    /**
     * Size in bytes of both static buffers: one read takes at most 1024 bytes, and an outgoing
     * JSON longer than that makes ByteBuffer.put throw BufferOverflowException inside the IO
     * thread.
     */
    private static int bufferSize = 1024;
    private static ByteBuffer writeBuffer = ByteBuffer.allocate(bufferSize);
    private static ByteBuffer readBuffer = ByteBuffer.allocate(bufferSize);
    /**
     * Rebuilt from ServerConfig on every connection attempt, so host or port changes take effect
     * on the next connect.
     */
    InetSocketAddress remoteAddress;
    /**
     * Time of the last write attempt; resetIfIdle treats more than 30 s since then as idle.
     */
    static long lastCheckTime;
    private AppContext appContext;
    /**
     * Time of the last connection attempt; checkConnect allows a new attempt only when more than
     * 10 s have passed since it.
     */
    static long lastConnectTime;
    /**
     * Session key sent as the "token" field of every outgoing JSON message.
     */
    String token;
    String message;
    /**
     * RSA key pair from RsaUtils: the public modulus and exponent go out in the pub message, and
     * the private key decrypts each reply's token. It stays null if generation failed in onCreate.
     */
    Map<String, Object> rsaKeys;
    /**
     * Appended to each heartbeat, so successive heartbeats read "heartbeat,0", "heartbeat,1", and
     * so on. Every pub message sets it back to 0.
     */
    int heartbeatCount;
    /**
     * The only connection channel, shared by openChannel, the IO thread, closeConnection,
     * resetIfIdle and onDestroy.
     */
    private static SocketChannel socketChannel;
    /**
     * Set when the server answers "pub,sucess". While true, writes send heartbeats and
     * checkConnect refuses to start a new connection. closeConnection, resetIfIdle and onDestroy
     * clear it.
     */
    static boolean pubSuccess=false;
    private Context context;
    /**
     * Last key the IO loop handled, kept static so resetIfIdle can close the live connection.
     */
    private static SelectionKey selectionKey;
    /**
     * The IO thread; checkConnect starts no second one while this one is alive.
     */
    private static Thread connectThread;


    /**
     * Android creates services through this no-argument constructor; setup happens in onCreate.
     */
    public TpnClientServices() {
    }

    /**
     * 启动tpn服务
     */
    public static void startTpnService(Context context, String action) {


        AppContext appContext = AppContext.getInstance();
        Intent service = new Intent(context, TpnClientServices.class);
        // Without a logged-in session neither the service nor the job is started.
        if (!SPConfig.isLoggedIn(appContext))
            return;
        service.setAction(UIConfig.pushServiceAction);
        service.setAction(UIConfig.newPushServiceAction);
        context.startService(service);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and above, job 1101 for HeartBeatService is (re)scheduled about 30 s out
            // on every start call.
            scheduleJob(appContext, 30 * 1000);
        }
    }

    /**
     * 停止服务
     */
    public static void stopTpnService(Context context) {
        Intent service = new Intent(context, TpnClientServices.class);
        // Stopping the service runs onDestroy, which clears pubSuccess and closes the channel.
        context.stopService(service);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = AppContext.getInstance();
        // token is null on each new service instance, so this always loads the current session
        // key.
        if (TextUtils.isEmpty(token))
            this.token = appContext.getSessionKey();
        LogUtil.logError(tag, "onCreate:.........................");
        context = this;
        try {
            // A fresh key pair per service instance means a recreated service always sends a new
            // pub before heartbeats resume.
            rsaKeys = RsaUtils.generateKeyPair();//生成RSA公私钥
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logError(tag, "onStartCommand:.........................");
        // Every start command, including a sticky restart with a null intent, just re-checks the
        // connection; the intent itself is never read.
        checkConnect();
        return START_STICKY;
    }

    public void checkConnect() {
        long current = System.currentTimeMillis();
        // All three gates must pass. Example: an attempt at t=0 sets lastConnectTime, so a call at
        // t=5 s falls through to the "repeated connect" log. A call at t=12 s starts a new thread
        // only if the old one has ended and pubSuccess is false.
        if (current - lastConnectTime > 10000 && !pubSuccess && (connectThread == null || !connectThread.isAlive())) {
            // Stamped before the network check, so a failed check also waits out the next 10 s.
            lastConnectTime = current;
            LogUtil.logDebug(tag, "CheckConnect: 正在准备连接服务器......");
            try {
                LogUtil.logDebug(tag, "CheckConnect: 正在检查网络配置......");
                boolean networkAvailable = isNetworkAvailable(context);
                if (networkAvailable) {
                    connectThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Selector selector = null;
                            try {
                                LogUtil.logDebug(tag, "开始连接: " + "ip: " + ServerConfig.getHost() + "  port:  " + ServerConfig.getTpnPort(), "TpnClient_log");
                                remoteAddress = new InetSocketAddress(ServerConfig.getHost(), ServerConfig.getTpnPort());
                                // openChannel returns the existing channel only while pubSuccess
                                // is true; otherwise it opens a fresh one. A null result makes the
                                // next line throw, which is caught below.
                                socketChannel = TpnClientServices.openChannel();
                                socketChannel.configureBlocking(false);
                                selector = Selector.open();
                                selector.isOpen();
                                // Interest in OP_CONNECT is registered before connect() so the
                                // selector reports when the non-blocking connect completes.
                                socketChannel.register(selector, SelectionKey.OP_CONNECT);// 注册key
                                socketChannel.connect(remoteAddress);
                                long time;
                                long time1 = 0;
                                long time2 = 0;
                                // time marks the last forced switch to writing; time1 marks the
                                // last read that returned data, for the 30 s read timeout.
                                time = System.currentTimeMillis();
                                time1 = System.currentTimeMillis();
                                int hasRead = 0;
                                while (true) {
                                    time2 = System.currentTimeMillis();
                                    // Every 10 s of loop time the interest set is replaced with
                                    // OP_WRITE, so the next select sends a pub or heartbeat even
                                    // if the server stays silent. Example: forced at t=0, the pass
                                    // at t=10.4 s forces it again and resets time.
                                    if (time2 - time > 10 * 1000) {
                                        time = time2;
                                        socketChannel.register(selector, SelectionKey.OP_WRITE);
                                    }
                                    // Waits at most 10 s, so the loop and its timers run at least
                                    // that often with no traffic.
                                    selector.select(1000 * 10);
                                    Set<SelectionKey> keys = selector.selectedKeys();
                                    for (SelectionKey key1 : keys) {
                                        // Published to the static field so resetIfIdle and
                                        // closeConnection can reach this connection from other
                                        // callers.
                                        selectionKey = key1;
                                        if (selectionKey.isConnectable()) {
                                            LogUtil.logDebug(tag, "client connect");
                                            SocketChannel channel = (SocketChannel) selectionKey.channel();
                                            if (channel.isConnectionPending()) {
                                                LogUtil.logDebug(tag, "finish Connect");
                                                // Completes the TCP connect, then switches interest
                                                // to OP_WRITE so the first message sent is the pub.
                                                channel.finishConnect();
                                                channel.register(selector, SelectionKey.OP_WRITE);
                                            }
                                        } else if (selectionKey.isReadable()) {
                                            SocketChannel channel = (SocketChannel) selectionKey.channel();
                                            ((Buffer) readBuffer).clear();
                                            try {
                                                // Returns the byte count, 0 when nothing is
                                                // available, or -1 at end of stream; only a positive
                                                // count is parsed below.
                                                hasRead = channel.read(readBuffer);
                                            } catch (Exception e) {
                                                LogUtil.logInfo(tag, "读取消息失败，进行重连！");
                                                closeConnection(selectionKey);
                                            }
                                            if (hasRead > 0) {
                                                time1 = System.currentTimeMillis();
                                                // Only the hasRead bytes just received are decoded
                                                // as UTF-8, not the whole 1024-byte buffer.
                                                String receiveData = new String(readBuffer.array(), 0, hasRead, "utf-8");
                                                LogUtil.logDebug(tag, "RreceiveData" + "content：" + receiveData);
                                                if (!TextUtils.isEmpty(receiveData)) {
                                                    String[] split = receiveData.split("[}]", 0);
                                                    for (int i = 0; i < split.length; i++) {
                                                        JSONObject jsonObject = new JSONObject(split[i] + "}");
                                                        Heartbeat heartbeat = new Heartbeat();
                                                        // getString throws JSONException when either field
                                                        // is missing; that is caught at the outer handler,
                                                        // which ends the IO loop and closes the selector.
                                                        heartbeat.setToken(jsonObject.getString("token"));
                                                        heartbeat.setMessage(jsonObject.getString("message"));
                                                        if (!TextUtils.isEmpty(heartbeat.getToken())) {
                                                            // The server encrypts the token to the public key
                                                            // sent in pub; decrypting gives a plain "cmd,value"
                                                            // string such as "mdm,3".
                                                            String msg_content = RsaUtils.decrypt(heartbeat.getToken(), RsaUtils.getPrivateKey(rsaKeys));
                                                            LogUtil.logDebug(tag, " 解析完成-msg_content  " + msg_content);
                                                            // With fewer than two comma-separated parts, cmd
                                                            // stays empty and the reply falls through to the
                                                            // debug log at the end.
                                                            String[] contents = msg_content.split(",");
                                                            String cmd = "";
                                                            String cmd_ct = " ";
                                                            if (contents.length > 1) {
                                                                cmd = contents[0];
                                                                cmd_ct = contents[1];
                                                            }
                                                            if ("pub".equals(cmd) && "sucess".equals(cmd_ct)) {
                                                                //收到返回信息
                                                                pubSuccess = true;
                                                                // From now on every write is a heartbeat and
                                                                // checkConnect refuses new connections until
                                                                // something clears pubSuccess.
                                                                LogUtil.logInfo(tag, "cmd equals pub", "TpnClient_log");
                                                            } else if ("mdm".equals(cmd) && Integer.parseInt(cmd_ct) > 0) {
                                                                // 发送emm 广播
                                                                LogUtil.logInfo(tag, "EMM有消息", "TpnClient_log");
                                                                // A non-numeric value, such as "mdm,abc", makes
                                                                // parseInt throw NumberFormatException. The outer
                                                                // catch handles it and ends the IO thread.
                                                                sendCommandBroadcast(getApplicationContext(), "hasMsg", Integer.parseInt(cmd_ct));
                                                            } else if ("mixin".equals(cmd) && Integer.parseInt(cmd_ct) > 0) {
                                                                // 发送msg 广播
                                                                LogUtil.logInfo(tag, "mixin有消息", "TpnClient_log");
                                                                // Passes the count so NewTpnMessageReceiver gets it
                                                                // as the "count" extra.
                                                                sendMessageBroadcast(getApplicationContext(), "hasMsg", Integer.parseInt(cmd_ct));
                                                            } else {
                                                                LogUtil.logDebug(tag, "cmd token " + " " + cmd + "  cmdct " + cmd_ct);
                                                            }
                                                        }
                                                    }
                                                }
                                                // After each parsed read, interest stays on OP_READ
                                                // until the 10 s timer switches it back to writing.
                                                channel.register(selector, SelectionKey.OP_READ);
                                            } else {
                                                long current = System.currentTimeMillis();
                                                // An empty or end-of-stream read closes the
                                                // connection only after 30 s without data. Example:
                                                // last data at t=0 and an empty read at t=31 s
                                                // closes it and restarts the timer.
                                                if (current - time1 >= 30000) {
                                                    LogUtil.logError(tag, "多次读取失败进行重连.......");
                                                    closeConnection(selectionKey);
                                                    time1 = System.currentTimeMillis();
                                                }
                                            }
                                        } else if (selectionKey.isWritable()) {
                                            ((Buffer) writeBuffer).clear();
                                            SocketChannel channel = (SocketChannel) selectionKey.channel();
                                            // Before the pub is confirmed every write repeats the
                                            // pub, so a lost reply is retried on the next 10 s
                                            // write.
                                            if (pubSuccess) {//连接成功  发送心跳请求
                                                message = "heartbeat" + "," + heartbeatCount;// token "heartbeat,x"
                                                heartbeatCount++;
                                            } else {
                                                // Produces "pub,<modulus>:<exponent>" from the
                                                // generated RSA public key.
                                                message = "pub" + "," + RsaUtils.getModulus(rsaKeys) + ":" + RsaUtils.getPublicExponent(rsaKeys);
                                                heartbeatCount = 0;
                                            }
                                            JSONObject jsonObject = new JSONObject();
                                            // The wire format is always a JSON object with exactly
                                            // the "token" and "message" fields.
                                            jsonObject.put("token", token);
                                            jsonObject.put("message", message);
                                            String s = jsonObject.toString();
                                            writeBuffer.put(s.getBytes());
                                            ((Buffer) writeBuffer).flip();
                                            try {
                                                LogUtil.logDebug(tag, "客户端发送数据b: " + s);
                                                // The buffer was flipped, so the write sends from 0
                                                // up to the end of the JSON just put. Interest then
                                                // switches to OP_READ to wait for the reply.
                                                channel.write(writeBuffer);
                                                channel.register(selector, SelectionKey.OP_READ);
                                            }catch (Exception e){
                                                if (selectionKey != null) {
                                                    LogUtil.logInfo(tag, "发送数据失败，进行重连！");
                                                    closeConnection(selectionKey);
                                                }
                                            }
                                            // Updated after every write attempt, failed or not,
                                            // which keeps resetIfIdle from firing while the loop
                                            // is still writing every 10 s.
                                            lastCheckTime = System.currentTimeMillis();
                                        } else {
                                            // A selected key that is neither connectable, readable
                                            // nor writable drops the connection.
                                            closeConnection(selectionKey);//调用close
                                        }
                                    }
                                    keys.clear();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                LogUtil.logError(tag, e.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.logError(tag, e.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.logError(tag, e.toString());
                            } finally {
                                // Runs however the loop ends, so the selector is always released
                                // when the thread stops.
                                if (selector != null) {
                                    try {
                                        selector.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    connectThread.start();
                } else {
                    LogUtil.logError(tag, "CheckConnect: 网络异常,10秒后再次启动连接......", "TpnClient_log");
                    Thread.sleep(10000L);
                }
            } catch (IllegalStateException e) {
                LogUtil.logError(tag, "死锁异常" + e.getMessage());
            } catch (Exception e) {
                LogUtil.logError(tag, "connect: 连接失败" + e.getMessage());
            }
        } else {
            LogUtil.logDebug(tag, "请勿频繁/或/重复连接！");
        }
    }

    /**
     * Yields a new channel when none exists, or closes and replaces one that never completed a
     * pub. A channel with pubSuccess true is returned as is. If SocketChannel.open fails, the
     * result can be null.
     */
    public static SocketChannel openChannel() {
        if (socketChannel == null) {
            try {
                // 创建通道
                socketChannel = SocketChannel.open();
                LogUtil.logError(tag, "multiplexing : socketChannel");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if(!pubSuccess){
            try {
                socketChannel.close();
                socketChannel = null;
                socketChannel = SocketChannel.open();
                LogUtil.logError(tag, "一直未连接异常: socketChannel");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return socketChannel;
    }

    /**
     * Reports and resets an idle connection. Example: last write at t=0 and a call at t=31 s
     * closes the key, clears pubSuccess and returns true. The timestamp becomes t=31 s, so another
     * call before t=61 s returns false. The context argument is not read.
     */
    public static boolean resetIfIdle(Context context) {
        long current = System.currentTimeMillis();
        long l = 30 * 1000;
        if (current - lastCheckTime > l) {
            lastCheckTime = current;
            if (socketChannel != null && selectionKey != null) {
                closeConnection(selectionKey);
            }
            pubSuccess = false;
            return true;
        }
        return false;
    }

    /**
     * Cancels the key and closes both its channel and the static one, then clears pubSuccess and
     * nulls the static channel. A later register call in the IO loop then throws, ending that
     * thread so checkConnect can start a new one.
     */
    public static void closeConnection(SelectionKey selectionKey) {
        if (selectionKey != null) {
            try {
                // 释放通道
                selectionKey.cancel();
                selectionKey.channel().close();
                // 释放socketChannel
                if (socketChannel != null) {
                    pubSuccess = false;
                    socketChannel.socket().close();
                    socketChannel.close();
                    socketChannel = null;
                }
                  LogUtil.logDebug(tag, "断开连接:" + ((SocketChannel) selectionKey.channel()).socket().getPort(), "TpnClient_log");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * setComponent makes this an explicit broadcast, so only NewTpnMessageReceiver in this package
     * receives the action and count extras.
     */
    public static void sendMessageBroadcast(Context context, String action, int count) {
        if (context == null) {
            return;
        }

        //发送广播
        Intent intent = new Intent(String.format("%s.app.action.NEW_PUSH_SERVICE_ACTION6", context.getPackageName()));
        intent.putExtra("action", action);
        intent.putExtra("count", count);
        intent.setComponent(new ComponentName(context.getPackageName(), NewTpnMessageReceiver.class.getName()));
        context.sendBroadcast(intent);
        LogUtil.logError(tag, "发送广播 to ：" + NewTpnMessageReceiver.class.getName());
    }


    /**
     * Sends a bare "com.push.noti" intent; the action and count arguments are not put on it.
     */
    public static void sendCommandBroadcast(Context context, String action, int count) {
        if (context == null) {
            return;
        }
        //发送执行命令
        LogUtil.logInfo(tag, "发送执行命令", "TpnClient_log");
        Intent intent = new Intent("com.push.noti");
        context.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    /**
     * 检测当前网络是否可用
     *
     * @return true 可用
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself available.
        return !(networkinfo == null || !networkinfo.isAvailable());
    }

    /**
     * 构建TAG
     */
    public static String buildTag(String suffix) {
        // Example: buildTag("X") returns "tpnClient_X".
        return String.format("tpnClient_%s", suffix);
    }

    @RequiresApi(api = 21)
    public static void scheduleJob(AppContext appContext, long delayTime) {
        JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = buildJobInfo(1101, new ComponentName(appContext, HeartBeatService.class), delayTime);
        if (scheduler != null) {
            scheduler.cancel(1101);

            scheduler.schedule(jobInfo);
        }
    }

    @TargetApi(21)
    public static JobInfo buildJobInfo(int jobId, ComponentName componentName, long delayTime) {
        // From API 24 the job runs once, about delayTime after scheduling, since minimum latency
        // and deadline are equal; startTpnService schedules it again on each call. Below API 24 it
        // repeats every delayTime. Persisting across reboots requires the RECEIVE_BOOT_COMPLETED
        // permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                new JobInfo.Builder(jobId, componentName)
                .setBackoffCriteria(delayTime, JobInfo.BACKOFF_POLICY_LINEAR)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delayTime)
                .setOverrideDeadline(delayTime)
                .setPersisted(true)
                .build() :
                new JobInfo.Builder(jobId, componentName)
                        .setBackoffCriteria(delayTime, JobInfo.BACKOFF_POLICY_LINEAR)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(delayTime)
                        .setPersisted(true)
                        .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static channel is closed but not nulled. openChannel later sees it with pubSuccess
        // false and replaces it with a new one.
        pubSuccess = false;
        if (socketChannel != null) {
            try {
                socketChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

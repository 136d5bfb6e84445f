/*
 * Runs the push client as a long-lived service. onCreate creates a partial wake lock, sets up the
 * shared TpnClient with certificate files copied from assets, registers a connectivity receiver
 * and, on Android O and later, enters the foreground. Each start binds LocalService and launches a
 * PushThread if none is alive. That thread waits for network, calls TpnInit, then loops: it
 * handshakes, drains queued messages through pullMessages, opens a UDP link, and sends a heartbeat
 * every 10 s while reading commands until a result code ends the link. The flags running and
 * udpConnected are written by the main thread and read by the worker.
 */
package com.dortarex.mixin.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.mobi.TpnClient;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.AppConfig;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.ServerConfig;
import com.dortarex.mixin.lib.okglide.GlideCacheUtil;
import com.dortarex.mixin.utils.DateUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.UIHelper;

import java.io.File;
import java.util.Calendar;

public class PushService extends Service {
    /**
     * Set by NetBroadcastReceiver: 0 means no network, 1 Wi-Fi, 2 mobile and 3 other. Within this
     * class it is read only by buildLogPrefix, for log text.
     */
    public static int networkType;
    private String logTag = "MOBI_LOG"; //自定义查看log的关键字
    /**
     * 证书目录
     */
    private String certDir = "";
    private AppContext appContext;
    private PushThread pushThread = null;
    /**
     * Set to true just before a new PushThread starts and cleared in onDestroy. The worker checks
     * it only at the top of its main loop.
     */
    boolean running = false;
    /**
     * Keeps the inner heartbeat and receive loop going. The loop can also be left by break on
     * result codes -2 (heartbeat) and -7.
     */
    boolean udpConnected = false;
    /**
     * Time, in seconds, of the last -6 result that was let through; later -6 results within
     * errorLogInterval of it cut the loop pass short.
     */
    private long lastErrorTime = 0;
    /**
     * Delay in seconds between network checks while waiting. It is updated by nextRetryDelay and
     * multiplied by 1000 before sleeping.
     */
    public int retryDelay = AppConfig.defaultRetryDelay;
    /**
     * Allocated fresh on each pullMessages call and set back to null when that call ends.
     */
    byte[] messageBuffer = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Static, so every PushService instance shares the client fetched from TpnClient.getInstance
     * in initTpnClient.
     */
    private static TpnClient tpnClient;
    /**
     * Compared against differences of ticks, which are whole seconds, so the value acts as a
     * number of seconds.
     */
    private static final long errorLogInterval = AppConfig.maxRetryDelay;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Intent intent = new Intent(PushService.this, LocalService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_IMPORTANT);
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy; it updates networkType and
     * AppConfig.enabled on each connectivity broadcast.
     */
    private BroadcastReceiver netReceiver = new NetBroadcastReceiver();


    public PushService() {
        appContext = AppContext.getInstance();
    }


    /**
     * 创建服务的时候调用
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (null != pm) {
            // The lock is not reference-counted, so one release clears it however many times it
            // was acquired. ON_AFTER_RELEASE asks the system to keep the screen on briefly after
            // release.
            wakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE), logTag);
            wakeLock.setReferenceCounted(false);
        }
        // onCreate always runs before the first onStartCommand, so tpnClient and certDir are set
        // up before any PushThread reads them.
        initTpnClient();
        registerNetReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(logTag, logTag,
                    NotificationManager.IMPORTANCE_MIN);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != nm) {
                nm.createNotificationChannel(channel);
            }
            startForeground(1, new Notification.Builder(this, logTag)
                    .setSmallIcon(getApplicationInfo().icon).build());
        }
    }


    /**
     * onStartCommand会在onCreate调用完成之后立即调用
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        acquireWakeLock();
        Intent innerIntent = new Intent(this, LocalService.class);
        bindService(innerIntent, serviceConnection, Context.BIND_IMPORTANT);
        // At most one worker runs per instance. A new thread is started only when none exists or
        // the previous one has ended, for example after TpnInit failed.
        if (null == pushThread || !pushThread.isAlive()) {
            pushThread = new PushThread();
            running = true;
            pushThread.start();
        }
        /**
         * 告诉系统，即使服务被销毁，但是在调小内存后，再次唤醒服务
         */
        return START_STICKY;
    }

    /**
     * 初始化tpnClient
     */
    private void initTpnClient() {
        tpnClient = TpnClient.getInstance();
        // CipherInit and LogInit run here, before the worker thread calls TpnInit.
        tpnClient.CipherInit();
        tpnClient.LogInit(LogUtil.logDirectory, "TPNClient.log", 4, 4);
        certDir = appContext.getDir("Cert", Context.MODE_PRIVATE).getAbsolutePath();
        // Certificates are copied from assets only when a file with that name is missing, so an
        // existing copy is kept across service starts.
        if (!TextUtils.isEmpty(certDir)) {
            File cacertFile = new File(certDir + "/cacert.pem");
            if (!cacertFile.exists()) {
                // 将cacert.pem文件复制到证书目录
                Util.copyAssetToFile(appContext, "cacert.pem", cacertFile);
            }

            File tpnclientFile = new File(certDir + "/tpnclient.p12");
            if (!tpnclientFile.exists()) {
                // 将tpnclient.p12文件复制到证书目录
                Util.copyAssetToFile(appContext, "tpnclient.p12", tpnclientFile);
            }
            // 判断LOG文件夹是否存在
            File logdir = new File(LogUtil.logDirectory);
            if (!logdir.exists()) {
                logdir.mkdirs();
            }
        }
    }

    private void registerNetReceiver() {
        //动态注册用于接收网络变化
        IntentFilter newFilter = new IntentFilter();
        newFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netReceiver, newFilter);
    }


    @Override
    public void onDestroy() {
        // onDestroy clears both loop flags but does not interrupt the worker, so it may finish its
        // current sleep or blocking call before it sees them.
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
        GlideCacheUtil.getInstance().clearDiskCache();
        running = false;
        udpConnected = false;
        super.onDestroy();
        stopForeground(true);
        releaseWakeLock();
        unbindService(serviceConnection);
    }


    /**
     * 等待网络可用
     */
    public void waitNetworkConnected() {
        Log.i(logTag, "----------waitNetConn in-----------");
        while (!isNetworkAvailable()) {
            try {
                // 至少等待1秒,双屏幕状态要不一样,一个屏灭重连间隔会加大,一个屏亮重连间隔会减少。
                if (isScreenOn() != 0) {
                    try {
                        retryDelay = nextRetryDelay(retryDelay);
                        Thread.sleep(retryDelay * 1000);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            } catch (Exception e) {
                Log.e(logTag, "---------getScreenStatus-Exception---------");
                e.printStackTrace();
            }
        }
        Log.i(logTag, "---------NetworkAvailable---------");
        Log.i(logTag, "----------waitNetConn out-----------");
    }

    /**
     * 根据手机屏幕情况设置下一个重链时间
     */
    private int nextRetryDelay(int currentDelay) {
        int tempDelay = AppConfig.defaultRetryDelay;
        if (SPConfig.getScreenStatus(appContext) == EnumType.ScreenStatus.OFF.code) {
            // 屏暗了
            if (currentDelay < AppConfig.maxRetryDelay) {
                // 时间加倍
                tempDelay = currentDelay * 2;
                if (tempDelay > AppConfig.maxRetryDelay) {
                    // 不要超过最大值，最大时间限制
                    tempDelay = AppConfig.maxRetryDelay;
                }
            } else {
                // 按最大时间重连.
                tempDelay = AppConfig.maxRetryDelay;
            }
        }
        return tempDelay;
    }

    /**
     * Starts with the formatted current time and appends a label chosen by networkType. Values
     * outside 0 to 3 add no label.
     */
    private String buildLogPrefix() {
        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append(DateUtil.formatTimestamp(System.currentTimeMillis(), null));
        switch (networkType) {
            case 0:
                logBuffer.append("---\u65e0\u7f51\u7edc---------");
                break;
            case 1:
                logBuffer.append("---wifi\u7f51\u7edc--------");
                break;
            case 2:
                logBuffer.append("---\u624b\u673a\u79fb\u52a8\u7f51\u7edc--------");
                break;
            case 3:
                logBuffer.append("---\u5176\u4ed6\u7f51\u7edc--------");
                break;
        }
        return logBuffer.toString();
    }

    public int randomDelay(int factor) {
        // Math.random() lies in [0, 1), so the product truncates to 0 through factor - 1 and the
        // result is 1 through factor. For example, factor 60 gives a wait of 1 to 60 seconds.
        return (int) (Math.random() * (float) factor) + 1;
    }


    /**
     * Worker owned by the enclosing service. After a 5 s pause and a wait for network, it calls
     * TpnInit once with the certificate directory, the session key, the host from ServerConfig and
     * port 8110 for both port arguments.
     */
    private class PushThread extends Thread {

        @Override
        public void run() {
            // 线程停 5 秒
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 等网络好了在开始
            waitNetworkConnected();
            int initCode = tpnClient.TpnInit(certDir, 1, appContext.getSessionKey(), ServerConfig.getHost(), 8110, 8110);
            // A non-zero init code ends the thread; a later onStartCommand sees it is not alive
            // and starts a new one.
            if (0 != initCode) {
                LogUtil.logInfo(logTag, "TpnInit \u5931\u8d25-", "PushLog");
                return;
            }
            // 主循环开始
            while (running) {
                // 先要等到网络可用了，才进入下面的逻辑
                waitNetworkConnected();

                // HandShake : 服务器标识、类型
                int nRet = tpnClient.HandShake((byte) 1, (byte) 3);
                // A negative handshake result waits a random 1 to 60 s and then restarts the main
                // loop, which checks running and the network again.
                if (nRet < 0) {
                    int t = randomDelay(60);
                    LogUtil.logError(logTag, "HandShake below ret:" + nRet + ", sleep:" + t);
                    //  适当的延时很重要.比方说1秒.  不然就把服务器搞死了..
                    long lSleep = t * 1000;
                    try {
                        Thread.sleep(lSleep);
                    } catch (Exception e) {
                        LogUtil.logError(logTag, e.toString());
                    }
                    continue;
                }
                LogUtil.logInfo(logTag, "HandShake OK ");
                // Each call returns the count of messages still queued, so the loop drains until
                // it reaches zero or gets an error code.
                do {
                    nRet = pullMessages();
                } while (nRet > 0);
                // 拉取出错，则5秒内开始重拉
                if (nRet < 0 && nRet != -5) {
                    long lSleep = randomDelay(5) * 1000;
                    // 然后重新跑到链接保持的循环中.
                    try {
                        Thread.sleep(lSleep);
                    } catch (InterruptedException e) {
                        LogUtil.logError(logTag, e.toString());
                    }
                    continue;
                }
                // Connect attempts repeat every second, waiting for network between attempts, and
                // this loop ends only on a non-negative result.
                while (tpnClient.NewUdpConnect(0) < 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LogUtil.logError(logTag, e.toString());
                    }
                    waitNetworkConnected();
                }
                udpConnected = true;
                // 间隔心跳时间
                long lastHeartBeat = System.currentTimeMillis() / 1000;
                /**
                 * 长连接逻辑代码，这里是一直会长连接着的！
                 */
                while (udpConnected) {
                    // ticks and lastHeartBeat are whole seconds, so a heartbeat goes out once at
                    // least 10 s have passed since the last one.
                    long ticks = System.currentTimeMillis() / 1000;
                    // 发送心跳包
                    if (ticks >= lastHeartBeat + 10) {
                        // 发送空数据检查连接状态
                        nRet = tpnClient.HeartBeat();
                        // Only result -2 leaves the inner loop, after a 1 s pause, which sends the
                        // main loop back to a new handshake. Other negative results are ignored,
                        // and lastHeartBeat still advances.
                        if (nRet < 0) {
                            //  适当的延时很重要.比方说1秒.要不然就把服务器搞死了
                            if (nRet == -2) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    LogUtil.logError(logTag, e.toString());
                                    break;
                                }
                                break;
                            }
                        }
                        lastHeartBeat = ticks;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 读取命令
                    tpnClient.resMsgid = 0;
                    tpnClient.resFlag = 0;
                    nRet = tpnClient.RecvUdpCmd();
                    // A read with no command adds 1.5 s to the 1 s sleep above, so an idle pass
                    // takes about 2.5 s.
                    if (nRet <= 0) {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtil.logDebug(logTag, "RecvUdpCmd ret:" + nRet);

                    if (tpnClient.resMsgid > 0 && tpnClient.resFlag == 0) {
                        String strBack = tpnClient.resMsg;
                        LogUtil.logDebug(logTag, "\u63a5\u6536\u5230\u670d\u52a1\u5668\u53d1\u6765\u547d\u4ee4:\n" + strBack);
                    }

                    // 收到消息指令 从队列拉取所有消息来处理
                    if (nRet > 0) {
                        // After draining, nRet holds the last pull result (zero or an error code),
                        // and that value, not the read result, is what the checks below test.
                        do {
                            nRet = pullMessages();
                        } while (nRet > 0);
                    }
                    // A -6 that comes within errorLogInterval seconds of the last one let through
                    // skips the rest of the pass. Otherwise the time is recorded and the pass goes
                    // on, where -6 matches none of the later checks.
                    if (nRet == -6) {
                        // 在间隔时间内不再处理该错误
                        if (ticks - lastErrorTime <= errorLogInterval) {
                            continue;
                        } else {
                            lastErrorTime = ticks;
                        }
                    }
                    // 退出连接
                    if (nRet == -7) {
                        tpnClient.DelUdpConnect();
                        break;
                    }

                    // 本次重链:
                    // 只有在心跳包,读写UDP,异常，才会考虑断链重连，pull 没这么做过.
                    if (nRet == -2 || nRet == -3 || nRet == -4) {
                        // 随机延时最多30秒，再重连一次吧.
                        long lSleep = randomDelay(30) * 1000;
                        try {
                            Thread.sleep(lSleep);
                        } catch (InterruptedException e) {
                            LogUtil.logError(logTag, e.toString());
                        }
                        // For -2 the link is deleted and recreated with NewUdpConnect(1), retried
                        // every 0.5 s after the network returns. Codes -3 and -4 only wait and
                        // keep the existing link.
                        if (nRet == -2) {
                            tpnClient.DelUdpConnect();
                            waitNetworkConnected();
                            while (tpnClient.NewUdpConnect(1) < 0) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    LogUtil.logError(logTag, e.toString());
                                }
                            }
                        }
                    }
                }
            }
            // Reached once running is false after a main-loop pass, so the UDP link is deleted
            // before the thread ends.
            tpnClient.DelUdpConnect();
        }
    }

    /**
     * Fills a new 12,800-byte (128 * 100) buffer through PullMessageOld. A negative return is
     * passed straight back as an error code. For a zero or positive count the buffer is decoded
     * with the platform default charset and trimmed, which strips the unused trailing zero bytes.
     * The text is then dispatched with the stored screen status. Exceptions during dispatch are
     * logged and not thrown, so one bad message does not stop the drain loops.
     */
    public int pullMessages() {
        messageBuffer = new byte[128 * 100];
        int remainCnt = tpnClient.PullMessageOld(messageBuffer);
        LogUtil.logInfo(logTag, buildLogPrefix() + "  -------------remainCnt\uff1a " + remainCnt);
        if (remainCnt >= 0) {
            // 这里处理拉取到的消息
            try {
                String message = new String(messageBuffer).trim();
                // message类型：脏数据  再次放到try，不然异常捕捉不到是放到消息队列里
                LogUtil.logInfo(logTag, buildLogPrefix() + "  ----------------message\uff1a " + message);
                Log.d(logTag, "tpn..");
                UIHelper.dispatchMessage(appContext, message, SPConfig.getScreenStatus(appContext));
            } catch (Exception e) {
                Logger.e(e.toString());
                LogUtil.logInfo(logTag, buildLogPrefix() + "  ------------ exception: " + e, "PushLog");

            }
        }
        messageBuffer = null;
        return remainCnt;
    }


    // 检测手机是否亮屏

    private int isScreenOn() {
        // Returns 1 when PowerManager reports the screen on, and 0 otherwise or when the manager
        // is missing; callers only test for non-zero.
        int isScreenOn = 0;
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if (null == pm)
            return isScreenOn;
        if (pm.isScreenOn()) {
            isScreenOn = 1;
        }
        return isScreenOn;
    }

    // 检测本机网络是否可用
    public boolean isNetworkAvailable() {
        // Returns true as soon as any network in getAllNetworkInfo is in state CONNECTED, and
        // false when there is none or when the manager or the array is missing.
        boolean isNetworkAvailable = false;
        ConnectivityManager mgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == mgr) {
            return false;
        }
        NetworkInfo[] networkInfoArrays = mgr.getAllNetworkInfo();
        if (null == networkInfoArrays)
            return isNetworkAvailable;
        else {
            for (NetworkInfo info :
                    networkInfoArrays) {
                if (info.getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
        }
        return isNetworkAvailable;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * 网络变化广播接收者
     */
    private class NetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //如果相等的话就说明网络状态发生了变化
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Wi-Fi is checked before mobile. AppConfig.enabled becomes true on Wi-Fi and
                // false on mobile, and is left unchanged for other networks or no network.
                if (NetworkHelper.isNetworkAvailable(context.getApplicationContext())) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo.State wifiStatus = connectivityManager.getNetworkInfo(
                            ConnectivityManager.TYPE_WIFI).getState();
                    if (NetworkInfo.State.CONNECTED == wifiStatus) {
                        networkType = 1;
                        AppConfig.enabled = true;
                    } else {
                        wifiStatus = connectivityManager.getNetworkInfo(
                                ConnectivityManager.TYPE_MOBILE).getState();
                        if (NetworkInfo.State.CONNECTED == wifiStatus) {
                            networkType = 2;
                            AppConfig.enabled = false;
                        } else {
                            networkType = 3;
                        }
                    }

                } else {
                    networkType = 0;
                }
            }
        }
    }

    /**
     * Acquires only when the lock is not already held. Between 07:00 and 22:59 (hours 7 to 22) the
     * timeout is 300 ms, otherwise 100 ms; for example, at 06:30 the hour is 6, which fails h > 6,
     * so 100 ms is used. A timed acquire lets the lock expire without an explicit release.
     */
    public synchronized void acquireWakeLock() {
        if (null != wakeLock) {
            if (!wakeLock.isHeld()) {
                Calendar cl = Calendar.getInstance();
                cl.setTimeInMillis(System.currentTimeMillis());
                int h = cl.get(Calendar.HOUR_OF_DAY);
                if (h < 23 && h > 6) {
                    wakeLock.acquire(300L);
                } else {
                    wakeLock.acquire(100L);
                }
            }
        }
    }

    public synchronized void releaseWakeLock() {
        //如果持有WakeLock则释放掉
        if (!(null == wakeLock || !wakeLock.isHeld())) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}

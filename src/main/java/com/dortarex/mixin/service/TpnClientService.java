/*
 * Runs a long-lived service that keeps a TpnCoreSDK connection listening and passes its events on
 * as broadcasts to NewTpnMessageReceiver. onCreate gets the SDK and AppContext singletons and
 * prepares a wake lock without reference counting; on Android 8.0 and later it also enters the
 * foreground. Each onStartCommand takes the wake lock briefly and stores any token from the
 * intent. It then binds LocalService, installs the SDK callbacks and initialises the SDK. Last, it
 * picks a sense mode from the screen state, makes sure KeepAliveDaemon runs and starts listening.
 * onDestroy undoes the SDK, foreground, wake lock and binding.
 */
package com.dortarex.mixin.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.veltanix.tpn.ConfigEntity;
import com.veltanix.tpn.TpnCoreSDK;
import com.veltanix.tpn.udp.KeepAliveDaemon;
import com.veltanix.tpn.utils.CommonUtils;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.broadcast.NewTpnMessageReceiver;
import com.dortarex.mixin.utils.LogUtil;

import java.util.Calendar;

public class TpnClientService extends Service {
    private static final String logTag = CommonUtils.formatClientName(TpnClientService.class.getSimpleName());

    private TpnCoreSDK coreSdk;
    protected AppContext appContext;
    private String token = "";
    private PowerManager.WakeLock wakeLock = null;
    /**
     * When the binding to LocalService drops, this connection starts LocalService again and
     * rebinds with itself, so the link is rebuilt for as long as this service lives.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName className) {
            // 连接断开后重新启动并绑定
            Intent intent = new Intent(TpnClientService.this, LocalService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_IMPORTANT);
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化客户端运行环境
        coreSdk = TpnCoreSDK.getInstance();
        appContext = AppContext.getInstance();
        PowerManager powermanager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (null != powermanager) {
            // With reference counting off, one release frees the lock however many times acquire
            // ran.
            wakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                    PowerManager.ON_AFTER_RELEASE, logTag);
            wakeLock.setReferenceCounted(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // On API 26 and later a notification must name an existing channel, so the channel
                // is created before the builder below uses the same id.
                notificationManager.createNotificationChannel(new NotificationChannel(
                        "tpn_client_service", logTag, NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(110, new Notification.Builder(this, "tpn_client_service")
                    .setSmallIcon(getApplicationInfo().icon)
                    .build());
        }
    }

    /**
     * 开启客户端监听
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        acquireWakeLock();
        //获取token
        if (intent != null && intent.hasExtra("token")) {
            token = intent.getStringExtra("token");
        }

        bindService(new Intent(this, LocalService.class), serviceConnection, Context.BIND_IMPORTANT);
        // 设置核心服务的各种回调函数
        coreSdk.setCallBack(new TpnCoreSDK.CallBack() {
            @Override
            public void onConnected() {
                sendStatusBroadcast(getApplicationContext(), "statue", "connect 成功");
                Log.e(logTag, "成功连接tpn接收消息");
            }
            @Override
            public void onConnectFailed(String errorMsg) {
                sendStatusBroadcast(getApplicationContext(), "statue", "connect 失败");
                Log.e(logTag, "tpn连接失败");
            }
            @Override
            public void onHeartbeat(String msg) {
                sendStatusBroadcast(getApplicationContext(), "statue", "发送消息：" + msg);
            }

            @Override
            public void onMessage(String msg) {
                // A hasMsg broadcast is sent only when the payload parses to a TResponse with a
                // count of at least one; a null result or a count of zero is dropped.
                TResponse tResponse = ProtocolFactory.fromJson(msg, TResponse.class);
                if (tResponse != null && tResponse.getMixinMsgNum() >= 1) {
                    sendCountBroadcast(getApplicationContext(), "hasMsg",tResponse.getMixinMsgNum());
                    Log.d(logTag, "接收到消息");
                }
            }
            @Override
            public void onDisconnected() {
                sendStatusBroadcast(getApplicationContext(), "statue", "connect 关闭");
            }
        });
        // The callback is already installed when init runs, and init must precede startListening;
        // 8110 is passed through unchanged.
        coreSdk.init(this, token, queryProviderType(), 8110);

        // The mode is chosen once per start command, so a later change of screen state has no
        // effect until the next start.
        if (isScreenOn2()) {
            ConfigEntity.setSenseMode(ConfigEntity.SenseMode.MODE_3S);
        } else {
            ConfigEntity.setSenseMode(ConfigEntity.SenseMode.MODE_9S);
        }
        // Guards against starting the daemon twice when start commands repeat.
        if (!KeepAliveDaemon.getInstance(this).isRunning()) {
            KeepAliveDaemon.getInstance(this);
            KeepAliveDaemon.getInstance(this).start(true);
        }
        coreSdk.startListening();
        return START_STICKY;
    }

    /**
     * Builds an explicit broadcast: the action is the package name plus a fixed suffix, so package
     * a.b gives a.b.app.action.NEW_PUSH_SERVICE_ACTION6, and the component limits delivery to
     * NewTpnMessageReceiver.
     */
    public static void sendStatusBroadcast(Context context, String action, String msg) {
        Intent intent = new Intent(String.format("%s.app.action.NEW_PUSH_SERVICE_ACTION6", context.getPackageName()));
        intent.putExtra("action", action);
        intent.putExtra("msg", msg);
        intent.setComponent(new ComponentName(context.getPackageName(), NewTpnMessageReceiver.class.getName()));
        context.sendBroadcast(intent);
    }

    /**
     * Same action and receiver as sendStatusBroadcast, but carries an int count extra instead of a
     * msg string.
     */
    public static void sendCountBroadcast(Context context, String action, int count) {
        Intent intent = new Intent(String.format("%s.app.action.NEW_PUSH_SERVICE_ACTION6", context.getPackageName()));
        intent.putExtra("action", action);
        intent.putExtra("count", count);
        intent.setComponent(new ComponentName(context.getPackageName(), NewTpnMessageReceiver.class.getName()));
        context.sendBroadcast(intent);
        Log.d(logTag, "发送广播 to ：" + NewTpnMessageReceiver.class.getName());
    }

    /**
     * Acquires only a lock that exists and is not held, with a millisecond timeout that depends on
     * the local hour: hours 7 to 22 give 300 ms and hours 23 to 6 give 100 ms, so 06:59 gets 100
     * ms.
     */
    public synchronized void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour < 23 && hour > 6) {
                wakeLock.acquire(300);
            } else {
                wakeLock.acquire(100);
            }
        }
    }

    /**
     * After releasing a held lock the field becomes null, so later acquireWakeLock calls find no
     * lock.
     */
    public synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isScreenOn2() {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the MIME type the provider reports for this fixed URI; ContentResolver.getType can
     * return null.
     */
    public String queryProviderType() {
        ContentResolver contentResolver = getContentResolver();
        Uri uri = Uri.parse("content://com.dortarex.mixin.contentprovider.ProcessCommunicationProvider/dortarex");
        return contentResolver.getType(uri);
    }

    @Override
    public void onDestroy() {
        // The SDK is released first; the remaining steps remove the foreground notification, free
        // the wake lock and unbind LocalService.
        if(coreSdk != null){
            coreSdk.release();
        }
        super.onDestroy();
        stopForeground(true);
        releaseWakeLock();
        unbindService(serviceConnection);
        LogUtil.logError("dds_test", "关闭tpn");
    }

    /**
     * 以空白通知进入前台后立即停止自身
     */
    public static class InnerService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            //发送空白通知
            startForeground(110, new Notification());

            //销毁 Service
            stopSelf();
            stopForeground(true);
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}

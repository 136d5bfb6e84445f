/*
 * Runs as a sticky foreground service that binds to TpnClientServices with BIND_IMPORTANT on every
 * start. Whenever that binding is lost, it starts and rebinds TpnClientServices, so the two stay
 * linked while LocalService lives. onDestroy drops the binding and the foreground state.
 * InnerService is a separate minimal service that enters and leaves the foreground within its own
 * onCreate.
 */
package com.dortarex.mixin.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dortarex.mixin.new_tpn.TpnClientServices;

public class LocalService extends Service {
    /**
     * Created in onCreate and reused for every bind, rebind and unbind. The unbind in onDestroy
     * only works with this same instance.
     */
    private LocalConn connection;

    @Override
    public void onCreate() {
        super.onCreate();
        connection = new LocalConn();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 创建通知，让Service前台运行
        Notification notification = new Notification();
        // Below Android O the bare Notification above is posted as is; from O on it is replaced by
        // one built on the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a foreground notification needs a channel; this reuses PushService's.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != nm) {
                nm.createNotificationChannel(new NotificationChannel("MOBI_LOG", "MOBI_LOG",
                        NotificationManager.IMPORTANCE_MIN));
            }
            notification = new Notification.Builder(this, "MOBI_LOG")
                    .setSmallIcon(getApplicationInfo().icon).build();
        }
        startForeground(1, notification);
        Intent innerIntent = new Intent(this, TpnClientServices.class);
        bindService(innerIntent, connection, Context.BIND_IMPORTANT);
        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again with a null intent. That call runs the foreground and bind steps
        // again.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, for example when the service is destroyed without any onStartCommand. The
                // catch lets the rest of onDestroy run.
                unbindService(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    class LocalConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Starting before binding keeps TpnClientServices running on its own rather than only
            // for the lifetime of the binding. Exceptions from either call are printed and the
            // reconnect is given up.
            Intent intent = new Intent(LocalService.this, TpnClientServices.class);
            try {
                startService(intent);
                bindService(intent, connection, Context.BIND_IMPORTANT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class InnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            // Posts a foreground notification with id 110, then stops itself and removes the
            // notification, all within onCreate.
            startForeground(110, new Notification());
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

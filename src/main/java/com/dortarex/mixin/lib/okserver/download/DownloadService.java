/*
 * Keeps a started service alive while downloads are in use; getDownloadManager starts it on first
 * use, and onCreate and onDestroy keep the static started flag in step with the service's life.
 */
package com.dortarex.mixin.lib.okserver.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dortarex.mixin.AppContext;

/**
 * Keeps the process at service level while the app uses downloads; the downloads themselves
 * run in DownloadManager.
 */
public class DownloadService extends Service {
    private static boolean started;

    /**
     * Starts the service on first use and hands out the shared DownloadManager.
     */
    public static DownloadManager getDownloadManager() {
        Context context = AppContext.getInstance();
        // started turns true only when onCreate runs later, so two quick calls can both reach
        // startService; Android still creates the service only once.
        if (!started && context != null) {
            context.startService(new Intent(context, DownloadService.class));
        }
        return DownloadManager.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        started = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        started = false;
        super.onDestroy();
    }
}

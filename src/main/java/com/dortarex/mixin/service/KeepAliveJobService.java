/*
 * Keeps LocalService and the Tpn client service running through a persisted JobScheduler job with
 * id 10. scheduleJob registers the job. On Android N and later it is a one-shot job with a 30 s
 * minimum latency, and each onStartJob schedules the next run; older versions use a 30 s periodic
 * job instead. Each run checks the list of running services and, for a logged-in user, starts
 * whichever of the two services is missing.
 */
package com.dortarex.mixin.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.new_tpn.TpnClientServices;

import java.util.List;

/**
 * Job service
 */
@SuppressLint("NewApi")
public class KeepAliveJobService extends JobService {
    private AppContext appContext;

    public KeepAliveJobService() {
        appContext = AppContext.getInstance();
    }

    /**
     * Scheduling again with the same id 10 replaces any pending job with that id, so repeated
     * calls leave a single pending job. Nothing is scheduled when the scheduler service cannot be
     * obtained.
     */
    public static void scheduleJob(Context context) {
        JobScheduler js =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // setPersisted(true) asks the system to keep the job across device reboots.
        JobInfo.Builder builder =
                new JobInfo.Builder(10
                        , new ComponentName(context.getPackageName(),
                        KeepAliveJobService.class.getName())).setPersisted(true);
        //android 24以上使用最小延迟，任务执行时重新调度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            builder.setMinimumLatency(30000L);
        }else {
            builder.setPeriodic(30000L);
        }
        if (js != null) {
            js.schedule(builder.build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("dds_Job", "\u5f00\u542fjob");
        // On N and later this re-scheduling is what makes the one-shot job repeat every 30 s or
        // more; without it the job would run only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scheduleJob(this);
        }
        // The running checks are taken before the login test, so both decisions below use the same
        // snapshot of running services.
        boolean isLocalSerRunning =
                isServiceRunning(AppContext.getInstance(), LocalService.class.getName());
        isServiceRunning(AppContext.getInstance(), PushService.class.getName());
        boolean isTpnServiceRunning = isServiceRunning(AppContext.getInstance(), TpnClientServices.class.getName());
        if (SPConfig.isLoggedIn(appContext)) {
            if (!isLocalSerRunning) {
                // 本地服务未开启 直接开启
                Context context = KeepAliveJobService.this;
                // From Android O on, a service started from the background must be started as a
                // foreground service. LocalService calls startForeground in its onStartCommand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 兼容Android8.0
                    startForegroundService(new Intent(context, LocalService.class));
                } else {
                    startService(new Intent(context, LocalService.class));
                }
            }
            if (!isTpnServiceRunning) {
                // 推送服务未开启 直接开启
                if (TpnClientServices.resetIfIdle(KeepAliveJobService.this)) {
                    TpnClientServices.startTpnService(appContext, appContext.getSessionKey());
                }
            }
        }
        return false;
    }


    /**
     * Matches the fully qualified class name against at most 200 running services reported by
     * ActivityManager. It returns false when the manager is missing, when the list is null or
     * empty, or when no entry matches. On Android O and later getRunningServices reports only the
     * caller's own services, which covers these checks because every class checked belongs to this
     * app.
     */
    private boolean isServiceRunning(Context context, String serviceClassName) {
        boolean isRunning = false;
        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> runningService = am.getRunningServices(200);
        if (runningService == null || runningService.size() <= 0) return false;
        for (ActivityManager.RunningServiceInfo serviceInfo : runningService) {
            if (TextUtils.equals(serviceInfo.service.getClassName(), serviceClassName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }


    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a stopped job is not retried by the system; repetition relies on
        // onStartJob scheduling the next run.
        return false;
    }
}

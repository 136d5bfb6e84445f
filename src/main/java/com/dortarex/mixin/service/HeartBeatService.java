/*
 * Runs as a scheduled job that, for a logged-in user only, asks PushManager to query its push
 * state. It then starts LocalService, starts the Tpn client service with the current session key,
 * and stops LocalService again. When the user is logged out, the callback returns at once and does
 * none of this.
 */
package com.dortarex.mixin.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.otherpush.PushManager;

/**
 * Job service
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class HeartBeatService extends JobService {
    private AppContext appContext;

    public HeartBeatService() {
        appContext = AppContext.getInstance();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (!SPConfig.isLoggedIn(appContext)) {
            return false;
        }
        PushManager.INSTANCE.queryPushState();
        Context context = HeartBeatService.this;
        startService(new Intent(context, LocalService.class));
        TpnClientServices.startTpnService(HeartBeatService.this, appContext.getSessionKey());
        // LocalService is stopped as soon as the Tpn start call returns, inside the same callback
        // that started it.
        stopService(new Intent(context, LocalService.class));
        // Returning false reports that all work was done synchronously, so the system does not
        // keep the job running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // 返回true，任务将被重新调度
        return true;
    }
}

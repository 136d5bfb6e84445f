/*
 * Uses battery-change broadcasts as a repeated trigger to start the TpnClientServices service. It
 * starts the service with the current session key only when AppContext holds a non-empty account
 * and SPConfig reports the user as logged in.
 */
package com.dortarex.mixin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.utils.LogUtil;

/**
 * 监听电池变化
 */
public class BatteryReceiver extends BroadcastReceiver {
    private AppContext appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = AppContext.getInstance();
        String action = intent.getAction();
        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            if (!TextUtils.isEmpty(AppContext.getInstance().getAccount())) {
                if (SPConfig.isLoggedIn(appContext)){
                    LogUtil.logInfo("dds_keep_alive","BatteryReceiver starttpnService...");
                    TpnClientServices.startTpnService(context, appContext.getSessionKey());
                }
            }
        }
    }
}

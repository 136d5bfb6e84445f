/*
 * Saves whether the screen is on or off in SPConfig, where HuaWeiPushReceiver reads it when
 * dispatching, and stops polling when the screen turns off. After that, for any action delivered,
 * it starts the TpnClientServices service with the session key if the user is logged in.
 */
package com.dortarex.mixin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.service.PollingUtils;
import com.dortarex.mixin.utils.LogUtil;

/**
 * 屏幕点亮灭屏监听
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    private AppContext appContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = AppContext.getInstance();
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            LogUtil.logDebug("dds", "--------------ScreenOnOffReceiver - 屏幕点亮-------------");
            SPConfig.setScreenStatus(context, EnumType.ScreenStatus.ON.code);
        }
        // These are two separate ifs, not an else-if, and at most one of them matches a given
        // action.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            LogUtil.logDebug("dds", "--------------ScreenOnOffReceiver - 屏幕关闭-------------");
            SPConfig.setScreenStatus(context, EnumType.ScreenStatus.OFF.code);
            //停止轮询服务
            PollingUtils.stopPolling(context);
        }
        //启动tpn服务
        if (SPConfig.isLoggedIn(appContext)) {
            TpnClientServices.startTpnService(appContext,appContext.getSessionKey());
        }


    }
}

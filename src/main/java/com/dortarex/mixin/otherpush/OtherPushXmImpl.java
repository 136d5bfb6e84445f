/*
 * Push channel for Xiaomi devices. connectPush registers the application with MiPushClient using
 * the static appId and appKey and sends the SDK's log output to LogUtil. unregisterPush
 * unregisters through the AppContext singleton. initPush only reassigns the credentials, and
 * queryPushState and fetchToken are empty, so this channel reports no token result through
 * ICallBack.
 */
package com.dortarex.mixin.otherpush;

import android.app.Activity;
import android.app.Application;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.utils.LogUtil;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class OtherPushXmImpl implements IOtherPush {

    /**
     * Credentials that connectPush reads, so any reassignment in initPush must happen before
     * connecting to take effect.
     */
    private static String appId = "YOUR_XIAOMI_APP_ID";
    private static String appKey = "YOUR_XIAOMI_APP_KEY";

    @Override
    public void initPush(Application context) {
        if ("person".equalsIgnoreCase("custom")) {
            appId = "YOUR_XIAOMI_ALT_APP_ID";
            appKey = "YOUR_XIAOMI_ALT_APP_KEY";
        }
    }

    @Override
    public void connectPush(Activity context) {
        MiPushClient.registerPush(context.getApplication(), appId, appKey);
        // Both log overloads write the message to the same tag; in the two-argument form only the
        // string is logged, not the throwable.
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void log(String s, Throwable throwable) {
                LogUtil.logInfo("dds_push_xiaomi", s);
            }

            @Override
            public void log(String s) {
                LogUtil.logInfo("dds_push_xiaomi", s);
            }
        };
        Logger.setLogger(context.getApplication(), newLogger);
    }

    @Override
    public void unregisterPush() {
        MiPushClient.unregisterPush(AppContext.getInstance());
    }

    @Override
    public void queryPushState() {
    }

    @Override
    public void fetchToken(Activity context, ICallBack cb) {
    }
}

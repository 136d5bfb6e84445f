/*
 * Static helpers around the single LongConnManager. They open it against the host from Urls and
 * the push port from ServerConfig, close it, and pass each received message to HandleMsgService.
 * stopPolling ignores its context and only disconnects.
 */
package com.dortarex.mixin.service;

import android.content.Context;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.AbstractActivityLifecycleCallback;
import com.dortarex.mixin.config.ServerConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.longconn.LongConnManager;
import com.dortarex.mixin.utils.LogUtil;

/**
 * 轮询启动或停止的管理类
 */
public class PollingUtils {

    public static void stopPolling(Context context) {
        stopLongConnection();
    }

    /**
     * 关闭长连接
     */
    public static void stopLongConnection() {
        LogUtil.logInfo("PollingService", "\u5173\u95ed\u957f\u8fde\u63a5----");
        LongConnManager.getInstance().disconnect();
    }

    /**
     * 开启长连接
     */
    public static void startLongConnection(AppContext context) {
        // Connecting is skipped unless the app is currently in the resumed state, so a call made
        // while the app is in the background leaves the connection closed.
        if (!AbstractActivityLifecycleCallback.isAppResumed()) {
            return;
        }
        String host = Urls.getInstance().getHost(true);
        int port = ServerConfig.getPushPort();
        LongConnManager.getInstance().connect(context, host, port);
        LogUtil.logInfo("PollingService", "\u5f00\u542f\u957f\u8fde\u63a5----host: " + host + "port: " + port);
    }

    /**
     * 收到长连接消息
     */
    public static void onMessageReceived(String msg) {
        LogUtil.logInfo("PollingService", "\u63a5\u6536\u5230\u6d88\u606f----" + msg);
        // Each message is handed over together with the application-wide AppContext instance, not
        // a context supplied by the caller.
        HandleMsgService.enqueueMessage(AppContext.getInstance(), msg);
    }
}

/*
 * Common contract for each vendor push channel: init with the Application, connect from an
 * Activity, fetch a token, unregister and query state.
 */
package com.dortarex.mixin.otherpush;

import android.app.Activity;
import android.app.Application;

/**
 * 推送服务接口
 */
public interface IOtherPush {

    void initPush(Application context);

    void connectPush(Activity context);

    void fetchToken(Activity context, ICallBack cb);

    void unregisterPush();

    void queryPushState();
}

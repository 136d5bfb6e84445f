/*
 * Push channel backed by the HMSAgent library for Huawei and Honor devices. initPush initializes
 * the agent with the Application, and connectPush connects it from an Activity. fetchToken passes
 * the token request's return code to the ICallBack, and queryPushState asks for push state with no
 * handler. unregisterPush does nothing.
 */
package com.dortarex.mixin.otherpush;

import android.app.Activity;
import android.app.Application;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.dortarex.mixin.utils.LogUtil;

public class OtherPushHwImpl implements IOtherPush {

    @Override
    public void initPush(Application context) {
        HMSAgent.init(context);
    }

    @Override
    public void connectPush(Activity context) {
        HMSAgent.connect(context, null);
    }

    @Override
    public void fetchToken(Activity context, ICallBack cb) {
        LogUtil.logInfo("dds_push_huawei", "---getToken start!");
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode) {
                LogUtil.logInfo("dds_push_huawei", "getToken:rtnCode:" + rtnCode);
                // The callback may be null; in that case the return code is only logged.
                if (cb != null) {
                    cb.onTokenResult(rtnCode);
                }
            }
        });
    }

    @Override
    public void unregisterPush() {
    }

    @Override
    public void queryPushState() {
        HMSAgent.Push.getPushState((GetPushStateHandler) null);
    }
}

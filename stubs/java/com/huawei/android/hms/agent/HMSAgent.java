// Stand-in for com.huawei.android.hms.agent.HMSAgent (Huawei HMS push agent, a vendor push service).
// Plain: no HMS service is present, so nothing connects and handlers are not called.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {

    private HMSAgent() {
    }

    public static boolean init(Application application) {
        return true;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
    }

    public static final class Push {

        private Push() {
        }

        public static void getToken(GetTokenHandler handler) {
        }

        public static void getPushState(GetPushStateHandler handler) {
        }
    }
}

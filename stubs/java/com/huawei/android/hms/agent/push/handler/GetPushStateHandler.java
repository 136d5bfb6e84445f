// Stand-in for com.huawei.android.hms.agent.push.handler.GetPushStateHandler (Huawei HMS push agent, a vendor push service).
package com.huawei.android.hms.agent.push.handler;

public interface GetPushStateHandler {
    void onResult(int rst);
}

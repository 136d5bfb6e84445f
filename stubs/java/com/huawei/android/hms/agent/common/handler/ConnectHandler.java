// Stand-in for com.huawei.android.hms.agent.common.handler.ConnectHandler (Huawei HMS push agent, a vendor push service).
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}

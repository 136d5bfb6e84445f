// Stand-in for com.huawei.android.hms.agent.push.handler.GetTokenHandler (Huawei HMS push agent, a vendor push service).
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}

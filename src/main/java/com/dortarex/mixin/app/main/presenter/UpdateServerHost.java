/*
 * Refreshes the stored server hosts from the lookup service. updateInBackground hands
 * applyServerHosts to the thread pool, so the blocking network call stays off the caller's thread.
 * applyServerHosts saves the four hosts only when the response code is "0" and the first two hosts
 * are non-empty.
 */
package com.dortarex.mixin.app.main.presenter;

import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.main.model.MainModelImpl;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;

import java.util.List;

public class UpdateServerHost {

    public static void updateInBackground(final AppContext context) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                UpdateServerHost.applyServerHosts(context);
            }
        });
    }

    /**
     * Runs on the calling thread and blocks on the network; a null or failed result leaves the
     * saved hosts unchanged.
     */
    public static void applyServerHosts(AppContext context) {
        Result result = new MainModelImpl().fetchServerHosts(context);
        if (result == null) {
            return;
        }
        String code = result.getErrorCode();
        if (!TextUtils.isEmpty(code) && "0".equals(code)) {
            // The value is read as a list of strings in order: server host, two-way verify host,
            // pulling host and TPN host.
            List hosts = (List) result.getValue();
            if (hosts.size() > 1) {
                try {
                    String serverHost = (String) hosts.get(0);
                    String verifyHost = (String) hosts.get(1);
                    String pull = (String) hosts.get(2);
                    String tpnhost = (String) hosts.get(3);
                    // Only the first two hosts must be non-empty; the pulling and TPN hosts are
                    // saved even when empty.
                    if (!TextUtils.isEmpty(serverHost) && !TextUtils.isEmpty(verifyHost)) {
                        LogUtil.logInfo("dds_info", "----------------Server------------- HOST-IP= " + serverHost);
                        LogUtil.logInfo("dds_info", "----------------Server------------- Host-TwoWayVerify= " + verifyHost);
                        LogUtil.logInfo("dds_info", "----------------Server------------- Host-Pulling= " + pull);
                        LogUtil.logInfo("dds_info", "----------------Server------------- Host-TPN= " + tpnhost);
                        Urls.getInstance().saveServerHosts(serverHost, verifyHost, pull,tpnhost);
                    }
                } catch (Exception e) {
                    LogUtil.logError("dds_error", "服务器getIP返回值不对!");
                }
            }
        }
    }
}

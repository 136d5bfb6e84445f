/*
 * Hands a push token and its type to MainModelImpl.queryTokenStatus on a pool thread, with a fixed
 * second argument of 3. Nothing is sent when the user is not logged in. An AppException is logged
 * rather than rethrown, so callers get neither a result nor an error.
 */
package com.dortarex.mixin.service;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.main.model.MainModelImpl;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;

public class PushUtil {
    /**
     * 保存推送token
     */
    public static void saveToken(final String token, final int type) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // Login is checked when the task runs on the pool thread, not when saveToken is
                // called.
                if (!SPConfig.isLoggedIn(AppContext.getInstance())) {
                    return;
                }
                MainModelImpl model = new MainModelImpl();
                try {
                    model.queryTokenStatus(token, 3, type);
                } catch (AppException e) {
                    e.printStackTrace();
                    LogUtil.logDebug("dds_net", "saveToken exception:" + e.toString());

                }
            }
        });
    }
}

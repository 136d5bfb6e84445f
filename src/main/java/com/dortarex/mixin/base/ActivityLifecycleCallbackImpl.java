/*
 * Concrete lock policy for the lifecycle hook. When the app returns to the foreground with a lock
 * pending, it notifies UIHelper and then, for a logged-in user whose lock delay has passed and
 * whose current activity class is not ignored, opens the gesture/PIN check or the plain unlock
 * screen. When a logged-in app fully leaves the foreground, it marks the lock pending, stops
 * polling, and stores the time the delay is measured from.
 */
package com.dortarex.mixin.base;

import android.app.Activity;

import com.dortarex.mixin.app.setting.activity.VerifyGestureActivity;
import com.dortarex.mixin.app.user.activity.UnlockActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.service.PollingUtils;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;

public class ActivityLifecycleCallbackImpl extends AbstractActivityLifecycleCallback {
    @Override
    void lockIfNeeded(Activity activity) {
        LogUtil.logDebug("dds_test", "startScreenTimeout");
        // Not pending means the app never went to the background since the last resume, so nothing
        // happens, not even the foreground callback.
        if (!isLockPending()) {
            LogUtil.logDebug("dds_test", "isBackToForeground");
            return;
        }
        // This runs before the login and timeout checks, so it fires on every return from the
        // background, even when logged out.
        UIHelper.onBackToForeground(appContext);
        // 已登录、已到锁定时间且未被忽略时才解锁
        if(!SPConfig.isLoggedIn(appContext) || !isLockTimeout() || isIgnored(activity.getClass())){
            LogUtil.logDebug("dds_test", "clearPushNotification");
            return;
        }
        // VerifyGestureActivity handles both gesture and PIN; UnlockActivity is used only when
        // neither is set.
        if (appContext.isGesturePasswordSet() || appContext.isPinSet()) {
            LogUtil.logDebug("dds_test", "VerifyGestureActivity");
            VerifyGestureActivity.start(activity, 0);
        } else {
            LogUtil.logDebug("dds_test", "UnlockActivity");
            UnlockActivity.start(activity);
        }
    }

    @Override
    void recordBackground(Activity activity) {
        // Both counters must show nothing resumed and nothing visible, so switching between this
        // app's own activities never counts as backgrounding.
        if (SPConfig.isLoggedIn(appContext) && !isAppResumed() && !isAppVisible()) {
            lockPending = true;
            PollingUtils.stopPolling(appContext);
            // Stopping the unlock or verify screen itself leaves the earlier stored lock time
            // untouched, so leaving the lock screen does not restart the delay.
            if(activity instanceof UnlockActivity){
                return;
            }
            if(activity instanceof VerifyGestureActivity){
                return;
            }
            SPConfig.setLoginLockTime(appContext, System.currentTimeMillis());
        }
    }

    /**
     * 是否已经过了锁定时间
     */
    private boolean isLockTimeout(){
        int lockType = appContext.getLockType();
        // 立即锁定类型，直接返回true
        if(EnumType.LockType.NOW.code == lockType){
            return true;
        }
        // 永不锁定类型，直接返回false
        if(EnumType.LockType.NEVER.code == lockType){
            return false;
        }
        // 其它类型，判定时间
        long lockTime = SPConfig.getLoginLockTime(appContext);
        // Elapsed milliseconds since the stored lock time; with FIVE_MINUTE and a return after 3
        // minutes, 180000 < 300000 gives false and no lock.
        long dvalue = System.currentTimeMillis() - lockTime;
        long millis = 0;
        if(lockType == EnumType.LockType.ONE_MINUTE.code){
            millis = 1000 * 60;
        } else if(lockType == EnumType.LockType.FIVE_MINUTE.code){
            millis = 1000 * 60 * 5;
        } else if(lockType == EnumType.LockType.HALF_HOUR.code){
            millis = 1000 * 60 * 30;
        }
        // An unrecognised lock type leaves millis at 0, so any non-negative elapsed time counts as
        // timed out.
        if(dvalue < millis) return false;
        return true;
    }
}

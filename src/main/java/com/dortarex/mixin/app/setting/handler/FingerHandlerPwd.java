/*
 * On any message, calls refresh on an UnlockActivity held through a weak reference, and ignores
 * the message once that activity has been collected.
 */
package com.dortarex.mixin.app.setting.handler;

import android.os.Handler;
import android.os.Message;

import com.dortarex.mixin.app.user.activity.UnlockActivity;

import java.lang.ref.WeakReference;

public class FingerHandlerPwd extends Handler {
    private WeakReference<UnlockActivity> activityRef;

    public FingerHandlerPwd(UnlockActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        UnlockActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        activity.refresh();
    }
}

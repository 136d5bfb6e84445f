/*
 * On any message, calls startFingerprint on a VerifyGestureActivity held only through a weak
 * reference, so a queued message does not keep the activity alive and is ignored once it has been
 * collected.
 */
package com.dortarex.mixin.app.setting.handler;

import android.os.Handler;
import android.os.Message;

import com.dortarex.mixin.app.setting.activity.VerifyGestureActivity;

import java.lang.ref.WeakReference;

public class FingerHandler extends Handler {
    WeakReference<VerifyGestureActivity> activityRef = null;

    public FingerHandler(VerifyGestureActivity activity) {
        activityRef = new WeakReference<VerifyGestureActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        VerifyGestureActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        activity.startFingerprint();
    }
}

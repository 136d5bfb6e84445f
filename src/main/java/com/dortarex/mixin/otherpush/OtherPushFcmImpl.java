/*
 * Push channel that PushManager picks for other brands when Google Play services are available;
 * each method is empty, so calls through it do nothing.
 */
package com.dortarex.mixin.otherpush;

import android.app.Activity;
import android.app.Application;

public class OtherPushFcmImpl implements IOtherPush {

    @Override
    public void initPush(Application context) {
    }

    @Override
    public void connectPush(Activity context) {
    }

    @Override
    public void queryPushState() {
    }

    @Override
    public void unregisterPush() {
    }

    @Override
    public void fetchToken(Activity context, ICallBack cb) {
    }
}

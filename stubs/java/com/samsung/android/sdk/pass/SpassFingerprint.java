// Stand-in for com.samsung.android.sdk.pass.SpassFingerprint (Samsung Pass SDK, fingerprint hardware of a vendor).
// This device has no such fingerprint hardware: nothing is enrolled and identifying cannot start.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
        throw new IllegalStateException("no fingerprint hardware");
    }

    public void cancelIdentify() {
    }
}

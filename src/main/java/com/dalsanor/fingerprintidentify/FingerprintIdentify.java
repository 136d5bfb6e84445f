/*
 * Keeps one BaseFingerprint, chosen at construction, and passes each call on to it. Every method
 * checks first whether a reader was found at all.
 */
package com.dalsanor.fingerprintidentify;

import android.app.Activity;

import com.dalsanor.fingerprintidentify.base.BaseFingerprint;
import com.dalsanor.fingerprintidentify.impl.AndroidFingerprint;
import com.dalsanor.fingerprintidentify.impl.MeiZuFingerprint;
import com.dalsanor.fingerprintidentify.impl.SamsungFingerprint;

/**
 * Fingerprint identification through the first reader found: the system one, then Samsung's,
 * then Meizu's. Without any reader every check answers false and identification never starts.
 */
public class FingerprintIdentify {

    private BaseFingerprint fingerprint;

    /**
     * Each reader is built only when the one before reports no hardware; if the last one also has
     * none, the field becomes null and all later calls fall into their null branches.
     */
    public FingerprintIdentify(Activity activity, BaseFingerprint.FingerprintIdentifyExceptionListener exceptionListener) {
        fingerprint = new AndroidFingerprint(activity, exceptionListener);
        if (!fingerprint.isHardwareEnabled()) {
            fingerprint = new SamsungFingerprint(activity, exceptionListener);
        }
        if (!fingerprint.isHardwareEnabled()) {
            fingerprint = new MeiZuFingerprint(activity, exceptionListener);
        }
        if (!fingerprint.isHardwareEnabled()) {
            fingerprint = null;
        }
    }

    /** Starts identification; after maxAttempts failures the listener gets onFailure. */
    public void startIdentify(int maxAttempts, BaseFingerprint.FingerprintIdentifyListener listener) {
        // When the reader is not ready, the listener is never called, neither with a result nor
        // with a failure.
        if (isFingerprintReady()) {
            fingerprint.startIdentify(maxAttempts, listener);
        }
    }

    /** Restarts an identification that was cancelled and has attempts left. */
    public void resumeIdentify() {
        // Resume and cancel need only a reader, not readiness, so they are passed on even when
        // nothing is enrolled.
        if (fingerprint != null) {
            fingerprint.resume();
        }
    }

    public void cancelIdentify() {
        if (fingerprint != null) {
            fingerprint.cancel();
        }
    }

    public boolean isHardwareEnabled() {
        // The reader's answer is asked again on every call rather than taken from the check in the
        // constructor.
        return fingerprint != null && fingerprint.isHardwareEnabled();
    }

    public boolean hasEnrolledFingerprint() {
        return fingerprint != null && fingerprint.hasEnrolledFingerprint();
    }

    public boolean isFingerprintReady() {
        return fingerprint != null && fingerprint.isFingerprintReady();
    }
}

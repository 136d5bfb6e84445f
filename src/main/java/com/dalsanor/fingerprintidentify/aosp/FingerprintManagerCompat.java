/*
 * Adapter over the platform FingerprintManager. Every call fetches the manager through getManager,
 * which gives null below API 23, and each public method treats null as no reader. authenticate
 * turns the support-library CancellationSignal into the platform one and passes the platform
 * callbacks on to this class's own AuthenticationCallback, so callers implement only types
 * declared here.
 */
package com.dalsanor.fingerprintidentify.aosp;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.os.CancellationSignal;

/**
 * Fingerprint access through the platform FingerprintManager (API 23 and later). Older systems,
 * and devices without a reader, report no hardware and no enrolled fingerprint.
 */
public class FingerprintManagerCompat {

    private final Context context;

    private FingerprintManagerCompat(Context context) {
        this.context = context;
    }

    public static FingerprintManagerCompat from(Context context) {
        // A new adapter on every call; it holds the given context and fetches the manager anew for
        // each call.
        return new FingerprintManagerCompat(context);
    }

    public boolean isHardwareDetected() {
        FingerprintManager manager = getManager();
        // The null check comes first, so below API 23 the platform method is never called.
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        FingerprintManager manager = getManager();
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * Starts one identification; the result comes to the callback. Nothing happens where there is
     * no platform fingerprint manager.
     */
    public void authenticate(FingerprintManager.CryptoObject crypto, int flags, CancellationSignal cancel,
                             final AuthenticationCallback callback, Handler handler) {
        FingerprintManager manager = getManager();
        if (manager == null) {
            return;
        }
        // getManager returning non-null already means API 23 or later, which is what makes the
        // call into the @TargetApi(23) method below possible.
        authenticate23(manager, crypto, flags, cancel, callback, handler);
    }

    @TargetApi(23)
    private static void authenticate23(FingerprintManager manager, FingerprintManager.CryptoObject crypto, int flags,
                                       CancellationSignal cancel, final AuthenticationCallback callback, Handler handler) {
        // A null cancel signal is passed on as null, so that identification cannot be cancelled
        // through a signal.
        manager.authenticate(crypto,
                cancel != null ? (android.os.CancellationSignal) cancel.getCancellationSignalObject() : null,
                flags, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // The platform result, including its crypto object, is not passed on; the
                        // callback always gets an empty result.
                        callback.onAuthenticationSucceeded(new AuthenticationResult());
                    }
                }, handler);
    }

    private FingerprintManager getManager() {
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        // getSystemService can give null where the service does not exist, which the null checks
        // in the public methods cover.
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /** The outcome of a successful identification. */
    public static class AuthenticationResult {
    }

    /** Results of {@link #authenticate}; each method does nothing unless overridden. */
    public abstract static class AuthenticationCallback {
        /**
         * The empty defaults let a subclass override only the outcomes it needs.
         */
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationFailed() {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }
}

// Stand-in for com.fingerprints.service.FingerprintManager (the Meizu fingerprint service of a vendor).
// This device has no such fingerprint hardware: open() finds no service and returns null.
package com.fingerprints.service;

public class FingerprintManager {

    public interface IdentifyCallback {
        void onIdentified(int fingerId, boolean isMatchSelfFinger);

        void onNoMatch();
    }

    private FingerprintManager() {
    }

    /** The manager of the fingerprint service, or null when the device has none. */
    public static FingerprintManager open() {
        return null;
    }

    /** Ids of the enrolled fingers. */
    public int[] getIds() {
        return new int[0];
    }

    public void startIdentify(IdentifyCallback callback, int[] ids) {
        throw new IllegalStateException("no fingerprint hardware");
    }

    public void abort() {
    }
}

// Stand-in for com.samsung.android.sdk.pass.Spass (Samsung Pass SDK, fingerprint hardware of a vendor).
// This device has no such fingerprint hardware: no feature is enabled.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {

    public void initialize(Context context) {
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }
}

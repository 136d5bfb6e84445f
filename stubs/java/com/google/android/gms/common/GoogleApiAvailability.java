// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services; the served
// play-services-base does not load beside the support library). Play services are not part of this
// build, so they always answer as missing.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    /**
     * Only SERVICE_MISSING here; Play services also counts disabled or outdated services.
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }
}

/*
 * Listens for broadcasts and, when the device reports boot completion, starts the TPN client
 * service with the session key held by the app-wide AppContext.
 */
package com.dortarex.mixin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.new_tpn.TpnClientServices;

public class SystemStartUpReceiver extends BroadcastReceiver {
    private AppContext appContext = AppContext.getInstance();
    private final String bootAction = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("dds_boot", "SystemStartUpReceiver...");
        // Any other action reaching this receiver is only logged above, so the service starts
        // solely on the boot-completed action.
        if (bootAction.equals(intent.getAction())) {
            Log.i("dds_boot", "SystemStartUpReceiver startTPNService...");
            TpnClientServices.startTpnService(context, appContext.getSessionKey());
        }
    }
}

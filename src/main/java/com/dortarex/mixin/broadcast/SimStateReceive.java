/*
 * Prints a line to standard output for each broadcast it receives.
 */
package com.dortarex.mixin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SimStateReceive extends BroadcastReceiver {
    private int state = 1;

    public SimStateReceive() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("sim state changed");
        String intentAction = intent.getAction();
        "android.intent.action.SIM_STATE_CHANGED".equals(intentAction);

    }
}

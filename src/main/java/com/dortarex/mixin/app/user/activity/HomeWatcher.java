/*
 * Finishes the given activity when a system close-dialogs broadcast gives the Home or recent-apps
 * key as its reason. The constructor registers the receiver on the activity at once. The
 * registration lasts until stopWatching, which the owner calls when it no longer wants the screen
 * closed.
 */
package com.dortarex.mixin.app.user.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Closes the screen it watches when the Home or recent-apps key is pressed, so an opened file is
 * not left on screen in the background. Watching starts at construction and ends with stopWatching.
 */
public class HomeWatcher {

    private final Activity activity;
    private BroadcastReceiver receiver;

    public HomeWatcher(Activity activity) {
        this.activity = activity;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any other reason, or none, leaves the activity open. A missing extra causes no
                // error because each literal is the receiver of equals.
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                    HomeWatcher.this.activity.finish();
                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatching() {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            // Clearing the field makes a second call do nothing, since unregistering a receiver
            // that is no longer registered throws.
            receiver = null;
        }
    }
}

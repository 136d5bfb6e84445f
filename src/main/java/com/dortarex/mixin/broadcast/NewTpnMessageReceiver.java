/*
 * Listens for broadcasts on a package-specific NEW_PUSH_SERVICE_ACTION6 action. When the "action"
 * extra is "hasMsg" with a positive count, it queues ContractService.fetchTpnData on a pool
 * thread, unless ContractService reports that a fetch is already running.
 */
package com.dortarex.mixin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veltanix.tpn.utils.CommonUtils;
import com.dortarex.mixin.service.ContractService;
import com.dortarex.mixin.utils.ThreadPoolManager;

/**
 * TPN服务接收广播
 */
public class NewTpnMessageReceiver extends BroadcastReceiver {
    private static final String TAG = CommonUtils.formatClientName(NewTpnMessageReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The expected action is built from the app's package name. For example, package p gives
        // "p.app.action.NEW_PUSH_SERVICE_ACTION6".
        if (!String.format("%s.app.action.NEW_PUSH_SERVICE_ACTION6", context.getPackageName()).equals(action))
            return;

        final String recAction = intent.getStringExtra("action");
        if(recAction.equals("hasMsg")){
            // A missing count defaults to -1, so only counts of 1 or more trigger a fetch.
            int messageCount = intent.getIntExtra("count", -1);
            if(messageCount > 0){
                Log.d(TAG, "收到tpn后台推送");
                fetchServerMessages();
            }
        }else if(recAction.equals("statue")){
            String statue = intent.getStringExtra("count");
        }
    }

    private synchronized void fetchServerMessages() {
        Log.e(TAG, "调取服务器消息");
        // tpnFetching is only read here; while it is true, no new fetch is queued.
        if(!ContractService.tpnFetching){
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    ContractService.fetchTpnData();
                }
            });
        }
    }
}

/*
 * Handles three broadcasts that end or block the session: remote login, forced update and account
 * expiry. Each case does nothing while DialogActivity is already running. Otherwise it tears down
 * app state and opens DialogActivity in a new task, with a type code (1, 2 or 3), a title and a
 * message. Remote login and expiry require a logged-in user; they log out through OkGoUtils, shut
 * down services and reset AppContext. Forced update skips the login check and instead stops
 * polling, the TpnClientServices service, downloads, uploads, push, VoIP and network requests, and
 * clears the badge.
 */
package com.dortarex.mixin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.DialogActivity;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.lib.okgo.OkGo;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okserver.download.DownloadService;
import com.dortarex.mixin.lib.okserver.upload.UploadManager;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.otherpush.PushManager;
import com.dortarex.mixin.service.PollingUtils;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.voip.VoipUtil;

public class RemoteloginReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UIConfig.remoteLoginAction.equals(action)) {
            String msg = intent.getStringExtra("msg");
            // Checking for a running DialogActivity first keeps repeated broadcasts from opening
            // more dialogs or repeating the logout.
            if (WindowUtils.isActivityRunning(context, DialogActivity.class)) {
                return;
            }

            if (!SPConfig.isLoggedIn(context)) return;
            // The numeric user id becomes the account string; for example, id 42 gives "42".
            String account = AppContext.getInstance().getUserId() + "";
            OkGoUtils.logout(context, account);
            // The logout request is made before services are shut down and the state is reset.
            AppContext.getInstance().shutdownServices();
            AppContext.getInstance().resetState();

            Intent intent2 = new Intent(context, DialogActivity.class);
            intent2.putExtra("type", 1);
            intent2.putExtra("title", context.getString(R.string.dialog_title));
            // Falls back to the default relogin text when the broadcast has no message or an empty
            // one.
            intent2.putExtra("content", TextUtils.isEmpty(msg) ? context.getString(R.string.client_account_error_please_relogin) : msg);
            // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK
            // removes the existing task, so the dialog becomes the only screen.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent2);
        } else if (UIConfig.forceUpdateAction.equals(action)) {

            if (WindowUtils.isActivityRunning(context, DialogActivity.class)) {
                return;
            }

            //停止各项服务
            PollingUtils.stopPolling(context);

            TpnClientServices.stopTpnService(context);

            DownloadService.getDownloadManager().pauseAllTask();
            UploadManager.getInstance().cancelAll();

            PushManager.INSTANCE.unregisterPush();
            VoipUtil.stopVoip(context);
            OkGo.getInstance().cancelAll();
            // Sets the launcher badge count back to zero.
            UIHelper.setBadgeCount(context, 0);

            Intent intent2 = new Intent(context, DialogActivity.class);
            intent2.putExtra("type", 2);
            intent2.putExtra("title", context.getString(R.string.app_version_update));
            intent2.putExtra("content", context.getString(R.string.system_forced_update_content));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent2);

        } else if (UIConfig.expirationAction.equals(action)) {
            //账号过期
            if (WindowUtils.isActivityRunning(context, DialogActivity.class)) {
                return;
            }

            if (!SPConfig.isLoggedIn(context)) return;

            String account = AppContext.getInstance().getUserId() + "";
            OkGoUtils.logout(context, account);
            AppContext.getInstance().shutdownServices();
            AppContext.getInstance().resetState();
            String expiredData = context.getString(R.string.client_account_error_please_relogin);
            // The code checks hasExtra, not emptiness, so an errorMsg extra that is present but
            // empty still replaces the default text.
            if (intent.hasExtra("errorMsg")) {
                expiredData = intent.getStringExtra("errorMsg");
            }

            Intent intent2 = new Intent(context, DialogActivity.class);
            intent2.putExtra("type", 3);
            intent2.putExtra("title", context.getString(R.string.dialog_title));
            intent2.putExtra("content", expiredData);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent2);
        }
    }

}

/*
 * Receives callbacks from the Xiaomi MiPush SDK and routes them into the app. Pass-through
 * payloads and notification clicks go to UIHelper together with the screen status read from
 * SPConfig. A successful registration saves the registration ID as the push token under the Xiaomi
 * push type, binds the current user ID as the alias and stops the TPN client service. Command
 * results update the registration ID, alias and account fields on the receiver instance, and
 * permission requests from the SDK open PermissionActivity.
 */
package com.dortarex.mixin.broadcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.PermissionActivity;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.otherpush.PushType;
import com.dortarex.mixin.service.PushUtil;
import com.dortarex.mixin.utils.UIHelper;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaomiPushReceiver extends PushMessageReceiver {
    /**
     * Set from command and registration results; only the registration path reads it back, to save
     * the token and to decide whether to stop the TPN service.
     */
    private String mRegId;
    private String mAccount;
    private String mAlias;
    /**
     * Passed unchanged as the last argument to UIHelper.handlePushMessageClick on every click.
     */
    private int NotifiClickedType = 5;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        String xiaomiMessage = message.getContent();
        AppContext appContext = AppContext.getInstance();
        Log.d("dds_push_xiaomi", "xiaomiMessage.." + xiaomiMessage);
        // Screen status is read at delivery time, so dispatch sees the current value rather than
        // one cached on the receiver.
        UIHelper.dispatchMessage(appContext, xiaomiMessage, SPConfig.getScreenStatus(appContext));
    }

    @Override
    public void onNotificationMessageClicked(final Context context, MiPushMessage message) {
        final AppContext appContext = AppContext.getInstance();
        String mes = message.getContent();
        // A topic, when present, takes priority and leaves mAlias untouched; the alias is recorded
        // only when the message has no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        UIHelper.handlePushMessageClick(appContext, mes, SPConfig.getScreenStatus(appContext), NotifiClickedType);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        AppContext appContext = AppContext.getInstance();
        String mes = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.v("dds_push_xiaomi", "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument carries the value for the command, e.g. the registration ID
        // for register; it is null when the list is null or empty.
        String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            // A result code of 0 is taken as success; any other code only logs a failure and
            // leaves the fields as they were.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg;
                Log.i("dds_push_xiaomi", "xiaomi register success");
            } else {
                Log.i("dds_push_xiaomi", "xiaomi register failed");
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg;
                Log.i("dds_push_xiaomi", "xiaomi set-alias success");
            } else {
                Log.i("dds_push_xiaomi", "xiaomi set-alias failed");
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg;
                Log.i("dds_push_xiaomi", "xiaomi unset-alias success");
            } else {
                Log.i("dds_push_xiaomi", "xiaomi unset-alias failed");
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg;
                Log.i("dds_push_xiaomi", "xiaomi set-account success");
            } else {
                Log.i("dds_push_xiaomi", "xiaomi set-account failed");
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg;
                Log.i("dds_push_xiaomi", "xiaomi unset-account success");
            } else {
                Log.i("dds_push_xiaomi", "xiaomi unset-account failed");
            }
        } else {
            Log.i("dds_push_xiaomi", message.getReason());
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.v("dds_push_xiaomi", "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg;
                Log.i("dds_push_xiaomi", "onReceiveRegisterResult xiaomi register success");
                // The alias is the current user ID turned into a string; the null category
                // argument is passed straight to MiPushClient.setAlias.
                String alias = String.valueOf(AppContext.getInstance().getUserId());
                MiPushClient.setAlias(context, alias, null);
                PushUtil.saveToken(mRegId, PushType.XIAOMI.code);
                // The TPN client service, which SystemStartUpReceiver starts at boot, is stopped
                // only once a non-empty registration ID exists; a failed registration never
                // reaches here and leaves that service as it is.
                if (!TextUtils.isEmpty(mRegId)) {
                    TpnClientServices.stopTpnService(context);
                }
            }
        } else {
            message.getReason();
        }
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        Log.e("dds_push_xiaomi", "onRequirePermissions is called. need permission" + arrayToString(permissions));
        // Both the device API level and the app's target SDK must be 23 (M) or higher, where
        // runtime permissions apply; otherwise the request is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            Intent permisionIntent = new Intent();
            permisionIntent.putExtra("permissions", permissions);
            permisionIntent.setComponent(new ComponentName(context.getPackageName(), PermissionActivity.class.getCanonicalName()));
            // FLAG_ACTIVITY_NEW_TASK is needed because the receiver context is not an Activity;
            // EXCLUDE_FROM_RECENTS keeps the permission screen out of the recent-apps list.
            permisionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(permisionIntent);
        }
    }

    /**
     * Joins the names with a leading space and a space after each, e.g. {"A", "B"} gives " A B ";
     * an empty array gives " ".
     */
    public String arrayToString(String[] permissions) {
        String result = " ";
        for (String permission : permissions) {
            result += permission + " ";
        }
        return result;
    }
}

/*
 * Handles the HMS PushReceiver callbacks. It parses message payloads and hands their content to
 * UIHelper, asks PushManager to connect again when a logged-in user's push state is reported as
 * false, and saves the push token. Once a non-empty token has been saved, the TpnClientServices
 * service is stopped.
 */
package com.dortarex.mixin.broadcast;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.support.api.push.PushReceiver;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.otherpush.PushManager;
import com.dortarex.mixin.otherpush.PushType;
import com.dortarex.mixin.service.PushUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 华为推送
 */
public class HuaWeiPushReceiver extends PushReceiver {

    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return super.onPushMsg(context, msg, bundle);
    }

    public void onPushMsg(Context context, byte[] msg, String token) {
        try {
            // The bytes are decoded with the platform default charset and must form a JSON object
            // with a "content" string. getString throws JSONException when that key is missing;
            // the exception is caught and logged.
            String content = new String(msg);
            JSONObject jsonObj = new JSONObject(content);
            content = jsonObj.getString("content");
            // Only non-empty content is dispatched, together with the screen status that
            // ScreenOnOffReceiver stores.
            if (content != null && content.length() != 0) {
                LogUtil.logDebug("dds_push_huawei", "huwei.." + "收到的消息" + " " + content);
                AppContext appContext = AppContext.getInstance();
                UIHelper.dispatchMessage(appContext, content, SPConfig.getScreenStatus(appContext));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.logError("dds_push_huawei", "onPushMsg exception" + e.toString(), "dds_push_huawei");
        }
        // The superclass callback runs whether or not parsing succeeded.
        super.onPushMsg(context, msg, token);
    }

    public void onPushState(Context context, boolean b) {

        // The push connection is re-established only when the reported state is false and SPConfig
        // says the user is logged in.
        if (SPConfig.isLoggedIn(context) && !b) {
            PushManager.INSTANCE.connectPush(null);
        }
        super.onPushState(context, b);
    }

    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);
        // The token is saved even when it is empty. Only stopping the TpnClientServices service
        // depends on it being non-empty.
        PushUtil.saveToken(token, PushType.HUAWEI.code);

        //保存了token之后禁用掉
        if (!TextUtils.isEmpty(token)) {
            TpnClientServices.stopTpnService(context);
        }

        LogUtil.logDebug("dds_push_huawei", "++++++huawei receiver++++++" + " onToken:" + token + "\n" + "bundle: " + extras, "dds_push_huawei");
    }

    public void onToken(Context context, String token) {
        super.onToken(context,token);
    }

}

/*
 * Rx mapping step for setGroupSetting replies: logs the raw text under dds_net, then parses it
 * into a Result with the context field.
 */
package com.dortarex.mixin.app.message.model;

import android.content.Context;

import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class GroupSettingResultFunc implements Func1<String, Result> {
    Context context;


    @Override
    public Result call(String response) {
        LogUtil.logDebug("dds_net", "setGroupSetting:" + response);
        return Result.fromJsonMap(context, response);
    }
}

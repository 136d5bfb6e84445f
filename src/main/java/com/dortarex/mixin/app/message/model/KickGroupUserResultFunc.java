/*
 * Rx mapping step for kickGroupUser replies: logs the raw text under dds_net, then parses it into
 * a Result with the AppContext field.
 */
package com.dortarex.mixin.app.message.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class KickGroupUserResultFunc implements Func1<String, Result> {
    AppContext context;
    @Override
    public Result call(String response) {
        LogUtil.logDebug("dds_net", "kickGroupUser:" + response);
        return Result.fromJsonMap(context, response);
    }
}

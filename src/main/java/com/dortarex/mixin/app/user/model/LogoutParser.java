/*
 * Converts a logout reply string into a Result by logging it under dds_net and then parsing it
 * with the context field.
 */
package com.dortarex.mixin.app.user.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class LogoutParser implements Func1<String, Result> {
    AppContext context;

    @Override
    public Result call(String s) {

        LogUtil.logDebug("dds_net", "logout:\n" + s);
        return Result.fromJsonMap(context,s);
    }
}

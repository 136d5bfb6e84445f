/*
 * Turns the raw reply string of the apply request into a Result, logging it first and parsing it
 * with the AppContext singleton.
 */
package com.dortarex.mixin.app.user.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class ApplyResultParser implements Func1<String, Result> {
    @Override
    public Result call(String result) {
        LogUtil.logDebug("dds_net", "apply:" + result);
        return Result.fromJsonMap(AppContext.getInstance(), result);
    }
}

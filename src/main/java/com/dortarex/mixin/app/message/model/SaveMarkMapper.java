/*
 * Rx mapping function that logs a save-mark response and turns it into a Result through
 * Result.fromJsonMap.
 */
package com.dortarex.mixin.app.message.model;

import android.content.Context;

import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class SaveMarkMapper implements Func1<String, Result> {
    /**
     * Used as it stands by call; nothing in this class assigns it.
     */
    Context context;

    @Override
    public Result call(String s) {
        LogUtil.logDebug("dds_net", "saveMark:\n" + s);
        return Result.fromJsonMap(context, s);
    }
}

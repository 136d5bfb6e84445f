/*
 * Turns a raw response string into a Result through Result.fromJsonMap, after logging it under the
 * "dds_net" tag, using the AppContext it received in its constructor.
 */
package com.dortarex.mixin.app.cloud.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

/**
 * 删除
 */
class DeleteCloudSpaceMapper implements Func1<String, Result> {
    AppContext appContext;

    public DeleteCloudSpaceMapper(AppContext appContext){
        this.appContext= appContext;
    }
    @Override
    public Result call(String s) {
        LogUtil.logDebug("dds_net", "deleteCloudSpaceInsufficient:" + s);
        return Result.fromJsonMap(appContext,s);
    }
}
